/*
 * Logs any uncaught exception from a thread at error level, under the configured log tag, with the
 * thread's name as the message.
 */
package com.ralralio.api.requests;

import android.util.Log;

public class AndroidUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	public final String logTag;

	public AndroidUncaughtExceptionHandler() {
		this("macrosense.api");
	}

	public AndroidUncaughtExceptionHandler(final String LOGTAG) {
		this.logTag = LOGTAG;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		Log.e(this.logTag, thread.getName(), ex);
	}
}
