package com.norvarix.gba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void todayHelpAndTwitterPagesAndOpeningAPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(LocalDate.now().toString(), AppConfig.TODAY());
        assertEquals("file:///android_asset/faq.html", AppConfig.getHelpUri(activity).toString());
        assertEquals(AppConfig.MY_TWITTER_PAGE_EN, AppConfig.getTwitterUri(activity).toString());

        AppConfig.showPageInBrowser(activity, Uri.parse("http://127.0.0.1/page.html"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/page.html", started.getDataString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDevicesGetTheChinesePages() {
        assertEquals("file:///android_asset/faq_cn.html",
                AppConfig.getHelpUri(RuntimeEnvironment.getApplication()).toString());
        assertEquals(AppConfig.MY_TWITTER_PAGE_CN,
                AppConfig.getTwitterUri(RuntimeEnvironment.getApplication()).toString());
    }
}
