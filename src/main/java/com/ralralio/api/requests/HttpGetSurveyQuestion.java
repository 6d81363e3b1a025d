/*
 * Fetches a survey question for one user. createHttpRequest builds a GET URL from the API key, the
 * user id and a force flag. handleData reads the response body line by line into a
 * SurveyQuestionData. The listener passed to the constructor is only held here, for whoever runs
 * the call.
 */
package com.ralralio.api.requests;

import android.util.Log;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.UserIdentifier;
import com.ralralio.api.requests.data.SurveyQuestionData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetSurveyQuestion implements HttpCallable {
	private static final String uri = "http://api.service.example/api/getSurveyQuestion?";
	private final UserIdentifier userIdentifier;
	/**
	 * Sent as f=1 when true and f=0 when false, so the f parameter is always present in the URL.
	 */
	private boolean force;
	private final String apikey;
	private MacrosenseDataListener listener = null;

	public HttpGetSurveyQuestion(final String apikey, final UserIdentifier userIdentifier,
			final boolean force, final MacrosenseDataListener listener) {
		this.userIdentifier = userIdentifier;
		this.apikey = apikey;
		this.force = force;
		this.listener = listener;
	}

	@Override
	public HttpUriRequest createHttpRequest() {
		final StringBuilder url = new StringBuilder(uri);

		final String enc = "UTF-8";

		// UTF-8 is a charset every Java platform must support, so the catch below only turns the
		// checked exception into an unchecked one.
		try {
			url.append("k=" + URLEncoder.encode(this.apikey, enc));
			url.append("&u=" + URLEncoder.encode(this.userIdentifier.getUserId(), enc));
			if(this.force) {
				url.append("&f=1");
			} else {
				url.append("&f=0");
			}
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		return new HttpGet(url.toString());
	}

	@Override
	public MacrosenseData handleData(final InputStream response) {
		final List<String> data = new ArrayList<String>();
		try {
			// Decodes with the platform default charset and keeps each line without its line
			// terminator, so a two-line body yields a list of two strings.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(response), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				data.add(line);
			}
		} catch (final IOException e) {
			Log.e("macrosense.api", "Error", e);
			// A broken answer gives no question rather than part of one.
			data.clear();
		}
		return new SurveyQuestionData(data);
	}

	@Override
	public MacrosenseDataListener getListener() {
		return this.listener;
	}

	@Override
	public void setListener(final MacrosenseDataListener listener) {
		this.listener = listener;
	}
}
