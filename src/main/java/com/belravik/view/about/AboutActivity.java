/*
 * About screen: on creation it requests a survey question, inflates the layout, and wires up a
 * survey link plus three text views that open URLs from string resources. The answer arrives
 * through onMacrosenseData, which stores the survey address that the link listener later hands to
 * SurveyActivity. Resume and pause each upload a timestamped "infoviewBeingViewed" event, with 1
 * on resume and 2 on pause.
 */
package com.belravik.view.about;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belravik.R;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.MacrosenseDataListener;
import com.ralralio.api.requests.ResponseReport;
import com.ralralio.api.requests.data.SurveyQuestionData;

public class AboutActivity extends Activity implements MacrosenseDataListener{
	AboutActivity me;
	
	public final static int _CONTACT = Menu.FIRST;
	ProgressDialog progressDialog;
	EditText zipText;
	TextView zipWarning;
	Button zipGo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		me = this;
		
        MacrosenseApi api = MacrosenseApi.
                getInstance(getApplicationContext(), 
                "YOUR_MACROSENSE_API_KEY", "1.0");
        // This activity is the listener for the reply, so the survey link works only after
        // onMacrosenseData has stored an address.
        api.getSurveyQuestion(true, this);
		
		setContentView(R.layout.aboutview);
		
		TextView surveyLink = (TextView)findViewById(R.id.TextViewLinkToSurvey);
		surveyLink.setClickable(true);
		surveyLink.setOnClickListener(surveyLinkListener);
		
		TextView moreInfo = (TextView) this.findViewById(R.id.MoreInfoButton);
		// The anonymous listeners use me to reach the activity's application and read the URL
		// strings.
		moreInfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(me.getApplication().getString(R.string.moreInfoURL)));
				startActivity(myIntent);
			}
		});

		TextView terms = (TextView) this.findViewById(R.id.TermsButton);
		terms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(me.getApplication().getString(R.string.termsURL)));
				startActivity(myIntent);
			}
		});

		TextView privacy = (TextView) this.findViewById(R.id.PrivacyButton);
		privacy.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(me.getApplication().getString(R.string.privacyURL)));
				startActivity(myIntent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MacrosenseApi.getInstance().uploadEventData("infoviewBeingViewed", System.currentTimeMillis(), 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MacrosenseApi.getInstance().uploadEventData("infoviewBeingViewed", System.currentTimeMillis(), 2);
	}
	
	private View.OnClickListener surveyLinkListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The survey's address comes with the survey question; until then the link does nothing.
			if (surveyUri == null) return;
			Intent intent = new Intent(me,SurveyActivity.class);
			// The address travels as the "url" extra, which SurveyActivity reads back in its
			// onCreate.
			intent.putExtra("url",surveyUri);
			startActivity(intent);
		}
		
	};
	
	private String surveyUri = null;
	public void onMacrosenseData(ResponseReport data) {
		// type 2 carries survey question data
		if (data.getData().getType() == 2) {
			SurveyQuestionData qd = (SurveyQuestionData) data.getData();
			if (qd.getData() != null && qd.getData().size() > 0) {
				// Only the first entry of the question data is kept; a null or empty list leaves
				// any earlier value in place.
				surveyUri = qd.getData().get(0);
			}
		}
	}
}
