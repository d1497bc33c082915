/*
 * Wraps an AdMob banner AdView for AdManager. requestRefreshAd loads the ad with one reused
 * AdRequest, and onReceiveAd reports it through AdBase.onNewAd. Dismissing the ad screen stops
 * loading; the other callbacks and setRefrshInterval do nothing.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MyGoogleAd extends AdBase implements AdListener {

	private static final String LOG_TAG = "MyGoogleAd";
	private static final boolean DBG = false;
	/**
	 * Assigned only after the AdBase constructor returns, so it is still null inside createAdView;
	 * it is read only by requestRefreshAd.
	 */
	private AdRequest mAdRequest = new AdRequest();

	public MyGoogleAd(Activity a, String adId, AdInf.MyAdListener listener, int local,
			int priority) {
		super(a, adId, listener, local, priority);
	}

	@Override
	public String getName() {
		return "MyGoogleAd";
	}

	@Override
	public void requestRefreshAd() {
		((AdView) mAdView).loadAd(mAdRequest);
	}

	@Override
	public void setRefrshInterval(int secs) {
	}

	@Override
	public View createAdView(Activity a, String adId) {
		AdView adView = new AdView(a, AdSize.BANNER, adId);
		adView.setAdListener(this);

		return adView;
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		((AdView) mAdView).stopLoading();
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		onNewAd();
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

}
