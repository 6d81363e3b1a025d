/*
 * Wraps the analytics service in a single process-wide instance. The three-argument getInstance
 * builds it once, with a UserIdentifier kept across starts, and starts the shared collector; the
 * no-argument getInstance returns null until then. Each upload or survey method bundles its
 * arguments with the api key, user identifier and, for uploads, the app version into a request
 * object, and puts it on the collector. Survey requests also carry priority 5.
 */
package com.ralralio.api;

import android.content.Context;
import android.location.Location;

import com.ralralio.api.requests.HttpCallableCollector;
import com.ralralio.api.requests.HttpGetSurveyQuestion;
import com.ralralio.api.requests.HttpPutUploadLocation;
import com.ralralio.api.requests.HttpPutUserEventData;

/**
 * The analytics service's client. The first getInstance(Context, apiKey, appVersion) makes the one
 * instance and starts the collector's thread; uploads wait on the collector, while survey questions,
 * which a screen waits for, get a thread of their own.
 */
public class MacrosenseApi {
	private static final int SURVEY_PRIORITY = 5;
	private static MacrosenseApi instance = null;

	private final String apiKey;
	private final String appVersion;
	private final UserIdentifier userIdentifier;
	private final HttpCallableCollector collector = HttpCallableCollector.getInstance();

	private MacrosenseApi(Context context, String apiKey, String appVersion) {
		this.apiKey = apiKey;
		this.appVersion = appVersion;
		this.userIdentifier = new UserIdentifier(context);
	}

	public static synchronized MacrosenseApi getInstance(Context context, String apiKey, String appVersion) {
		if (instance == null) {
			// Later calls keep the first key and version and ignore their own arguments.
			instance = new MacrosenseApi(context, apiKey, appVersion);
			// This branch runs only for the first instance, so the collector is started just once.
			instance.collector.start();
		}
		return instance;
	}

	public static MacrosenseApi getInstance() {
		return instance;
	}

	public UserIdentifier getUserIdentifier() {
		return userIdentifier;
	}

	public void getSurveyQuestion(MacrosenseDataListener listener) {
		getSurveyQuestion(false, listener);
	}

	public void getSurveyQuestion(boolean force, MacrosenseDataListener listener) {
		collector.put(new HttpGetSurveyQuestion(apiKey, userIdentifier, force, listener), SURVEY_PRIORITY);
	}

	public void uploadEventData(String event, long eventtime) {
		collector.put(new HttpPutUserEventData(apiKey, event, eventtime, userIdentifier, appVersion));
	}

	public void uploadEventData(String event, long eventtime, int eventAction) {
		collector.put(new HttpPutUserEventData(apiKey, event, eventtime, eventAction, userIdentifier, appVersion));
	}

	public void uploadLocation(Location location) {
		collector.put(new HttpPutUploadLocation(apiKey, location, appVersion, userIdentifier));
	}
}
