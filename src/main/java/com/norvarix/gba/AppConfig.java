/*
 * Gathers build-time switches, ad timings, identifiers and app constants, plus small helpers that
 * pick a page for the device locale and open it. isLocalChinese feeds both URI choosers,
 * getHelpUri also asks cheatMM, which combines two of the constant flags, and showPageInBrowser
 * hands the chosen URI to a viewing activity.
 */
package com.norvarix.gba;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConfig {
    public final static boolean MillennialMedia_ENABLED = true;
	public final static boolean ADMOB_ENABLED = true;
	public final static boolean YOUMI_ENABLED = true;
	public final static boolean HOUSE_AD_ENABLED = true;
	public final static int AD_REFRESH_INTERVAL = 30;
	public final static int AD_SHOW_INTERVAL = 3;
	public final static int AD_SHOW_TIMEOUT = 8;
	
    public final static boolean RELEASE = true;
    public final static boolean MM_RELEASE = false;
    public final static boolean NATIVE_ENGINE_ACCEPT_ROM = true;
    public final static boolean GAME_SHARK_ENABLED = true;
    public final static boolean EMULATOR_ROM_APP_READY_IN_MARKET = false;
    public static final String URL_DONATION = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=author@mail.example&no_shipping=0&item_name=TigerGBA&no_note=0&tax=0&currency_code=USD&bn=PP-DonationsBF&charset=UTF-8";
    public static final String EMULATOR_ENGINE = "tigergba2";
    public static final String EMULATOR_ENGINE_GINGER_OR_LATER = "tigergba";

    public static final String GAME_SHARK_URL = "http://www.gamegenie.com/cheats/gba/index.html";
    public final static String[] ROM_FILTERS = {".gba", ".zip"};
    private final static String LOG_TAG = "AppConfig";
    /**
     * Formats the current time with the yyyy-MM-dd pattern in the device's default time zone.
     */
    public final static String TODAY() {
    	Date dateNow = new Date();
    	return DATE_FORMAT().format(dateNow);
    }
    
    public final static SimpleDateFormat DATE_FORMAT() {
    	// A new formatter per call means no SimpleDateFormat instance is shared, since that class
    	// is not thread-safe.
    	return new SimpleDateFormat("yyyy-MM-dd");
    }
    //App ID
    public final static String GOOGLE_ADMOB_AD_ID = "YOUR_ADMOB_AD_ID";
    public final static String YOUMI_AD_ID = "YOUR_YOUMI_AD_ID";
    public final static String YOUMI_AD_CODE = "YOUR_YOUMI_AD_SECRET";   
    public final static String FLURRY_ID = "YOUR_FLURRY_ID";
    public final static String MM_AD_ID = "YOUR_MM_AD_ID";

    public final static String APP_NAME = "TigerGBA";
    public final static String VERSION = "2.6.5";
    public final static String RELEASE_DATE = "2011-06-24";
    public final static String AUTHOR = "Sample Author";
    public final static String EMAIL = "author@mail.example";
    public final static String MY_TWITTER_PAGE_EN = "http://www.twitter.com/sample_author";
    public final static String MY_TWITTER_PAGE_CN = "http://t.sina.com.cn/1000000000";
    
    private final static String HELP_URI = "file:///android_asset/faq.html";
    private final static String HELP_URI_CN = "file:///android_asset/faq_cn.html";
    private final static String HELP_URI_MM = "file:///android_asset/faq_mm.html";
    private final static String HELP_URI_CN_MM = "file:///android_asset/faq_cn_mm.html";
    
    /**
     * A null context is treated as not Chinese. The locale must be Chinese itself or have country
     * "CN", so a locale with no country counts only when its language is Chinese.
     */
    public final static boolean isLocalChinese(Context ctx) {
    	if (ctx == null) return false;
    	
    	Locale locale = ctx.getResources().getConfiguration().locale;
    	String contry = locale.getCountry();
    	// Examples: zh_TW fails both tests, since Locale.CHINESE has no country and TW is not CN;
    	// en_CN passes on country alone; plain zh passes on equality.
    	if (locale.equals(Locale.CHINESE) || contry.equals(Locale.CHINA.getCountry())) {
    		return true;
    	}    	
    	return false;
    }
    
    public static Uri getHelpUri(Context ctx) {
    	// Two independent tests pick one of four bundled pages; with the current constants cheatMM
    	// is false, so only faq_cn.html or faq.html is returned.
    	if (isLocalChinese(ctx)) {
    		if (cheatMM()) {
    			return Uri.parse(HELP_URI_CN_MM);
    		}
    		return Uri.parse(HELP_URI_CN);
    	}
    	
    	if (cheatMM()) {
    		return Uri.parse(HELP_URI_MM);
    	}
    	return Uri.parse(HELP_URI);
    }
    
    public static Uri getTwitterUri(Context ctx) {
    	// Same locale test as getHelpUri, choosing between two profile pages.
    	if(isLocalChinese(ctx)) {
    		return Uri.parse(MY_TWITTER_PAGE_CN);
    	}
    	
    	return Uri.parse(MY_TWITTER_PAGE_EN);
    }
    
    public static void showPageInBrowser(Context ctx, Uri webPage) {
    	// No handler check is made: if nothing can show the URI, startActivity throws
    	// ActivityNotFoundException.
    	Intent helpIntent = new Intent(Intent.ACTION_VIEW, webPage);
    	ctx.startActivity(helpIntent);
    }
    
    public static boolean cheatMM() {
    	// Both operands are compile-time constants, and MM_RELEASE is false, so this is false
    	// whatever the ad flag.
    	return AppConfig.MM_RELEASE && !AppConfig.ADMOB_ENABLED;
    }
}
