/*
 * Uploads user info as a URL-encoded form in a POST body, while the other calls put their values
 * in the query string. getParameter lazily creates and stores a container with keys k and u set to
 * null and six further keys set to empty strings. getHttpRequest turns each available parameter of
 * the stored container into one form field. handleData returns null.
 */
package com.ralralio.api.requests;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.ParameterContainer;
import com.ralralio.api.SimpleParameterContainer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class HttpPutUserInfo implements HttpCallable {
	private static final String uri = "http://api.service.example/api/uploadUserInfo";
	private ParameterContainer params = null;
	private MacrosenseDataListener listener = null;

	public ParameterContainer getParameter() {
		ParameterContainer pc = this.params;
		if (pc == null) {
			pc = new SimpleParameterContainer();
			pc.set("k", null);
			pc.set("u", null);
			pc.set("o", "");
			pc.set("a", "");
			pc.set("g", "");
			pc.set("i", "");
			pc.set("z", "");
			pc.set("y", "");
		}
		params = pc;
		return pc;
	}

	public void setParameter(final ParameterContainer params) {
		this.params = params;
	}

	/**
	 * Reads the stored container directly, so getParameter or setParameter must run first; if
	 * neither has run, pc is null here.
	 */
	public HttpUriRequest getHttpRequest(final String format) {
		final HttpPost request = new HttpPost(uri);
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		final ParameterContainer pc = this.params;
		final List<String> pcEntries = pc.getAvailableParameterList();

		for (final String paramEntry : pcEntries) {
			nvps.add(new BasicNameValuePair(paramEntry, pc.get(paramEntry)));
		}

		try {
			request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return request;
	}

	@Override
	public HttpUriRequest createHttpRequest() {
		return getHttpRequest(FORMAT_JSON);
	}

	@Override
	public MacrosenseData handleData(InputStream response) {
		return null;
	}

	@Override
	public MacrosenseDataListener getListener() {
		return this.listener;
	}

	@Override
	public void setListener(MacrosenseDataListener listener) {
		this.listener = listener;
	}
}
