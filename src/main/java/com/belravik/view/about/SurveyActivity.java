/*
 * Shows a survey page in a full-screen web view with JavaScript on, behind a loading dialog that
 * the page-finished callback dismisses. Through the "jsi" bridge, the page can close the activity
 * or open a ZIP code dialog. Touching a text field in the page opens the same dialog through
 * dialog id 0. The dialog's answer goes back into the page by loading a javascript: URL that calls
 * setFinishedZip.
 */
package com.belravik.view.about;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belravik.R;

public class SurveyActivity extends Activity {
	WebView webview;
	ProgressDialog dialog;
	
	EditText zipText;
	TextView zipWarning;
	Button zipGo;
	Button cancelZip;
	
	private Handler mHandler = new Handler();

	private String surveyUri = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Expects the "url" extra set by the about screen.
		surveyUri = (String)extras.get("url");
		
		webview = new MWebView(this);
		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return false;
			}
			public void onLoadResource(WebView view, String url) {
			}
			public void onPageFinished(WebView view, String url) {
				if (dialog != null) {
					dialog.dismiss();
					// The field is cleared after dismissal, so a later finished load skips this
					// block.
					dialog = null;
				}
			}
		});

		dialog = ProgressDialog.show(this, "", "Loading...", true);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(surveyUri);
		// Before Android 4.2 the page could reach every public method of the bridge, getClass too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new JavaScriptInterface(), "jsi");
		}
		setContentView(webview);
	}
	public void showZipPicker() {
		showDialog(0);
	}
	/**
	 * Android calls this once per id and reuses the dialog for later showDialog(0) calls, so these
	 * listeners stay bound to the first dialog. The local dialog hides the progress-dialog field.
	 */
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.zippicker);
		dialog.setTitle("My ZIP code is");
		dialog.setCancelable(false);
		zipText = (EditText)dialog.findViewById(R.id.editTextZip);
		zipWarning = (TextView)dialog.findViewById(R.id.textViewZipWarning);
		zipGo = (Button)dialog.findViewById(R.id.buttonZipGo);
		zipGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = zipText.getText().toString();
				// only plain digits reach the page script
				if (s != null && s.trim().matches("\\d{5}")) {
					zipWarning.setText("");
					webview.loadUrl("javascript:setFinishedZip('"+s.trim()+"');");
					dialog.dismiss();
				}
				else {
					zipWarning.setText("Please enter a 5-digit US Zipcode");
				}
			}
		});
		
		cancelZip = (Button)dialog.findViewById(R.id.buttonZipSkip);
		cancelZip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Skipping still answers the page, using the fixed value 99999.
				webview.loadUrl("javascript:setFinishedZip('99999');");
				dialog.dismiss();
			}
		});
		return dialog;
	}
	final class JavaScriptInterface {
		@JavascriptInterface
		public void closeIt(){
			// Bridge methods run on a WebView thread rather than the UI thread, so each one posts
			// its work to the handler created with the activity.
			mHandler.post(new Runnable() {
				public void run() {
					SurveyActivity.this.finish();				
				}
			});
		}
		@JavascriptInterface
		public void zipcodeScreen(){
			mHandler.post(new Runnable() {
				public void run() {
					SurveyActivity.this.showZipPicker();				
				}
			});
		}
	}
}
