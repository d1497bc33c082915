/*
 * Drives the ROM list screen against real files under /sdcard and the cache file it lists from.
 * Each test writes the cache first, since the screen reads it on creation, then checks the row
 * order, the cache that searches rewrite, the result of picking a row and the long-press menu.
 * Searches run off the main thread behind a wait dialog, so tests poll the main looper until the
 * dialog closes or the list changes. Every file a test makes, the cache included, is removed after
 * it.
 */
package com.norvarix.gba;

import static com.norvarix.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvarix.SdcardFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RomChooserTest {
    static final String ROMS = "/sdcard/roms/gba/";
    static final String OTHER = "/sdcard/other/";
    static final String CACHE = "/sdcard/.ltiger/gba/rom_gba_cache.txt";

    final SdcardFiles files = new SdcardFiles();

    @After
    public void removeFiles() {
        files.removeAll();
    }

    RomChooser start(String... cachedRoms) throws Exception {
        // One path per line with a trailing newline; with no arguments the cache holds a single
        // empty line.
        files.make(CACHE, String.join("\n", cachedRoms) + "\n");
        return Robolectric.buildActivity(RomChooser.class).setup().get();
    }

    static String rowText(ListAdapter adapter, int position, int id) {
        // Builds a fresh row view for the position, so it reflects the adapter's current data.
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> titles(RomChooser chooser) {
        ListAdapter adapter = chooser.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(rowText(adapter, i, R.id.title));
        }
        return titles;
    }

    static void clickMenu(RomChooser chooser, int id) {
        // Checks the item is in the options menu first, so a missing item fails plainly rather
        // than as a refused click.
        assertNotNull(shadowOf(chooser).getOptionsMenu().findItem(id));
        assertTrue(shadowOf(chooser).clickMenuItem(id));
    }

    static byte[] zipOf(String entryName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write("data".getBytes());
        }
        return bytes.toByteArray();
    }

    static List<String> cacheLines() throws Exception {
        return Files.readAllLines(new File(CACHE).toPath());
    }

    /**
     * Save files sit beside the ROM under the slot naming, and the modified time set here is what
     * decides the row order in the tests below.
     */
    File saveSlot(String rom, int slot, long time) throws Exception {
        File f = files.make(GameStateActivity.getSlotRecordFileName(rom, slot), "state");
        f.setLastModified(time);
        return f;
    }

    @Test
    public void listsCachedRomsWithTheSavedOneFirst() throws Exception {
        files.make(ROMS + "alpha.gba", "rom a");
        files.make(ROMS + "beta.gba", "rom b");
        saveSlot(ROMS + "beta.gba", 3, System.currentTimeMillis());

        // gone.gba has no file and is dropped; beta has a save so it comes first, with a summary
        // starting "Last saved:", while alpha's summary stays empty.
        RomChooser chooser = start(ROMS + "alpha.gba", ROMS + "gone.gba", ROMS + "beta.gba");

        ListAdapter adapter = chooser.getListView().getAdapter();
        assertEquals(Arrays.asList("beta", "alpha"), titles(chooser));
        assertTrue(rowText(adapter, 0, R.id.summary).startsWith("Last saved:  "));
        assertEquals("", rowText(adapter, 1, R.id.summary));
    }

    @Test
    public void searchFromTheMenuRewritesTheCacheWithRomsAndZipsHoldingOne() throws Exception {
        files.make(ROMS + "a.gba", "rom");
        // The zip holds game.GBA, so an uppercase extension inside a zip still counts as a ROM.
        files.make(OTHER + "b.zip", zipOf("game.GBA"));
        files.make(OTHER + "c.zip", zipOf("readme.txt"));
        // A zip cut short after its start, which the search must pass over without failing.
        files.make(OTHER + "cut.zip", Arrays.copyOf(zipOf("readme.txt"), 41));
        files.make(OTHER + "d.txt", "text");
        // The cache starts with a path the search will not find, to show the cache is rewritten
        // rather than added to.
        RomChooser chooser = start("/sdcard/old.gba");

        clickMenu(chooser, R.id.menu_search_roms);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog is up right after the click, so the search itself runs in the
        // background.
        assertTrue(wait.isShowing());
        waitFor(() -> !wait.isShowing());

        // Compared as sets because the order in which the folders are walked is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(ROMS + "a.gba", OTHER + "b.zip")),
                new HashSet<>(cacheLines()));
        assertEquals(2, chooser.getListView().getAdapter().getCount());
    }

    @Test
    public void quickSearchLooksOnlyInTheRomFolder() throws Exception {
        files.make(ROMS + "a.gba", "rom");
        files.make(OTHER + "b.gba", "rom");
        RomChooser chooser = start();
        // commit() writes synchronously, so the setting is in place before the search starts.
        PreferenceManager.getDefaultSharedPreferences(chooser).edit()
                .putBoolean("quick_search_sdcard", true).commit();

        chooser.searchRoms();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());

        // With quick search on, b.gba under /sdcard/other is never found.
        assertEquals(Arrays.asList(ROMS + "a.gba"), cacheLines());
    }

    @Test
    public void partialSearchKeepsLiveCachedRomsDropsGoneOnesAndAddsNewOnes() throws Exception {
        files.make(OTHER + "k.gba", "rom");
        files.make(ROMS + "a.gba", "rom");
        RomChooser chooser = start(OTHER + "k.gba", "/sdcard/gone.gba", ROMS + "a.gba");
        // Made after the screen started, so only the search can find it.
        files.make(ROMS + "n.gba", "rom");

        chooser.searchRomsPartial(ROMS);
        waitFor(() -> chooser.getListView().getAdapter().getCount() == 3);

        // k.gba lies outside the searched folder but still exists, so it stays; gone.gba is
        // dropped; cached rows keep their order and the new find comes last.
        assertEquals(Arrays.asList(OTHER + "k.gba", ROMS + "a.gba", ROMS + "n.gba"), cacheLines());
    }

    @Test
    public void pickingARomReturnsItsFileUri() throws Exception {
        files.make(ROMS + "a.gba", "rom");
        RomChooser chooser = start(ROMS + "a.gba");

        // Clicking row 0 sets RESULT_OK with a file URI of the ROM path and finishes the screen.
        shadowOf(chooser.getListView()).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("file://" + ROMS + "a.gba", shadowOf(chooser).getResultIntent().getDataString());
        assertTrue(chooser.isFinishing());
    }

    /** Long-presses a row; the items of the context menu it shows, in order (none: no menu). */
    static List<String> longPress(RomChooser chooser, int position) {
        ListView list = chooser.getListView();
        // Lays out the rows so getChildAt can return them.
        shadowOf(list).populateItems();
        // Counts the dialogs first, so a menu counts as shown only when a new dialog appears.
        int shown = ShadowDialog.getShownDialogs().size();
        list.showContextMenuForChild(list.getChildAt(position));
        List<String> items = new ArrayList<>();
        if (ShadowDialog.getShownDialogs().size() > shown) {
            ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.getItem(i).toString());
            }
        }
        return items;
    }

    static void choose(RomChooser chooser, int position, String item) {
        // Relies on the menu that longPress just opened being the latest dialog.
        int index = longPress(chooser, position).indexOf(item);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    @Test
    public void longPressOffersDeleteForAFileClearForSavesAndCancelWithEither() throws Exception {
        long now = System.currentTimeMillis();
        for (String rom : new String[] {"a", "b", "c", "d"}) {
            files.make(ROMS + rom + ".gba", "rom");
        }
        saveSlot(ROMS + "a.gba", 0, now);
        saveSlot(ROMS + "c.gba", 7, now - 1000);
        RomChooser chooser = start(ROMS + "a.gba", ROMS + "b.gba", ROMS + "c.gba", ROMS + "d.gba");
        // a has the newest save, c an older one and b and d none, so rows go a, c, b, d; rows
        // without saves keep the cache order.
        assertEquals(Arrays.asList("a", "c", "b", "d"), titles(chooser));
        // The files go only after the list is built, so their rows stay while the menus are asked
        // for.
        new File(ROMS + "c.gba").delete();
        new File(ROMS + "d.gba").delete();

        // Delete ROM shows only while the file exists and Clear saves only while a save exists; d
        // has neither, so no menu opens for it.
        assertEquals(Arrays.asList("Delete ROM", "Clear saves", "Cancel"), longPress(chooser, 0));
        assertEquals(Arrays.asList("Clear saves", "Cancel"), longPress(chooser, 1));
        assertEquals(Arrays.asList("Delete ROM", "Cancel"), longPress(chooser, 2));
        assertEquals(Arrays.asList(), longPress(chooser, 3));
    }

    @Test
    public void deleteRemovesTheRomAndItsSavesAndClearRemovesTheSaves() throws Exception {
        long now = System.currentTimeMillis();
        File a = files.make(ROMS + "a.gba", "rom");
        File b = files.make(ROMS + "b.gba", "rom");
        File aSave = saveSlot(ROMS + "a.gba", 2, now);
        File aShot = files.make(GameStateActivity.getSlotScreenShotFileName(ROMS + "a.gba", 2), "png");
        File bSave = saveSlot(ROMS + "b.gba", 5, now - 1000);
        RomChooser chooser = start(ROMS + "a.gba", ROMS + "b.gba");

        // Clearing b's saves keeps the ROM file and empties its summary.
        choose(chooser, 1, "Clear saves");
        assertFalse(bSave.exists());
        assertTrue(b.exists());
        assertEquals("", rowText(chooser.getListView().getAdapter(), 1, R.id.summary));

        // Deleting a removes the ROM, its save and its screenshot, and drops its row.
        choose(chooser, 0, "Delete ROM");
        assertFalse(a.exists() || aSave.exists() || aShot.exists());
        assertEquals(Arrays.asList("b"), titles(chooser));
    }

    @Test
    public void sortByNameTogglesAndRecentPlayPutsTheNewestSaveFirst() throws Exception {
        long now = System.currentTimeMillis();
        String[] cacheOrder = {"c", "a", "b", "e", "d"};
        String[] saveOrder = {"b", "d", "c", "e", "a"};
        List<String> cache = new ArrayList<>();
        for (String rom : cacheOrder) {
            cache.add(files.make(ROMS + rom + ".gba", "rom").getPath());
        }
        for (int i = 0; i < saveOrder.length; i++) {
            // Trace: b gets now-50000, d now-40000, c now-30000, e now-20000 and a now-10000, each
            // in its own slot, so newest first is a, e, c, d, b, unlike the cache order c, a, b,
            // e, d.
            saveSlot(ROMS + saveOrder[i] + ".gba", i, now - 10000 * (saveOrder.length - i));
        }
        RomChooser chooser = start(cache.toArray(new String[0]));
        assertEquals(Arrays.asList("a", "e", "c", "d", "b"), titles(chooser));

        clickMenu(chooser, R.id.menu_sort_by_name);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), titles(chooser));
        // A second click on sort by name reverses it to descending.
        clickMenu(chooser, R.id.menu_sort_by_name);
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), titles(chooser));
        // Sort by recent play brings back the newest-save-first order.
        clickMenu(chooser, R.id.menu_sort_by_recent_play);
        assertEquals(Arrays.asList("a", "e", "c", "d", "b"), titles(chooser));
    }
}
