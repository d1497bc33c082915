/*
 * Runs the download screen, the app installer and the ROM-source launcher against a local HTTP
 * server and Robolectric's shadow package manager. Each test starts the JDK's built-in server on a
 * loopback port the system picks, serving a plain ROM file and a zip; tests that need more
 * register extra paths first. Downloads happen on a background thread, so tests poll the main
 * looper until the screen finishes or an intent or dialog appears. Intents resolve freely unless a
 * test turns on checkActivities, after which only activities added to the shadow package manager
 * can be started.
 */
package com.norvarix.utils;

import static com.norvarix.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvarix.SdcardFiles;
import com.norvarix.gba.HelpActivity;
import com.norvarix.gba.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    static final String SAVE_TO = "/sdcard/roms/gba/dl";
    static final byte[] ROM = "a small rom".getBytes();

    final SdcardFiles files = new SdcardFiles();
    HttpServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Claimed so the folder a download makes, and anything written into it, is removed
        // afterwards.
        files.claim(SAVE_TO);
        // Claimed so that the path named by the zip's "../x" entry is removed after each test
        // whatever happens.
        files.claim("/sdcard/roms/gba/x");
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/roms/game.gba", ROM);
        // A folder entry, a nested file, and an entry whose name leads one level above SAVE_TO.
        serve("/pack.zip", zipOf("sub/", "sub/inner/game.gba", "../x"));
        server.start();
    }

    /** A zip of the named entries, each file holding ROM. */
    static byte[] zipOf(String... names) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries, named with a trailing "/", get no data.
                if (!name.endsWith("/")) {
                    out.write(ROM);
                }
            }
        }
        // Read only after the stream closes, which writes the zip's central directory.
        return zip.toByteArray();
    }

    @After
    public void stopServer() {
        server.stop(0);
        files.removeAll();
    }

    void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // A context matches every path that starts with it, so anything longer than the exact
            // path gets 404.
            if (!exchange.getRequestURI().getPath().equals(path)) {
                // A length of -1 sends no body; the fixed length on 200 lets the client read to
                // the end.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the download screen, presses Yes and answers its DOWNLOAD_OK. */
    boolean download(String path, boolean unzip) throws Exception {
        Intent intent = new Intent(app, DownloaderActivity.class)
                .putExtra("URL", url(path)).putExtra("SAVE_TO", SAVE_TO).putExtra("UNZIP", unzip);
        DownloaderActivity screen = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_yes).performClick();
        // The screen is expected to finish with RESULT_OK even when the download fails; success
        // shows only in the DOWNLOAD_OK extra.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Defaults to false, so a missing extra counts as not downloaded.
        return shadowOf(screen).getResultIntent().getBooleanExtra(DownloaderActivity.DOWNLOAD_OK, false);
    }

    @Test
    public void yesSavesTheServedFileUnderItsOwnName() throws Exception {
        assertTrue(download("/roms/game.gba", false));
        // The saved file takes the last part of the URL path as its name.
        assertArrayEquals(ROM, Files.readAllBytes(new File(SAVE_TO, "game.gba").toPath()));
    }

    @Test
    public void yesUnzipsIntoSaveToAndWritesNothingOutsideIt() throws Exception {
        assertTrue(download("/pack.zip", true));
        // The nested folders are made under SAVE_TO, and nothing is written at the path above it.
        assertArrayEquals(ROM, Files.readAllBytes(new File(SAVE_TO, "sub/inner/game.gba").toPath()));
        assertFalse(new File("/sdcard/roms/gba/x").exists());
    }

    @Test
    public void aDamagedZipAnswersNotDownloaded() throws Exception {
        byte[] damaged = zipOf("game.gba");
        // Flipping bits in the compressed data makes extraction fail, so the screen is expected to
        // answer false.
        damaged[30 + "game.gba".length() + 2] ^= 0x55; // a byte of the entry's deflated data
        serve("/bad.zip", damaged);
        assertFalse(download("/bad.zip", true));
    }

    @Test
    public void aMissingFileAnswersNotDownloaded() throws Exception {
        // A path with no context gets the server's own 404.
        assertFalse(download("/roms/none.gba", false));
    }

    @Test
    public void noAnswersNotDownloaded() {
        // No URL is given; pressing No finishes at once without any download.
        DownloaderActivity screen = Robolectric.buildActivity(DownloaderActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.btn_no).performClick();
        assertTrue(screen.isFinishing());
        // Read with a default of true, so passing needs the extra explicitly set to false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra(DownloaderActivity.DOWNLOAD_OK, true));
    }

    void installActivity(String pkg, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Adds a component and the filter it answers, so checked intents of that form resolve.
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    @Test
    public void installAppOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Activity checks are off here, so the store page intent is started and installApp reports
        // true.
        assertTrue(new AppInst(activity).installApp("org.example.app", url("/app.apk")));

        assertEquals("market://details?id=org.example.app",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void installAppWithoutAStoreDownloadsAndOpensTheInstaller() throws Exception {
        serve("/app.apk", ROM);
        IntentFilter installer = viewFilter("file");
        installer.addDataType("application/vnd.android.package-archive");
        // Only an installer for file URIs of the package-archive type is present.
        installActivity("com.android.packageinstaller", installer);
        // With checks on, the store intent finds no activity, so installApp falls back to
        // downloading the app itself.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(new AppInst(activity).installApp("org.example.app", url("/app.apk")));
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent, since getNextStartedActivity removes each one
        // it returns.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        File apk = new File(started[0].getData().getPath());
        // The file lies in the app cache dir, outside SdcardFiles, so it is removed when the JVM
        // exits.
        apk.deleteOnExit();
        assertEquals(activity.getCacheDir(), apk.getParentFile());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        // Expects a name starting "tiger" and ending ".apk", holding the served bytes.
        assertTrue(apk.getName().startsWith("tiger") && apk.getName().endsWith(".apk"));
        assertArrayEquals(ROM, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aPostDownloadSendsTheGivenFormParameters() throws Exception {
        String[] form = new String[1];
        server.createContext("/form", exchange -> {
            // Keeps the request body for the assertion; the reply carries no body.
            form[0] = new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        HttpDownload download = new HttpDownload();
        download.setParams("id", "org.example.app");
        // The third argument true is the form-sending case; the response is saved to a file in the
        // cache dir.
        download.start(url("/form"), new File(app.getCacheDir(), "form").getPath(), true);
        // Waits for the download to end so form[0] is set before it is checked.
        download.join();

        // The body is the given pair form-encoded as name=value.
        assertEquals("id=org.example.app", form[0]);
    }

    @Test
    public void aFailedAppDownloadShowsTheFailureMessage() throws Exception {
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Nothing serves /none.apk, so after the store intent fails to resolve the download fails
        // too.
        new AppInst(activity).installApp("org.example.app", url("/none.apk"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The failure shows as an alert dialog, and no installer is started.
        assertEquals("Download failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void romDownloaderFallsBackFromTheAppToTheStoreThenRomGripperOrThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checks off, the first choice, the ROM app's own URI, is started.
        RomDownloader.start(activity, RomDownloader.ROMS_GBA, true);
        assertEquals("emuroms://category?type=gba", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app).checkActivities(true);
        // Only the store resolves now, so the same call opens the ROM app's store page.
        installActivity("com.android.vending", viewFilter("market"));
        RomDownloader.start(activity, RomDownloader.ROMS_GBA, true);
        assertEquals("market://details?id=org.coolcode.emuroms",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Passing false skips the app and the store and, with no gripper activity present, opens
        // the bundled page in HelpActivity.
        RomDownloader.start(activity, RomDownloader.ROMS_GBA, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        // HelpActivity sets a bare WebView as its content, so it is the content frame's only
        // child.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/emulatorroms.html", shadowOf(page).getLastLoadedUrl());

        IntentFilter gripper = new IntentFilter("com.bingo.rom_gripper.action.ROM_LIST");
        gripper.addCategory(Intent.CATEGORY_DEFAULT);
        // Once an activity answers the ROM_LIST action, the false case opens it with romtype
        // "GBA".
        installActivity("com.bingo.rom_gripper", gripper);
        RomDownloader.start(activity, RomDownloader.ROMS_GBA, false);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bingo.rom_gripper.action.ROM_LIST", started.getAction());
        assertEquals("GBA", started.getStringExtra("romtype"));
    }

    @Test
    public void theStoreShowsTheAuthorsApps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens a store search by publisher and reports true.
        assertTrue(RomDownloader.showTigerEmulatorsInMarket(activity));
        assertEquals("market://search?q=pub:\"Sample Games\"", shadowOf(app).getNextStartedActivity().getDataString());

        try (InputStream page = app.getAssets().open("emulatorroms.html")) {
            // The bundled page also links to the ROM app's store page.
            assertTrue(new String(page.readAllBytes()).contains("market://details?id=org.coolcode.emuroms"));
        }
    }

    void installPackage(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Makes the package count as installed without adding any activity.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void activeRomDownloaderTellsWhichAppIsInstalled() {
        assertEquals(RomDownloader.ROM_DOWNLOADER_NONE, RomDownloader.getActiveRomDownloader(app));
        installPackage("com.bingo.rom_gripper");
        assertEquals(RomDownloader.ROM_DOWNLOADER_GRIPPER, RomDownloader.getActiveRomDownloader(app));
        installPackage("org.coolcode.emuroms");
        // With both packages installed, the default one wins over the gripper.
        assertEquals(RomDownloader.ROM_DOWNLOADER_DEFAULT, RomDownloader.getActiveRomDownloader(app));
    }
}
