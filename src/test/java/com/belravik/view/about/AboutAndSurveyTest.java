/*
 * Drives the about and survey screens under Robolectric. The first test clicks each link button
 * and expects an ACTION_VIEW intent for the address in resources. It then waits for the survey
 * address to arrive from the server before opening the survey, and checks the event uploads sent
 * on pause. With the proxy port pointed at port 1, it checks that the survey link starts nothing.
 * The second test drives the survey page through the JavaScript bridge registered as "jsi": the
 * zip dialog checks its input and sends the result back as a javascript: URL loaded in the
 * webview.
 */
package com.belravik.view.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.belravik.R;
import com.belravik.TestSupport;
import com.belravik.standin.StandInServer;
import com.ralralio.api.MacrosenseApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSurveyTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The server is kept so its uploads can be searched after the pause.
		server = TestSupport.server();
	}

	@Test
	public void aboutLinksOpenTheirPagesAndTheSurveyAndItsVisitIsCounted() throws Exception {
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
		AboutActivity about = controller.get();
		// Each pair is a button id and the string resource holding the address it should open.
		int[][] links = {{R.id.MoreInfoButton, R.string.moreInfoURL}, {R.id.TermsButton, R.string.termsURL}, {R.id.PrivacyButton, R.string.privacyURL}};
		for (int[] link : links) {
			about.findViewById(link[0]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each round sees only its
			// own click.
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(about.getString(link[1])), view.getData());
		}
		// surveyUri is filled in asynchronously; the last part of this test shows that a click
		// before then starts nothing.
		TestSupport.waitFor(() -> TestSupport.field(about, "surveyUri") != null);
		about.findViewById(R.id.TextViewLinkToSurvey).performClick();
		Intent survey = shadowOf(about).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals(StandInServer.SURVEY_URI, survey.getStringExtra("url"));

		// Pausing sends event uploads. The first wait finds the record with s of 1, the second the
		// record with s of 0, whose e names the info view.
		controller.pause();
		String user = MacrosenseApi.getInstance().getUserIdentifier().getUserId();
		TestSupport.upload(server, user, "/api/uploadEventData", "s", "1");
		assertEquals("infoviewBeingViewed", TestSupport.upload(server, user, "/api/uploadEventData", "s", "0").get("e"));

		// With no survey address yet (the service out of reach), the link does nothing.
		String port = System.getProperty("http.proxyPort");
		// The proxy then points at port 1, so the survey address is never fetched; the finally
		// block restores the port for later tests.
		System.setProperty("http.proxyPort", "1");
		try {
			AboutActivity early = Robolectric.buildActivity(AboutActivity.class).setup().get();
			early.findViewById(R.id.TextViewLinkToSurvey).performClick();
			assertNull(shadowOf(early).getNextStartedActivity());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void theSurveyLoadsItsPageTakesAFiveDigitZipOrSkipAndCloses() throws Exception {
		Intent intent = new Intent().putExtra("url", StandInServer.SURVEY_URI);
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		// The webview loads exactly the address passed in the url extra.
		assertEquals(StandInServer.SURVEY_URI, shadowOf(survey.webview).getLastLoadedUrl());
		SurveyActivity.JavaScriptInterface page = (SurveyActivity.JavaScriptInterface) shadowOf(survey.webview).getJavascriptInterface("jsi");

		page.zipcodeScreen();
		// zipcodeScreen is called off the looper, so the test idles the main looper until the
		// dialog shows.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog zip = ShadowDialog.getLatestDialog();
		((EditText) zip.findViewById(R.id.editTextZip)).setText("123");
		zip.findViewById(R.id.buttonZipGo).performClick();
		// Three digits are refused with a warning, and the dialog stays open.
		assertEquals("Please enter a 5-digit US Zipcode", ((TextView) zip.findViewById(R.id.textViewZipWarning)).getText().toString());
		assertTrue(zip.isShowing());
		((EditText) zip.findViewById(R.id.editTextZip)).setText(" 10036 ");
		zip.findViewById(R.id.buttonZipGo).performClick();
		// Surrounding spaces are trimmed, and the five digits go to the page through
		// setFinishedZip.
		assertEquals("javascript:setFinishedZip('10036');", shadowOf(survey.webview).getLastLoadedUrl());
		assertFalse(zip.isShowing());

		page.zipcodeScreen();
		// The second call shows the same dialog object again rather than a new one.
		TestSupport.waitFor(zip::isShowing);
		zip.findViewById(R.id.buttonZipSkip).performClick();
		// Skip sends 99999 in place of a zip code.
		assertEquals("javascript:setFinishedZip('99999');", shadowOf(survey.webview).getLastLoadedUrl());

		page.closeIt();
		TestSupport.waitFor(survey::isFinishing);

		// Before Android 4.2 the page gets no bridge.
		int sdk = Build.VERSION.SDK_INT;
		// JELLY_BEAN is API 16, below 4.2, so the activity adds no bridge. SDK_INT is restored in
		// the finally block because it is a static field that later tests also read.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			SurveyActivity old = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
			assertNull(shadowOf(old.webview).getJavascriptInterface("jsi"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
