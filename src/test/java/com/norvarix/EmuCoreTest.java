/*
 * Drives the shared emulator core through ROM loading and its cheat list under Robolectric,
 * checking the cheat file read from and written beside the ROM. Each test starts from a ROM file
 * made under /sdcard, with the cheat path claimed so that any file the code writes there is
 * removed afterwards. The core is one instance kept across tests, so setup unloads any ROM and
 * turns cheats off before each test runs.
 */
package com.norvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvarix.gameshark.GameShark;
import com.norvarix.gba.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuCoreTest {
    static final String ROM = "/sdcard/roms/gba/game.gba";
    static final String GSK = "/sdcard/roms/gba/game.gsk";

    final SdcardFiles files = new SdcardFiles();
    EmuCore core;

    @Before
    public void createCore() throws Exception {
        files.make(ROM, "rom data");
        // Only claimed, not made: the cheat file exists only when a test writes it or the code
        // saves one.
        files.claim(GSK);
        core = EmuCore.createInstance(RuntimeEnvironment.getApplication(), AppConfig.EMULATOR_ENGINE, "/sdcard");
        // createInstance hands back the same core every time, so these two calls clear a ROM and a
        // cheat mode left by an earlier test.
        core.unloadROM();
        core.enableGameShark(false);
    }

    @After
    public void removeFiles() {
        files.removeAll();
    }

    /** Each cheat as "code|name|enabled". */
    static List<String> cheats(GameShark gameShark) {
        List<String> list = new ArrayList<>();
        for (GameShark.CheatItem item : gameShark.getAll()) {
            // Joins with "|" so that the cheats compare in order as one string each; a missing
            // name prints as "null".
            list.add(item.mCheatCode + "|" + item.mCheatName + "|" + item.enabled);
        }
        return list;
    }

    @Test
    public void createInstanceKeepsOneCoreAcrossEngines() {
        EmuCore again = EmuCore.createInstance(RuntimeEnvironment.getApplication(),
                AppConfig.EMULATOR_ENGINE_GINGER_OR_LATER, "/sdcard");

        assertSame(core, again);
        assertSame(core, EmuCore.getInstance());
        // No assertion follows; these calls only have to complete, one with a Boolean value and
        // one with an Integer.
        core.setOption("sound", true);
        core.setOption("frame_skip", 2);
    }

    @Test
    public void loadingARomWithCheatsOnReadsItsCheatFile() throws Exception {
        files.make(GSK, "<game_shark>"
                + "<list code=\"01234567 89ABCDEF\" name=\"Life\"/>"
                + "<list code=\"not a code\" name=\"Bad\"/>"
                + "<list disabled=\"true\" code=\"0000FFFF 0001\"/>"
                + "</game_shark>");

        // A path with no file fails to load, and with cheats off there is no cheat list at all.
        assertFalse(core.loadROM("/sdcard/roms/gba/missing.gba"));
        assertNull(core.getGameShark());

        core.enableGameShark(true);
        // Cheats are on before loading, so loading reads game.gsk beside the ROM: the entry with
        // an unusable code is dropped, and the one marked disabled="true" with no name comes back
        // disabled with a null name.
        assertTrue(core.loadROM(ROM));

        List<String> expected = new ArrayList<>();
        expected.add("01234567 89ABCDEF|Life|true");
        expected.add("0000FFFF 0001|null|false");
        assertEquals(expected, cheats(core.getGameShark()));
    }

    @Test
    public void editedCheatsAreSavedAndReadBack() {
        assertTrue(core.loadROM(ROM));
        core.enableGameShark(true);
        GameShark gameShark = core.getGameShark();

        // An empty code is refused, and so is one whose first group is a digit short.
        assertNull(gameShark.addCheat("Empty", ""));
        assertNull(gameShark.addCheat("Refused", "0123456 789ABCDEF"));
        // Lowercase hex is kept as typed, and an empty name is stored as null.
        assertNotNull(gameShark.addCheat("Life", "01234567 89abcdef"));
        assertNotNull(gameShark.addCheat("", "AAAA0000 1234"));
        assertNotNull(gameShark.addCheat("Gone", "BBBB0000 5678"));
        gameShark.enableCheat(1, false);
        gameShark.removeCheat(2);
        gameShark.saveToXml();

        List<String> expected = new ArrayList<>();
        expected.add("01234567 89abcdef|Life|true");
        expected.add("AAAA0000 1234|null|false");
        assertEquals(expected, cheats(gameShark));
        // A fresh GameShark on the same ROM reads the saved file and matches the list held in
        // memory.
        assertEquals(expected, cheats(new GameShark(ROM)));

        gameShark.enableCheat(1, true);
        // enableCheat was not followed by saveToXml, yet the reloaded list shows the cheat
        // enabled, so turning cheats off writes the pending change.
        core.enableGameShark(false);
        assertNull(core.getGameShark());
        expected.set(1, "AAAA0000 1234|null|true");
        GameShark reloaded = new GameShark(ROM);
        assertEquals(expected, cheats(reloaded));

        // Removing index 1 before index 0 keeps each index valid; saving an empty list deletes the
        // file instead of writing an empty one.
        reloaded.removeCheat(1);
        reloaded.removeCheat(0);
        reloaded.saveToXml();
        assertFalse(new File(GSK).exists());
    }
}
