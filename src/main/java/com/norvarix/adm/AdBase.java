/*
 * Holds the state shared by ad network wrappers. The constructor asks the subclass's createAdView
 * for its view, gives it the next ID from a shared counter and right gravity. A subclass calls
 * onNewAd when its network delivers an ad; that marks the ad available, stamps the time and tells
 * the listener, normally AdManager. isExpired measures time since that stamp against
 * mAdExpiredTime, default 60 seconds.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

public abstract class AdBase implements AdInf {
	private static final String LOG_TAG = "AdBase";

	protected static final boolean DBG = false;

	protected View mAdView;
	private AdInf.MyAdListener mAdListener;
	protected int mRefreshIntervalInSecond;
	private int mPriority;
	private boolean mAdAvailable;
	private int mLocal;
	private int mAdExpiredTime;
	protected boolean mEnabled;
	private long mLastAdUpdate;// milliseconds
	protected Activity mActivity;
	/**
	 * Shared by all instances. IDs rise in creation order from AD_VIEW_ID_BASE (0x00335578, then
	 * 0x00335579, ...), and AdManager.showAd turns them back into indexes.
	 */
	protected static int mAutoViewId = AdManager.AD_VIEW_ID_BASE;

	public AdBase(Activity a, String adId, AdInf.MyAdListener listener, int local,
			int priority) {
		mAdExpiredTime = 60;
		mAdAvailable = false;
		mLastAdUpdate = 0;
		mActivity = a;
		mPriority = priority;
		mAdListener = listener;
		mLocal = local;
		mRefreshIntervalInSecond = 30;
		mEnabled = true;
		// mActivity and mRefreshIntervalInSecond are assigned before this call so subclasses can
		// read them inside createAdView.
		mAdView = createAdView(a, adId);
		mAdView.setId(mAutoViewId++);
		setViewLayoutRight(mAdView);
	}

	public View getAdView() {
		return mAdView;
	}

	public boolean hasAd() {
		return mAdAvailable;
	}

	public int getLocal() {
		return mLocal;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int newPriority) {
		mPriority = newPriority;
	}

	public void setListener(AdInf.MyAdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Before any ad mLastAdUpdate is 0, so this returns true. With the default 60 it turns true
	 * once more than 60000 ms have passed since the last onNewAd.
	 */
	public boolean isExpired() {
		Calendar c = Calendar.getInstance();
		long now = c.getTime().getTime();

		return now - mLastAdUpdate > mAdExpiredTime * 1000;
	}

	public void setAdExpiredTime(int secs) {
		mAdExpiredTime = secs;
	}

	public void enable() {
		mEnabled = true;
		setRefrshInterval(mRefreshIntervalInSecond);
		requestRefreshAd();
	}

	public void disable() {
		mEnabled = false;
		mAdView.setVisibility(View.GONE);
		// 10 years in seconds, 315,360,000, so a disabled ad's refresh interval is far beyond any
		// session; enable restores mRefreshIntervalInSecond.
		setRefrshInterval(10 * 365 * 24 * 60 * 60);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public String toString() {
		return getName() + "(hasAd=" + hasAd() + ","
				+ "priority=" + getPriority() + "," + "local=" + getLocal()
				+ "," + "expired=" + isExpired() + "," + "isEnabled=" + isEnabled()
				+ ")";
	}

	private void setViewLayoutRight(View v) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		v.setLayoutParams(lp);
	}

	private void updateLastAdTime() {
		Calendar c = Calendar.getInstance();
		mLastAdUpdate = c.getTime().getTime();
	}

	/**
	 * Called by subclasses from their network's ad-received callback.
	 */
	protected void onNewAd() {
		mAdAvailable = true;
		updateLastAdTime();
		if (mAdListener != null) {
			mAdListener.onNewAd(this);
		}
	}
}
