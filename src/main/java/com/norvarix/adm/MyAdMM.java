/*
 * Wraps a Millennial Media banner for AdManager. createAdView builds an MMAdView with 320x53 size
 * metadata and the base refresh interval, 30 seconds at construction. requestRefreshAd calls
 * callForAd, and MMAdReturned feeds AdBase.onNewAd; the other network callbacks do nothing.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

public class MyAdMM extends AdBase implements MMAdView.MMAdListener {
	private static final String LOG_TAG = "MyAdMM";
	private static final int REFRESH_INTERVAL = 30; // seconds

	public MyAdMM(Activity a, String mappid, AdInf.MyAdListener listener, int local,
			int priority) {
		super(a, mappid, listener, local, priority);
	}

	@Override
	public String getName() {
		return "MyAdMM";
	}

	@Override
	public void requestRefreshAd() {
		// Re-enables the ad and makes the view visible, undoing disable's GONE before asking for
		// an ad.
		if (mAdView != null) {
			mEnabled = true;
			mAdView.setVisibility(View.VISIBLE);
			((MMAdView) mAdView).callForAd();
		}
	}

	@Override
	public void setRefrshInterval(int secs) {
		// The interval given to MMAdView at creation stays in effect; this only logs.
		Log.w(LOG_TAG, "AD "+ getName() + " network change refresh interval is not supported, current setting is "
				+ mRefreshIntervalInSecond);
	}

	public View createAdView(Activity c, String mmid) {
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("height", "53");
		t.put("width", "320");

		// Uses mActivity rather than the parameter; both hold the same Activity, because AdBase
		// sets mActivity before calling createAdView.
		MMAdView mmAdView = new MMAdView(mActivity, mmid, "MMBannerAdTop",
				mRefreshIntervalInSecond, t);
		mmAdView.setListener(this);

		return mmAdView;
	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView arg0) {
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView arg0) {
	}

	@Override
	public void MMAdFailed(MMAdView arg0) {
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView arg0) {
	}

	@Override
	public void MMAdReturned(MMAdView arg0) {
		onNewAd();
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView arg0) {
	}
}
