// Stand-in for the Millennial Media SDK, which no registry here serves: an ad service is not rebuilt.
// Every callForAd answers at once with an ad, through the listener's MMAdReturned.
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {
	private MMAdListener mListener;

	/**
	 * Every argument but activity is ignored here, unlike Millennial Media.
	 */
	public MMAdView(Activity activity, String apid, String adType, int refreshInterval,
			Hashtable<String, String> metaValues) {
		super(activity);
	}

	public void setListener(MMAdListener listener) {
		mListener = listener;
	}

	public void callForAd() {
		if (mListener != null) {
			mListener.MMAdReturned(this);
		}
	}

	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);
	}
}
