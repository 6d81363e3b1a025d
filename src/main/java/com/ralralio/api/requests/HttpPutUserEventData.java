/*
 * Uploads one user event as a PUT request with no body, with its details in the query string. The
 * full constructor stores every value, and the shorter ones fill in a null app version, a null
 * location or the event action 99. createHttpRequest adds each optional part only when it applies:
 * the s flag only for actions 1 and 2, the four location parameters only when a location is set,
 * and av only when an app version is set. handleData returns null, and the listener stays null
 * unless setListener is called.
 */
package com.ralralio.api.requests;

import android.location.Location;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.UserIdentifier;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpPutUserEventData implements HttpCallable {
	private static final String uri = "http://api.service.example/api/uploadEventData?";
	private final String apikey;
	private final UserIdentifier userIdentifier;
	private final String event;
	/**
	 * In milliseconds; it is sent as whole seconds in ut.
	 */
	private final long eventtime;
	private final int eventAction;
	private final Location location;
	private final String appVersion;
	private MacrosenseDataListener listener = null;

	public HttpPutUserEventData(final String apikey, final String event, final long eventtime, final int eventAction, final UserIdentifier userIdentifier, final String appVersion, final Location location) {
		this.apikey = apikey;
		this.event = event;
		this.eventtime = eventtime;
		this.eventAction = eventAction;
		this.userIdentifier = userIdentifier;
		this.appVersion = appVersion;
		this.location = location;
	}

	public HttpPutUserEventData(final String apikey, final String event, final long eventtime, final int eventAction, final UserIdentifier userIdentifier, final String appVersion) {
		this(apikey, event, eventtime, eventAction, userIdentifier, appVersion, null);
	}

	public HttpPutUserEventData(final String apikey, final String event, final long eventtime, final int eventaction, final UserIdentifier userIdentifier, final Location location) {
		this(apikey, event, eventtime, eventaction, userIdentifier, null, location);
	}

	/**
	 * Uses action 99 and no location, so the request has no s parameter and none of l0, l1, a and
	 * tl.
	 */
	public HttpPutUserEventData(final String apikey, final String event, final long eventtime, final UserIdentifier userIdentifier, final String appVersion) {
		this(apikey, event, eventtime, 99, userIdentifier, appVersion, null);
	}

	public HttpPutUserEventData(final String apikey, final String event, final long eventtime, final UserIdentifier userIdentifier, final String appVersion, final Location location) {
		this(apikey, event, eventtime, 99, userIdentifier, appVersion, location);
	}

	@Override
	public HttpUriRequest createHttpRequest() {
		final StringBuilder url = new StringBuilder(uri);

		try {
			final String enc = "UTF-8";
			url.append("k=" + URLEncoder.encode(this.apikey, enc));
			url.append("&u=" + URLEncoder.encode(this.userIdentifier.getUserId(), enc));
			url.append("&e=" + URLEncoder.encode(this.event, enc));
			url.append("&ut=" + URLEncoder.encode(String.valueOf(this.eventtime / 1000), enc));

			// Action 1 maps to s=1 and action 2 to s=0. Any other value, such as the 99 the
			// shorter constructors use, sends no s at all.
			if (this.eventAction == 1) {
				url.append("&s=1");
			} else if (this.eventAction == 2) {
				url.append("&s=0");
			}

			// The fix time goes out as tl, separate from the event time in ut, and both are in
			// seconds. For example, an event at 5000 ms with a fix taken at 3000 ms sends ut=5 and
			// tl=3.
			if (location != null) {
				url.append("&l0=" + URLEncoder.encode(String.valueOf(location.getLatitude()), enc));
				url.append("&l1=" + URLEncoder.encode(String.valueOf(location.getLongitude()), enc));
				url.append("&a=" + URLEncoder.encode(String.valueOf(location.getAccuracy()), enc));
				url.append("&tl=" + URLEncoder.encode(String.valueOf(location.getTime() / 1000), enc));
			}

			// Unlike the location and the app version, the user identifier is read without a null
			// check, so it must not be null whichever constructor is used.
			url.append("&d=" + URLEncoder.encode(this.userIdentifier.getDeviceName(), enc));
			url.append("&c=" + URLEncoder.encode(this.userIdentifier.getCarrier(), enc));
			url.append("&v=" + URLEncoder.encode(this.userIdentifier.getAndroidSoftwareVersion(), enc));
			// the constructor without an app version passes null
			if (this.appVersion != null) {
				url.append("&av=" + URLEncoder.encode(this.appVersion, enc));
			}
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
	public MacrosenseData handleData(final InputStream response) {
		return null;
	}

	@Override
	public void setListener(final MacrosenseDataListener listener) {
		this.listener = listener;
	}
}
