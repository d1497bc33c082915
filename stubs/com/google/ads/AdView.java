// Stand-in for the AdMob SDK, which no registry here serves: an ad service is not rebuilt.
// Every loadAd answers at once with an ad, through the listener's onReceiveAd.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mListener;

	/**
	 * Size and ad unit id are ignored here, unlike AdMob.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			mListener.onReceiveAd(this);
		}
	}

	public void stopLoading() {
	}
}
