package com.belravik.data;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralralio.api.UserIdentifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cab-data service for the items around a point, in a background thread, and hands them
 * to the listener on the main thread. The service lists corners from the lowest score for the
 * asked hour to the highest, then car services from the farthest to the nearest, then group
 * rides, so the last of a kind is its top. A failed request is logged and hands nothing on.
 */
public class DataQueryBot {
	private static final String DATA_URI = "http://cabs.service.example/api/data?";
	private static final String GEO_URI = "http://maps.service.example/api/geo?";
	private static final DataQueryBot instance = new DataQueryBot();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static DataQueryBot getInstance() {
		return instance;
	}

	public void requestData(BelravikDataListener listener, UserIdentifier userIdentifier, Location location,
			boolean isThisDevicesLocation, boolean alwaysShowCarService) {
		requestData(listener, userIdentifier, location.getLatitude(), location.getLongitude(), location.getAccuracy(),
				location.getTime(), isThisDevicesLocation, alwaysShowCarService);
	}

	/** timestamp, in ms, picks the hour whose scores rank the corners. */
	public void requestData(final BelravikDataListener listener, UserIdentifier userIdentifier, double lat, double lon,
			float accuracy, long timestamp, boolean isThisDevicesLocation, boolean alwaysShowCarService) {
		final String url;
		try {
			url = DATA_URI + "u=" + URLEncoder.encode(userIdentifier.getUserId(), "UTF-8") + "&lat=" + lat + "&lon=" + lon
					+ "&a=" + accuracy + "&t=" + timestamp + "&d=" + (isThisDevicesLocation ? 1 : 0)
					+ "&cs=" + (alwaysShowCarService ? 1 : 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					final List<Data> data = parse(get(url));
					mainHandler.post(new Runnable() {
						public void run() {
							listener.onNewData(data);
						}
					});
				} catch (Exception e) {
					Log.e("com.belravik", "DataQueryBot " + url, e);
				}
			}
		}.start();
	}

	/**
	 * Reverse geocoding: {"Status":{"code":200},"Placemark":[{"address":...}]}, or another code
	 * when no address is near. Blocks, so it is called off the main thread.
	 */
	public String getAddress(Location location) throws IOException {
		return get(GEO_URI + "lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
	}

	private static List<Data> parse(String json) throws JSONException {
		JSONArray items = new JSONObject(json).getJSONArray("items");
		List<Data> data = new ArrayList<Data>(items.length());
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			String id = o.getString("id");
			double lat = o.getDouble("lat");
			double lon = o.getDouble("lon");
			switch (o.getInt("type")) {
			case 1:
				data.add(new BelravikData(id, o.getString("corner"), lat, lon, o.getInt("score")));
				break;
			case 2:
				data.add(new CarServiceData(id, o.getString("name"), o.getString("phone"), lat, lon));
				break;
			case 3:
				data.add(new GroupRideData(id, o.getString("name"), o.getString("info"), lat, lon));
				break;
			}
		}
		return data;
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
			return text.toString();
		} finally {
			connection.disconnect();
		}
	}
}
