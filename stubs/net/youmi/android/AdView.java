// Stand-in for the rest of the Youmi ad SDK, which no registry here serves: an ad service is not rebuilt.
// Once attached to a window the view asks AdManager for its ad, which tells it back through
// OnAdLoad or ConnectFaild.
package net.youmi.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private static final int AD_WIDTH = 320;
	private static final int AD_HEIGHT = 48;

	private AdListener mListener;
	private AdData mAdData;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdManager.requestAd(getContext(), this);
	}

	int getAdW() {
		return AD_WIDTH;
	}

	int getAdH() {
		return AD_HEIGHT;
	}

	void setAdData(AdData ad) {
		mAdData = ad;
	}

	void OnAdLoad() {
		if (mListener != null) {
			mListener.onReceiveAd();
		}
	}

	void ConnectFaild() {
		if (mListener != null) {
			mListener.onConnectFailed();
		}
	}
}
