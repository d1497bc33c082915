/*
 * Holds the device awake for a caller: the constructor creates a partial CPU wake lock and a
 * reference-counted Wi-Fi lock, and disableSleep and enableSleep acquire and release the two
 * together.
 */
package com.norvarix.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLock {

	static final String LOG_TAG = "WakeLock";
	private static final boolean DBG = false;

	PowerManager.WakeLock lock;
	WifiManager.WifiLock wifilock;

	boolean mSleepDisabled = false;

	public WakeLock(Context ctx) {
    	PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        wifilock = wm.createWifiLock(LOG_TAG);
        wifilock.setReferenceCounted(true);
	}

    // XXX keep a counter to disable/enable lock, remove the lock only if the
    // counter is zero
    public synchronized void disableSleep() {
    	if (lock == null || mSleepDisabled)
    		return;

    	// The synchronized mSleepDisabled flag turns repeated calls to either method into no-ops,
    	// so each lock is acquired at most once and released only after an acquire.
    	mSleepDisabled = true;
		lock.acquire();
        wifilock.acquire();
    }

    public synchronized void enableSleep() {
    	if (lock == null || !mSleepDisabled)
    		return;

    	mSleepDisabled = false;
		lock.release();
        wifilock.release();
    }
}
