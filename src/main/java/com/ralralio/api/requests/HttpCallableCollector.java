package com.ralralio.api.requests;

import java.util.concurrent.ConcurrentLinkedQueue;

public class HttpCallableCollector extends HttpThread {
	private static final short HIGH_PRIORITY_THRESHOLD = 5;
	private static final HttpCallableCollector instance = new HttpCallableCollector();
	private final int executeEveryMS = 3000;
	private final ConcurrentLinkedQueue<HttpCallable> eventDataQueue;

	private HttpCallableCollector() {
		this.eventDataQueue = new ConcurrentLinkedQueue<HttpCallable>();
	}

	/**
	 * Returns the Singleton instance
	 * 
	 * @return the instance of this object
	 */
	public static HttpCallableCollector getInstance() {
		return instance;
	}

	/**
	 * executes a HttpRequest asynchronously
	 * 
	 * @param httpCallable
	 *            the request that should be executed
	 */
	@Override
	public void put(final HttpCallable httpCallable) {
		this.put(httpCallable, 1);
	}

	/**
	 * executes a HttpRequest asynchronously
	 * 
	 * @param httpCallable
	 *            the request that should be executed
	 * @param priority
	 *            the priority for this request; high priority requests get
	 *            their own thread
	 */
	public void put(final HttpCallable httpCallable, final int priority) {
		if (priority >= HIGH_PRIORITY_THRESHOLD) {
			final HttpThread t = new HttpThread();
			t.put(httpCallable);
			t.start();
		} else {
			this.eventDataQueue.add(httpCallable);
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			HttpCallable httpCallable;
			while ((httpCallable = this.eventDataQueue.poll()) != null) {
				processHttpCallable(httpCallable);
			}
			try {
				Thread.sleep(this.executeEveryMS);
			} catch (final InterruptedException e) {
				break;
			}
		}
		MacrosenseHttpClient.getInstance().getConnectionManager().shutdown();
	}
}
