/*
 * Builds a PUT request with no body, carrying the API key and user id URL-encoded in the query
 * string. The response is not parsed: handleData returns null whatever arrives.
 */
package com.ralralio.api.requests;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.UserIdentifier;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This Call will delete all data that is stored in the macrosense network for
 * this user. Username and APIKey have to be set when performing the call
 */
public class HttpPutDeleteUserData implements HttpCallable {
	private static final String uri = "http://api.service.example/api/deleteUserData?";
	private final UserIdentifier userIdentifier;
	private final String apikey;
	private MacrosenseDataListener listener;

	/**
	 * The listener is only stored and handed back; nothing in this class calls it.
	 */
	public HttpPutDeleteUserData(final String apikey, final UserIdentifier userIdentifier,
			final MacrosenseDataListener listener) {
		this.userIdentifier = userIdentifier;
		this.apikey = apikey;
		this.listener = listener;
	}

	@Override
	public HttpUriRequest createHttpRequest() {
		final StringBuilder url = new StringBuilder(uri);

		final String enc = "UTF-8";

		try {
			// Values are URL-encoded, so a space becomes a plus sign and reserved characters such
			// as an ampersand are percent-escaped, which keeps them from splitting the query into
			// extra parameters.
			url.append("k=" + URLEncoder.encode(this.apikey, enc));
			url.append("&u=" + URLEncoder.encode(this.userIdentifier.getUserId(), enc));
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return new HttpPut(url.toString());
	}

	@Override
	public MacrosenseDataListener getListener() {
		return this.listener;
	}

	@Override
	public MacrosenseData handleData(InputStream response) {
		return null;
	}

	@Override
	public void setListener(MacrosenseDataListener listener) {
		this.listener = listener;
	}
}
