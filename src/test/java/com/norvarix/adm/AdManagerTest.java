/*
 * Checks how the ad manager picks which registered ad fills a container: by locale, enabled state,
 * priority, and whether an ad has loaded and not expired. Each test builds a plain Activity whose
 * content is the container, and start() records the name of every ad that reports ready, in the
 * order they report.
 */
package com.norvarix.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.norvarix.gba.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    Activity activity;
    LinearLayout container;
    AdManager manager;
    final List<String> ready = new ArrayList<>();

    @Before
    public void handInALayout() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LinearLayout(activity);
        activity.setContentView(container);
        manager = new AdManager(activity, container);
    }

    void start() {
        // The callback appends each ready ad's name, so ready holds the order in which ads
        // reported.
        manager.startAdNetwork(ad -> ready.add(ad.getName()));
    }

    /** The single view the container shows. */
    View shown() {
        // Fails unless exactly one view is in the container, so a test also proves no second ad
        // was added beside the first.
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    @Test
    public void outsideChinaTheAdMobAdIsShown() {
        // Outside the zh-rCN locale the default setup shows the com.google.ads AdView, and an ad
        // added for LOCAL_CHINESE comes back disabled.
        manager.setupDefault(AppConfig.GOOGLE_ADMOB_AD_ID, AppConfig.YOUMI_AD_ID, AppConfig.MM_AD_ID, 0);
        start();

        assertTrue(shown() instanceof com.google.ads.AdView);
        assertEquals("MyGoogleAd", ready.get(0));
        assertFalse(manager.addYoumi("ignored", AdInf.LOCAL_CHINESE, AdInf.PRIORITY_LOW).isEnabled());
    }

    @Test
    public void aLowerPriorityNumberWinsAndMillennialMediaReachesTheManager() {
        AdInf google = manager.addGoogleAdmobAd(AppConfig.GOOGLE_ADMOB_AD_ID, AdInf.LOCAL_ANY, AdInf.PRIORITY_NORMAL);
        AdInf mm = manager.addMM(AppConfig.MM_AD_ID, AdInf.LOCAL_ANY, AdInf.PRIORITY_TOP);
        // Both ads load and report, but the one at PRIORITY_TOP takes the container over the one
        // at PRIORITY_NORMAL.
        start();

        assertTrue(google.hasAd());
        assertSame(mm.getAdView(), shown());
        assertEquals(List.of("MyGoogleAd", "MyAdMM"), ready);
    }

    @Test
    public void disabledAndExpiredAdsArePassedOver() throws Exception {
        AdInf google = manager.addGoogleAdmobAd(AppConfig.GOOGLE_ADMOB_AD_ID, AdInf.LOCAL_ANY, AdInf.PRIORITY_TOP);
        AdInf mm = manager.addMM(AppConfig.MM_AD_ID, AdInf.LOCAL_ANY, AdInf.PRIORITY_NORMAL);
        google.disable();
        // The disabled ad is skipped at start, so only mm reports first; refreshing the disabled
        // one afterwards gives it an ad while mm keeps the container.
        start();
        google.requestRefreshAd();
        assertTrue(google.hasAd());
        assertSame(mm.getAdView(), shown());

        // Enabling the higher-priority ad while it has an ad ready swaps the shown view at once.
        google.enable();
        assertSame(google.getAdView(), shown());

        // The ad loaded at least 20 ms ago, so an expiry time of 0 makes it count as expired, and
        // the next refresh of mm puts mm back in the container.
        Thread.sleep(20);
        google.setAdExpiredTime(0);
        mm.requestRefreshAd();
        assertSame(mm.getAdView(), shown());
        assertEquals(List.of("MyAdMM", "MyGoogleAd", "MyAdMM"), ready);
    }

    @Test
    public void hideAndShowTheContainer() {
        manager.hideAd();
        assertEquals(View.GONE, container.getVisibility());
        manager.showAd();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaYoumiLoadsAnAdOnceItsPermissionsAreGranted() {
        // In zh-rCN the ad is enabled, but without its permissions granted it loads nothing.
        AdInf denied = manager.addYoumi("ignored", AdInf.LOCAL_CHINESE, AdInf.PRIORITY_LOW);
        assertTrue(denied.isEnabled());
        assertFalse(denied.hasAd());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // After the three permissions are granted, a new ad loads and is shown even though start()
        // was never called.
        AdInf youmi = manager.addYoumi("ignored", AdInf.LOCAL_CHINESE, AdInf.PRIORITY_LOW);

        assertTrue(youmi.hasAd());
        assertSame(youmi.getAdView(), shown());
    }
}
