// Stand-in for the rest of the Youmi ad SDK, which no registry here serves: an ad service is not rebuilt.
// These are the parts that AdManager calls; with no ad server, AdFetcher answers every request
// with one plain ad, and the rest answer plain empty values.
package net.youmi.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

class AdConfig {
	private static int sInterval;

	static void setAppId(String appId) {
	}

	static void setAppSec(String appSec) {
	}

	static void setAppVersion(String appVersion) {
	}

	static void setInterval(int seconds) {
		sInterval = seconds;
	}

	static long getRetryDelay() {
		return sInterval * 1000L;
	}

	static long getIntervalMin() {
		return sInterval * 1000L;
	}

	static long getIntervalMax() {
		return sInterval * 2000L;
	}
}

class AdLog {
	private static final String LOG_TAG = "YoumiAd";

	static void logDebug(String msg) {
		Log.d(LOG_TAG, String.valueOf(msg));
	}

	static void logInfo(String msg) {
		Log.i(LOG_TAG, String.valueOf(msg));
	}

	static void logWarning(String msg) {
		Log.w(LOG_TAG, String.valueOf(msg));
	}

	static void logFailure(String msg) {
		Log.w(LOG_TAG, String.valueOf(msg));
	}

	static void logError(String msg, int code) {
		Log.e(LOG_TAG, code + ": " + msg);
	}
}

class AdUtils {
	private static boolean sDebug;

	static void setDebug(boolean debug) {
		sDebug = debug;
	}

	static boolean isTestMode(Context ctx) {
		return sDebug;
	}
}

class NetworkUtils {
	static boolean isReady() {
		return false;
	}
}

class StartupLogger {
	void send(Context ctx) {
	}
}

enum AdOpenMode {
	OpenWithImage, OpenWithBrower, OpenWithPopupBox
}

class AdData {
	int adId;
	String imageUrl;
	String clickUrl;
	AdOpenMode extra;
	boolean ready;
	boolean opened;
	PopupAd popupAd;

	int getAdType() {
		return 0;
	}

	String getAdUrl() {
		return imageUrl;
	}

	AdOpenMode getOpenMode() {
		return extra;
	}
}

class PopupAd {
	void handle(Context ctx, String message, int code) {
	}

	Bitmap getBitmap() {
		return null;
	}

	String getImageUrl() {
		return null;
	}
}

class PopupResult {
	PopupAd getAd() {
		return null;
	}
}

class AdResponse {
	private final AdData mAd;

	AdResponse(AdData ad) {
		mAd = ad;
	}

	boolean isDelayed() {
		return false;
	}

	AdData getAd() {
		return mAd;
	}
}

class AdFetcher {
	static AdResponse fetchAd(Context ctx, int width, int height) {
		return new AdResponse(new AdData());
	}

	static PopupResult fetchPopup(Context ctx, int adId, String imageUrl, AdOpenMode extra,
			LoadingDialog dialog) {
		return new PopupResult();
	}

	static boolean prefetch(Context ctx, int adType, String adUrl) {
		return false;
	}
}

class ReportTask implements Runnable {
	AdData adData;
	AdView adView;

	void report(AdView view, AdData ad) {
	}

	public void run() {
		report(adView, adData);
	}
}

class PreloadRunnable implements Runnable {
	PreloadRunnable(Context ctx, int adType, String adUrl) {
	}

	public void run() {
	}
}

class OpenAdRunnable implements Runnable {
	OpenAdRunnable(Context ctx, int adId, String imageUrl, AdOpenMode extra) {
	}

	public void run() {
	}
}

class ClickRunnable implements Runnable {
	ClickRunnable(Context ctx, AdData ad, Handler handler, Bitmap bitmap, LoadingDialog dialog) {
	}

	public void run() {
	}
}

class ConfirmDialog {
	void show(Context ctx, AdData ad, String message, String ok, String cancel, Handler handler) {
	}
}

class LoadingDialog {
	void show(Context ctx, Handler handler, String message, String cancel) {
	}

	boolean isCancelled() {
		return false;
	}

	void dismiss() {
	}
}

class BitmapLoader {
	static Bitmap load(Context ctx, String url, LoadingDialog dialog) {
		return null;
	}
}
