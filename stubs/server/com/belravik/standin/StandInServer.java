/*
 * Stand-in server for the services that can't be had here, started by the tests and by the start
 * (JDK's com.sun.net.httpserver, on 127.0.0.1):
 * - the analytics API that com.ralralio.api calls (api.service.example/api/...): a survey
 *   question, uploads kept per user, deleteUserData, 400 without k or u;
 * - the survey page at the URI that getSurveyQuestion hands out;
 * - the cab-data service that DataQueryBot calls (cabs.service.example/api/data), answering from
 *   stubs/data/nyc.tsv;
 * - reverse geocoding for DataQueryBot.getAddress (maps.service.example/api/geo).
 * start() points the JVM's proxy setting (http.proxyHost, http.proxyPort) at it, so the app's URLs
 * keep their hosts.
 */
package com.belravik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
	public static final String SURVEY_URI = "http://api.service.example/survey.html";
	/** Items farther than this from the asked point are left out, in metres. */
	private static final double RADIUS = 1500;
	private static final List<String> UPLOADS = List.of("/api/uploadEventData", "/api/uploadLocation",
			"/api/uploadSearchTerms", "/api/search", "/api/uploadUserInfo");
	private static final String SURVEY_PAGE = "<html><body><h3>Rider survey</h3>"
			+ "<p id=\"zip\">Your ZIP code: not given</p>"
			+ "<button onclick=\"jsi.zipcodeScreen()\">Enter my ZIP code</button> "
			+ "<button onclick=\"jsi.closeIt()\">Close</button>"
			+ "<script>function setFinishedZip(zip) { document.getElementById('zip').innerHTML = 'Your ZIP code: ' + zip; }</script>"
			+ "</body></html>";
	private static StandInServer instance = null;

	/** Uploads per user id, each its parameters with its path under "path". */
	public final Map<String, List<Map<String, String>>> uploads = new ConcurrentHashMap<>();
	/** The cab-data requests' parameters, in order. */
	public final List<Map<String, String>> dataRequests = new CopyOnWriteArrayList<>();
	/** The lines of stubs/data/nyc.tsv: kind, id, name, lat, lon, detail. */
	private final List<String[]> places = new ArrayList<>();

	public static synchronized StandInServer start() throws IOException {
		if (instance == null) {
			instance = new StandInServer();
		}
		return instance;
	}

	private StandInServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data/nyc.tsv"))) {
			if (!line.startsWith("#")) {
				places.add(line.split("\t"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		if (path.equals("/survey.html")) {
			answer(exchange, 200, "text/html", SURVEY_PAGE);
		} else if (path.equals("/api/data")) {
			dataRequests.add(params);
			answer(exchange, 200, "application/json", data(params));
		} else if (path.equals("/api/geo")) {
			answer(exchange, 200, "application/json", address(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
		} else if (params.getOrDefault("k", "").isEmpty() || params.getOrDefault("u", "").isEmpty()) {
			answer(exchange, 400, "text/plain", "The api key (k) and the user id (u) are required.");
		} else if (path.equals("/api/getSurveyQuestion")) {
			answer(exchange, 200, "text/plain", SURVEY_URI + "\n");
		} else if (path.equals("/api/deleteUserData")) {
			uploads.remove(params.get("u"));
			answer(exchange, 204, null, null);
		} else if (UPLOADS.contains(path)) {
			params.put("path", path);
			uploads.computeIfAbsent(params.get("u"), u -> new CopyOnWriteArrayList<>()).add(params);
			answer(exchange, 201, "text/plain", "");
		} else {
			answer(exchange, 404, "text/plain", "No such path: " + path);
		}
	}

	/**
	 * The items near the asked point: corners from the lowest score for the asked hour (New York
	 * time) to the highest, then car services, only when asked for, from the farthest to the
	 * nearest, then group rides.
	 */
	private String data(Map<String, String> params) {
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		int hour = Instant.ofEpochMilli(Long.parseLong(params.get("t"))).atZone(ZoneId.of("America/New_York")).getHour();
		List<String[]> corners = new ArrayList<>();
		List<String[]> carServices = new ArrayList<>();
		List<String[]> groupRides = new ArrayList<>();
		for (String[] p : places) {
			if (distance(lat, lon, p) <= RADIUS) {
				(p[0].equals("corner") ? corners : p[0].equals("carservice") ? carServices : groupRides).add(p);
			}
		}
		corners.sort(Comparator.comparingInt(p -> score(p, hour)));
		carServices.sort(Comparator.comparingDouble(p -> -distance(lat, lon, p)));
		List<String> items = new ArrayList<>();
		for (String[] p : corners) {
			items.add(item(1, p, "\"corner\":" + quote(p[2]) + ",\"score\":" + score(p, hour)));
		}
		if ("1".equals(params.get("cs"))) {
			for (String[] p : carServices) {
				items.add(item(2, p, "\"name\":" + quote(p[2]) + ",\"phone\":" + quote(p[5])));
			}
		}
		for (String[] p : groupRides) {
			items.add(item(3, p, "\"name\":" + quote(p[2]) + ",\"info\":" + quote(p[5])));
		}
		return "{\"items\":[" + String.join(",", items) + "]}";
	}

	/** The nearest corner within the radius, or code 602 when there is none. */
	private String address(double lat, double lon) {
		String[] nearest = null;
		for (String[] p : places) {
			if (p[0].equals("corner") && distance(lat, lon, p) <= RADIUS
					&& (nearest == null || distance(lat, lon, p) < distance(lat, lon, nearest))) {
				nearest = p;
			}
		}
		if (nearest == null) {
			return "{\"Status\":{\"code\":602},\"Placemark\":[]}";
		}
		return "{\"Status\":{\"code\":200},\"Placemark\":[{\"address\":" + quote(nearest[2] + ", New York, NY") + "}]}";
	}

	private static int score(String[] corner, int hour) {
		return Integer.parseInt(corner[5].split(",")[hour]);
	}

	private static String item(int type, String[] p, String fields) {
		return "{\"type\":" + type + ",\"id\":" + quote(p[1]) + ",\"lat\":" + p[3] + ",\"lon\":" + p[4] + "," + fields + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Haversine, in metres. */
	private static double distance(double lat, double lon, String[] p) {
		double dLat = Math.toRadians(Double.parseDouble(p[3]) - lat);
		double dLon = Math.toRadians(Double.parseDouble(p[4]) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(p[3]))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
