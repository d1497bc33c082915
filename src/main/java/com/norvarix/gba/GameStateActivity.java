package com.norvarix.gba;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Names the save-state files of a ROM's eight slots and reads their screenshots. Each file lies
 * beside the ROM: the ROM path less its extension, then ".st" and the slot number; the
 * screenshot adds ".png" to that.
 */
public class GameStateActivity {
	private static final String SLOT_FILE_EXT = ".st";
	private static final String SCREENSHOT_FILE_EXT = ".png";

	/**
	 * Only the last dot is cut: "/r/game.gba" with slot 3 gives "/r/game.st3"; a path with no dot
	 * keeps all of it.
	 */
	public static String getSlotRecordFileName(String romPath, int slot) {
		int position = romPath.lastIndexOf('.');
		if (position >= 0) {
			romPath = romPath.substring(0, position);
		}
		return romPath + SLOT_FILE_EXT + slot;
	}

	/**
	 * For that example the screenshot is "/r/game.st3.png".
	 */
	public static String getSlotScreenShotFileName(String romPath, int slot) {
		return getSlotRecordFileName(romPath, slot) + SCREENSHOT_FILE_EXT;
	}

	/**
	 * Null when the file can't be read or decoded.
	 */
	public static Bitmap getScreenshot(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
