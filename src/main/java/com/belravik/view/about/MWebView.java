/*
 * WebView that asks its activity to show dialog 0 when a touch lands on an editable text field,
 * then passes the touch on to normal handling.
 */
package com.belravik.view.about;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class MWebView extends WebView {
	Activity activity;
	public MWebView(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		HitTestResult r = getHitTestResult();
		if (r.getType() == HitTestResult.EDIT_TEXT_TYPE) {
			activity.showDialog(0);
		}
		return super.onTouchEvent(event);
	}
}
