package com.ralralio.api.requests;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * The one HttpClient that the collector and the high priority threads share, so its connections
 * are pooled for use from several threads. Routes follow the JVM's proxy setting.
 */
public final class MacrosenseHttpClient {
	private static HttpClient instance = null;

	private MacrosenseHttpClient() {
	}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			final SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			final BasicHttpParams params = new BasicHttpParams();
			final DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
			client.setRoutePlanner(new ProxySelectorRoutePlanner(schemes, ProxySelector.getDefault()));
			instance = client;
		}
		return instance;
	}
}
