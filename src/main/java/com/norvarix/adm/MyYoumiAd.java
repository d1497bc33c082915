/*
 * Plugs the Youmi ad view into the AdBase framework. The class initializer sets up the ad library
 * once, and createAdView returns a view that calls back into this object, which passes each
 * received ad on to onNewAd. Refresh requests, refresh intervals and connection failures are
 * accepted without effect.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.view.View;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class MyYoumiAd extends AdBase implements AdListener {
	private static final String LOG_TAG = "MyYoumiAd";
	private static final boolean DBG = false; 
	
	static final String AD_ID = "YOUR_YOUMI_AD_ID";
	static final String AD_PWD = "YOUR_YOUMI_AD_SECRET";
	
	static {
		AdManager.init(AD_ID, AD_PWD, 31, DBG);
	}
	
	public MyYoumiAd(Activity activity, String adIgnore, AdInf.MyAdListener adListener, int local, int priority) {
		super(activity, adIgnore, adListener, local, priority);
	}


	@Override
	public String getName() {
		return "MyYoumiAd";
	}


	@Override
	public View createAdView(Activity ctx, String appId) {
		AdView youmiAdView = new AdView(ctx);
		// Without this listener, received ads would never reach onNewAd.
		youmiAdView.setAdListener(this);
		return youmiAdView;
	}


	@Override
	public void requestRefreshAd() {
	}


	@Override
	public void setRefrshInterval(int intervalInSecond) {		
	}


	public void onConnectFailed(AdView adView) {
	}


	public void onReceiveAd(AdView adView) {
		onNewAd();
	}


	@Override
	public void onConnectFailed() {
	}


	@Override
	public void onReceiveAd() {
		onNewAd();
	}

}
