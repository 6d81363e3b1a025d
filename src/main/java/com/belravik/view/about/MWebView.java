package com.belravik.view.about;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class MWebView extends WebView {
	Activity aa;
	public MWebView(Activity c) {
		super(c);
		aa = c;
	}
	@Override
	public boolean onTouchEvent(MotionEvent et) {
		HitTestResult r = getHitTestResult();
		if (r.getType() == HitTestResult.EDIT_TEXT_TYPE) {
			aa.showDialog(0);
		}
		return super.onTouchEvent(et);
	}
}
