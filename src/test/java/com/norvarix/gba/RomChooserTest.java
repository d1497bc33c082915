package com.norvarix.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvarix.SdcardFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomChooserTest {
    static final String ROMS = "/sdcard/roms/gba/";
    static final String CACHE = "/sdcard/.ltiger/gba/rom_gba_cache.txt";

    final SdcardFiles files = new SdcardFiles();

    @After
    public void removeFiles() {
        files.removeAll();
    }

    static String rowText(ListAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsCachedRomsWithTheSavedOneFirst() throws Exception {
        files.make(ROMS + "alpha.gba", "rom a");
        files.make(ROMS + "beta.gba", "rom b");
        files.make(GameStateActivity.getSlotRecordFileName(ROMS + "beta.gba", 3), "state");
        files.make(CACHE, ROMS + "alpha.gba\n" + ROMS + "gone.gba\n" + ROMS + "beta.gba\n");

        RomChooser chooser = Robolectric.buildActivity(RomChooser.class).setup().get();

        ListAdapter adapter = chooser.getListView().getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("beta", rowText(adapter, 0, R.id.title));
        assertTrue(rowText(adapter, 0, R.id.summary).startsWith("Last saved:  "));
        assertEquals("alpha", rowText(adapter, 1, R.id.title));
        assertEquals("", rowText(adapter, 1, R.id.summary));
    }
}
