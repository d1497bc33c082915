/*
 * Manages a vertical LinearLayout of ads. It registers AdMob, Youmi and MM wrappers and disables
 * any whose region differs from the device's. startAdNetwork stores the listener and asks each
 * enabled ad to refresh. Wrappers report new ads through onNewAd. updateAdShown then picks the
 * enabled, unexpired ad with the lowest priority number and, if it changed, swaps views and calls
 * AdmListener.onAdReady. When bUseFlipper is set, all views stay in a ViewFlipper and showing an
 * ad selects its child index instead.
 */
package com.norvarix.adm;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvarix.gba.AppConfig;
import com.norvarix.utils.RomDownloader;

import java.util.ArrayList;

public class AdManager implements AdInf.MyAdListener {
	static final boolean DBG = false;

	public static final int AD_VIEW_ID_BASE = 0x00335578;
	static final String LOG_TAG = "MyAdManager";
	/**
	 * One below AD_VIEW_ID_BASE, so the house ad never shares an ID with network views numbered
	 * from that base.
	 */
	private static final int HOUSE_AD_VIEW_ID = 0x00335577;
	private Activity mActivity;
	private LinearLayout mAdContainer;
	private ArrayList<AdInf> mAdList;
	private View mHouseAdView;
	private static final int HOUSE_AD_COLOR_BACKGROUND = 0xffa5cb31;
	private static final int HOUSE_AD_COLOR_TEXT = 0xff000000;
	private AdInf mCurrentShowingAd;
	private AdmListener mListener;
	public static final int TEST_NETWORK_ADMOB = 1;
	public static final int TEST_NETWORK_YOUMI = 2;

	public AdManager(Activity a, int layoutId) {
		LinearLayout ll = (LinearLayout) a.findViewById(layoutId);
		init(a, ll);
	}

	public AdManager(Activity a, LinearLayout lv) {
		init(a, lv);
	}

	private void init(Activity a, LinearLayout lv) {
		mAdContainer = lv;
		mActivity = a;
		mAdList = new ArrayList<AdInf>();
		lv.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Switches addView, removeView, hideAllAd and showAd between the container and mViewFlipper.
	 */
	boolean bUseFlipper = false;
    ViewFlipper mViewFlipper;
	private void useViewFlipper(){
        // An IllegalArgumentException from detaching is caught, and flipping is stopped instead of
        // the error propagating.
        mViewFlipper = new ViewFlipper(mActivity){
            @Override
            protected void onDetachedFromWindow() {
                try{
                super.onDetachedFromWindow();
                }
                catch(IllegalArgumentException e)
                {
                    stopFlipping();
                }
            }
        };
        // Incoming views slide up from one parent height below (Y 1 to 0) and outgoing views slide
        // out upward (Y 0 to -1), 1000 ms each.
        Animation fadeInAnimation
        = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 1,
            Animation.RELATIVE_TO_PARENT, 0
        );
        fadeInAnimation.setDuration(1000);
        Animation fadeOutAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, -1
        );
        fadeOutAnimation.setDuration(1000);
        mViewFlipper.setInAnimation(fadeInAnimation);
        mViewFlipper.setOutAnimation(fadeOutAnimation);
        mViewFlipper.setAnimateFirstView(true);
        mViewFlipper.setDisplayedChild(0);
        mAdContainer.addView(mViewFlipper);
        bUseFlipper = true;
	}

	/**
	 * The house ad is created first, so it is showing until a network ad wins.
	 */
	public void setupDefault(String googleid, String youmiid, String mmid,
			int houseViewId) {
		createHouseAd();
		addGoogleAdmobAd(googleid, AdInf.LOCAL_ANY, AdInf.PRIORITY_TOP);
		addYoumi("ignored", AdInf.LOCAL_CHINESE, AdInf.PRIORITY_LOW);
		addMM(mmid, AdInf.LOCAL_ANY, AdInf.PRIORITY_NORMAL);

		// In flipper mode the AdMob view, which addGoogleAdmobAd does not add, is appended here;
		// views already present are skipped by ID.
		if (bUseFlipper) {
			addAllViewToFlipper();
			mViewFlipper.setDisplayedChild(2);
		}
	}

	public void testSingleAdNetwork(int what) {
		switch (what) {
		case TEST_NETWORK_ADMOB: {
			addGoogleAdmobAd("YOUR_ADMOB_PUBLISHER_ID", AdInf.LOCAL_ANY, AdInf.PRIORITY_NORMAL);
			break;
		}

		case TEST_NETWORK_YOUMI: {
			createHouseAd();
			addYoumi("ignored", AdInf.LOCAL_CHINESE, AdInf.PRIORITY_TOP);
			break;
		}
		default:
			Log.e(LOG_TAG, "none defined test ad network id " + what);
		}
	}

	public void setHouseAd(View houseAd) {
		mHouseAdView = houseAd;
	}

	/**
	 * Clicking the house ad opens the store listing through RomDownloader. addView skips it if a
	 * view with HOUSE_AD_VIEW_ID is already present, so repeated calls don't stack copies.
	 */
	public void createHouseAd() {
		TextView tv = new TextView(mActivity);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(HOUSE_AD_COLOR_BACKGROUND);
		tv.setTextColor(HOUSE_AD_COLOR_TEXT);
		tv.setText("FREE Emulators\nTiger GBA,NES,SNES,GENS,GBC,MAME,etc");
		tv.setId(HOUSE_AD_VIEW_ID);

		setHouseAd(tv);

		if (mHouseAdView != null) {
			mHouseAdView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					RomDownloader.showTigerEmulatorsInMarket(mActivity);
				}
			});
		}
        addView(mHouseAdView);
		mAdContainer.requestLayout();
		mAdContainer.invalidate();
	}

	/**
	 * Unlike addYoumi and addMM, no view is added here; the AdMob view enters the container only
	 * when it becomes the top ad, or through addAllViewToFlipper.
	 */
	public AdInf addGoogleAdmobAd(String googleid, int local, int priority) {
		AdInf ad = new MyGoogleAd(mActivity, googleid, this, local, priority);

		// A rejected region still creates and lists the ad, only disabled, so requestRefreshAd and
		// findTopAd skip it.
		if (!acceptLocal(local)) {
			ad.disable();
		}

		mAdList.add(ad);
		return ad;
	}

	public AdInf addYoumi(String youmiid, int local, int priority) {
		AdInf ad = new MyYoumiAd(mActivity, youmiid, this, local, priority);

		if (!acceptLocal(local)) {
			ad.disable();
		}

		mAdList.add(ad);
		addView(ad.getAdView());
		return ad;
	}

	public AdInf addMM(String mmid, int local, int priority) {
		AdInf ad = new MyAdMM(mActivity, mmid, this, local, priority);

		if (!acceptLocal(local)) {
			ad.disable();
		}

		mAdList.add(ad);
		addView(ad.getAdView());
		return ad;
	}

	public void clear() {
		mAdList.clear();
	}

	public void startAdNetwork(AdmListener listener) {
		mListener = listener;
		requestRefreshAd();
	}

	/**
	 * E.g. LOCAL_CHINESE (1) on a device where getSystemLocal returns LOCAL_OTHERS (2) gives
	 * false; LOCAL_ANY returns true without checking the device.
	 */
	protected boolean acceptLocal(int linfo) {
		boolean ret = true;

		if (linfo != AdInf.LOCAL_ANY) {
			int syslocal = getSystemLocal();
			if (linfo == syslocal) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	private int getSystemLocal() {
		int ret = AdInf.LOCAL_OTHERS;

		// the app's one rule for a Chinese device
		if (AppConfig.isLocalChinese(mActivity)) {
			ret = AdInf.LOCAL_CHINESE;
		}

		return ret;
	}

	/**
	 * Disabled ads get disable() again, which keeps their view GONE.
	 */
	protected void requestRefreshAd() {
		for (AdInf ad : mAdList) {
			if (ad.isEnabled()) {
				ad.requestRefreshAd();
			} else {
				ad.disable();
			}
		}
	}

	/**
	 * Because the comparison is strict, the ad added earlier wins a tie. E.g. an AdMob ad at
	 * PRIORITY_TOP (0) beats MM at PRIORITY_NORMAL (100) when both hold fresh ads.
	 */
	private AdInf findTopAd() {
		AdInf ret = null;

		for (AdInf ad : mAdList) {
			if (ad != null 
					&& ad.isEnabled()
					&& ad.hasAd()) {
				if (!ad.isExpired()) {
					if (ret == null)
						ret = ad;
					else {
						if (ad.getPriority() < ret.getPriority()) {
							ret = ad;
						}
					}
				}
			}
		}

		return ret;
	}
	/**
	 * Without the flipper, every view except the top ad's is removed, the house ad included; the
	 * top view is kept so addView need not re-add it.
	 */
	private void hideAllAd(AdInf top) {	
		if (!bUseFlipper) {
			for (AdInf ad : mAdList) {
				if (ad != null && !ad.equals(top)) {
					removeView(ad.getAdView());
				}
			}
			if (mHouseAdView != null)
				removeView(mHouseAdView);
		} //else all views stay in the flipper
	}
	private void showAd(AdInf top) {
		// E.g. an ID of 0x00335579 gives child index 1 in the flipper.
		int viewid = top.getAdView().getId() - AD_VIEW_ID_BASE;
		if (!bUseFlipper) {
			addView(top.getAdView());
		} else
			mViewFlipper.setDisplayedChild(viewid);
		if (mListener != null)
			mListener.onAdReady(top);
	}

	/**
	 * Locks on the container so two reports can't interleave their view swaps. Nothing changes
	 * when no ad qualifies or the winner is already showing, so the current view, possibly the
	 * house ad, stays.
	 */
	private void updateAdShown(AdInf newAd) {
		synchronized (mAdContainer) {
			AdInf top = findTopAd();
			if (top != null && top != mCurrentShowingAd) {
				hideAllAd(top);

				showAd(top);

				mAdContainer.requestLayout();
				mAdContainer.invalidate();
				mCurrentShowingAd = top;
			}
		}
	}

	/**
	 * Duplicates are found by view ID through findViewById, which also searches nested children.
	 */
	private void addView(View adview) {
		// add only if the container doesn't hold this view yet
		ViewGroup vg;
		if (!bUseFlipper)
			vg = mAdContainer;
		else
			vg = mViewFlipper;
		if ( vg.findViewById(adview.getId()) == null){
			vg.addView(adview);
		}
	}

	/**
	 * A null view is logged and skipped rather than looked up.
	 */
	private void removeView(View adview) {
		if (adview ==null){
			Log.w(LOG_TAG, "tring to review null view. skip");
			return;
		}
		ViewGroup vg;

		if (!bUseFlipper) {
			vg = mAdContainer;
		} else
			vg = mViewFlipper;
		
		if( vg.findViewById(adview.getId()) != null)
			vg.removeView(adview);
	}
	
	private void addAllViewToFlipper(){
		if (!bUseFlipper) return;
		if (mHouseAdView != null) {
			addView(mHouseAdView);
		}
		for (AdInf a : mAdList) {
			if (a != null && a.getAdView() != null)
				addView(a.getAdView());
		}
	}

	/**
	 * Toggles the whole container's visibility, separate from which ad is current.
	 */
	public void showAd() {
		mAdContainer.setVisibility(View.VISIBLE);
		mAdContainer.requestLayout();
		mAdContainer.invalidate();
	}

	public void hideAd() {
		mAdContainer.setVisibility(View.GONE);
		mAdContainer.requestLayout();
		mAdContainer.invalidate();
	}

	@Override
	public void onNewAd(AdInf who) {
		updateAdShown(who);
	}

	public interface AdmListener {
		public void onAdReady(AdInf ad);
	}

}
