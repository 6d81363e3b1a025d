/*
 * Checks MacrosenseApi and its request classes against the StandInServer: listener replies,
 * uploaded fields, a 400 answer and the deletion of user data. The listener field keeps the last
 * ResponseReport and whether it arrived on the main looper, and tests wait for report to become
 * non-null. setUp takes the API singleton with a fixed key and app version 1.0 and reads its user
 * id, under which the server keeps uploads.
 */
package com.ralralio.api;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.Looper;

import com.belravik.TestSupport;
import com.belravik.standin.StandInServer;
import com.ralralio.api.requests.HttpCallableCollector;
import com.ralralio.api.requests.HttpGetSurveyQuestion;
import com.ralralio.api.requests.HttpPutDeleteUserData;
import com.ralralio.api.requests.HttpPutUserInfo;
import com.ralralio.api.requests.ResponseReport;
import com.ralralio.api.requests.data.HttpError;
import com.ralralio.api.requests.data.SurveyQuestionData;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacrosenseApiTest {
	private StandInServer server;
	private MacrosenseApi api;
	private String user;
	private ResponseReport report;
	private boolean onMainThread;

	private final MacrosenseDataListener listener = new MacrosenseDataListener() {
		public void onMacrosenseData(ResponseReport r) {
			// Recorded inside the callback, so the assertion checks the thread that delivered the
			// report, not the one that made the request.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			report = r;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		api = MacrosenseApi.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MACROSENSE_API_KEY", "1.0");
		user = api.getUserIdentifier().getUserId();
	}

	@Test
	public void aSurveyQuestionReachesItsListenerOnTheMainThread() throws Exception {
		api.getSurveyQuestion(listener);
		TestSupport.waitFor(() -> report != null);
		assertTrue(onMainThread);
		// The server answers with SURVEY_URI and a newline, and the data must be a list holding
		// just that URI.
		assertEquals(List.of(StandInServer.SURVEY_URI), ((SurveyQuestionData) report.getData()).getData());
	}

	@Test
	public void eventsAndLocationsReachTheServerWithTheirFields() throws Exception {
		api.uploadEventData("rideTaken", 1700000000000L, 1);
		Map<String, String> event = TestSupport.upload(server, user, "/api/uploadEventData", "e", "rideTaken");
		// The time is sent in whole seconds, so 1700000000000 ms becomes 1700000000, and av is the
		// version given in setUp.
		assertEquals("1700000000", event.get("ut"));
		assertEquals("1", event.get("s"));
		assertEquals("1.0", event.get("av"));
		Location location = TestSupport.fix("gps", 40.7527, -73.9772, 12);
		api.uploadLocation(location);
		// The fix's latitude, longitude and accuracy arrive as l0, l1 and a, with the accuracy of
		// 12 written as 12.0.
		Map<String, String> uploaded = TestSupport.upload(server, user, "/api/uploadLocation", "l0", "40.7527");
		assertEquals("-73.9772", uploaded.get("l1"));
		assertEquals("12.0", uploaded.get("a"));
	}

	@Test
	public void aBadRequestReachesTheListenerAsHttpError() throws Exception {
		// An empty key makes the server answer 400, and the error text is the status line, then
		// the body, then a newline.
		HttpCallableCollector.getInstance().put(new HttpGetSurveyQuestion("", api.getUserIdentifier(), true, listener), 5);
		TestSupport.waitFor(() -> report != null);
		assertEquals(1, report.getData().getType());
		assertEquals("400 Bad Request: The api key (k) and the user id (u) are required.\n", ((HttpError) report.getData()).getError());
	}

	@Test
	public void userInfoArrivesAsAFormAndDeleteUserDataDropsTheUploads() throws Exception {
		HttpPutUserInfo info = new HttpPutUserInfo();
		info.getParameter().set("k", "YOUR_MACROSENSE_API_KEY");
		info.getParameter().set("u", user);
		info.getParameter().set("a", "34");
		// One left without its parameters fails alone; the collector goes on.
		HttpCallableCollector.getInstance().put(new HttpPutUserInfo());
		HttpCallableCollector.getInstance().put(info);
		// The form also carries an o parameter with an empty value.
		assertEquals("", TestSupport.upload(server, user, "/api/uploadUserInfo", "a", "34").get("o"));

		HttpCallableCollector.getInstance().put(new HttpPutDeleteUserData("YOUR_MACROSENSE_API_KEY", api.getUserIdentifier(), listener));
		TestSupport.waitFor(() -> report != null);
		assertTrue(report.isSuccess());
		// The server answers deleteUserData with 204 and no body, and drops every upload it kept
		// for this user.
		assertNull(server.uploads.get(user));
		// The collector goes on after the empty answer.
		api.uploadEventData("afterDelete", System.currentTimeMillis());
		TestSupport.upload(server, user, "/api/uploadEventData", "e", "afterDelete");
	}
}
