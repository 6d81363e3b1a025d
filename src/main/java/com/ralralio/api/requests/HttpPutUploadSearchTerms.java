/*
 * Uploads search terms tagged with where and when they were entered. createHttpRequest puts the
 * API key, user id, terms, location fix, default time zone and device details into the query
 * string of a PUT request with no body. The query matches HttpPutSearchData except for the
 * endpoint and for sending the terms as st instead of search. handleData returns null, and the
 * listener starts null and changes only through setListener.
 */
package com.ralralio.api.requests;

import android.location.Location;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.UserIdentifier;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPutUploadSearchTerms implements HttpCallable {
	private static final String uri = "http://api.service.example/api/uploadSearchTerms?";
	private final String apikey;
	private final Location location;
	private final UserIdentifier userIdentifier;
	private final String searchTerms;
	private MacrosenseDataListener listener = null;
	private final String appVersion;

	/**
	 * Argument order differs from HttpPutUploadLocation: the location comes second and appVersion
	 * fourth. searchTerms and appVersion are adjacent Strings, so swapping them still compiles.
	 */
	public HttpPutUploadSearchTerms(final String apikey, final Location location, final String searchTerms, final String appVersion, final UserIdentifier userIdentifier) {
		this.userIdentifier = userIdentifier;
		this.apikey = apikey;
		this.appVersion = appVersion;
		this.location = location;
		this.searchTerms = searchTerms;
	}

	@Override
	public HttpUriRequest createHttpRequest() {
		final StringBuilder url = new StringBuilder(uri);

		final String enc = "UTF-8";

		try {
			url.append("k=" + URLEncoder.encode(this.apikey, enc));
			url.append("&u=" + URLEncoder.encode(this.userIdentifier.getUserId(), enc));
			url.append("&st=" + URLEncoder.encode(this.searchTerms, enc));
			url.append("&l0=" + URLEncoder.encode(String.valueOf(location.getLatitude()), enc));
			url.append("&l1=" + URLEncoder.encode(String.valueOf(location.getLongitude()), enc));
			url.append("&a=" + URLEncoder.encode(String.valueOf(location.getAccuracy()), enc));
			// The fix time is converted from milliseconds to seconds by integer division, so a fix
			// time of 2500 ms is sent as ut=2.
			url.append("&ut=" + URLEncoder.encode(String.valueOf(location.getTime() / 1000), enc));
			url.append("&tz=" + URLEncoder.encode(TimeZone.getDefault().getID(), enc));
			url.append("&d=" + URLEncoder.encode(this.userIdentifier.getDeviceName(), enc));
			url.append("&c=" + URLEncoder.encode(this.userIdentifier.getCarrier(), enc));
			url.append("&v=" + URLEncoder.encode(this.userIdentifier.getAndroidSoftwareVersion(), enc));
			url.append("&av=" + URLEncoder.encode(this.appVersion, enc));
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
