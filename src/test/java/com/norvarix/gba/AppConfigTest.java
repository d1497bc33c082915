/*
 * Checks the pages the app config points to, chosen by the device locale, and that opening a page
 * sends a view intent.
 */
package com.norvarix.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /** Opens the help page that getHelpUri names from the app's assets and checks that it tells of cheats. */
    static String helpPage(Context ctx) throws Exception {
        String uri = AppConfig.getHelpUri(ctx).toString();
        // Strips the asset URL prefix to get the asset path; a help page that lacks ".gsk" fails
        // here.
        try (InputStream page = ctx.getAssets().open(uri.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains(".gsk"));
        }
        return uri;
    }

    @Test
    public void todayHelpAndTwitterPagesAndOpeningAPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // TODAY is expected in ISO form, year-month-day, as LocalDate prints it.
        assertEquals(LocalDate.now().toString(), AppConfig.TODAY());
        assertEquals("file:///android_asset/faq.html", helpPage(activity));
        assertEquals(AppConfig.MY_TWITTER_PAGE_EN, AppConfig.getTwitterUri(activity).toString());

        // The URI only goes into an ACTION_VIEW intent and nothing is fetched, so the loopback
        // address needs no server.
        AppConfig.showPageInBrowser(activity, Uri.parse("http://127.0.0.1/page.html"));
        // Robolectric records the started intent instead of launching it, so its action and data
        // can be read back.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/page.html", started.getDataString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDevicesGetTheChinesePages() throws Exception {
        // The zh-rCN qualifier switches both the help asset and the other page constant to their
        // Chinese versions.
        assertEquals("file:///android_asset/faq_cn.html", helpPage(RuntimeEnvironment.getApplication()));
        assertEquals(AppConfig.MY_TWITTER_PAGE_CN,
                AppConfig.getTwitterUri(RuntimeEnvironment.getApplication()).toString());
    }
}
