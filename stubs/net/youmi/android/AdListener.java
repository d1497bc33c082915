// Stand-in for the rest of the Youmi ad SDK, which no registry here serves: an ad service is not rebuilt.
package net.youmi.android;

public interface AdListener {
	void onConnectFailed();

	void onReceiveAd();
}
