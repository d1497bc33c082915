package com.norvarix.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.norvarix.gba.HelpActivity;

/**
 * Opens an external ROM downloader app for a console type, falling back to an app-store page, ROM
 * Gripper, or a bundled help page.
 */
public class RomDownloader {
	private static boolean DBG = true;
	private static String LOG_TAG = "ROM_DOWNLOAD";
	/**
	 * package name of Emulator ROMs
	 */
	private static final String ROM_DOWNLOAD_PACKAGE = "org.coolcode.emuroms";
	private static final Uri ROM_DOWNLOAD_MARKET_URI = Uri.parse("market://details?id="+ROM_DOWNLOAD_PACKAGE);

	/**
	 * package name and intent action of rom gripper
	 */
	private static final String ROM_GRIPPER_PACKAGE = "com.bingo.rom_gripper";
	private static final String ROM_GRIPPER_ACTION = "com.bingo.rom_gripper.action.ROM_LIST";
	private static final Uri ROM_GRIPPER_URI = Uri.parse("market://details?id="+ROM_GRIPPER_PACKAGE);
	/**
	 * rom types can be handled by rom downloader
	 */
	public static final int ROMS_GBA = 1;
	public static final int ROMS_GBC = 2;
	public static final int ROMS_FC = 3;
	public static final int ROMS_SNES = 4;
	/**
	 * market search for the tiger emulators
	 */
	private static final Uri TIGER_IN_MARKET_URI = Uri.parse("market://search?q=pub:\"Sample Games\"");

	/**
	 * start famous Emulators ROM downloader
	 * if no downloader found, if canInstall flag is true,
	 * will goto android market to install one,
	 * otherwise tries ROM Gripper and then shows the install webpage
	 * @param canInstall can we install a new rom download to accomplish our action
	 * @return false if ctx is null, otherwise true
	 */
	public static boolean start(Context ctx, int romType, boolean canInstall) {
		// A non-null context always yields true below, even when nothing could be opened.
		if (ctx == null) return false;
		String emulatorRomType = toEmulatorRomType(romType);
		// first try to start "EmulatorRoms"
		Uri romDownloadUri = Uri.parse("emuroms://category?type=" + emulatorRomType);
		Intent intent = new Intent(Intent.ACTION_VIEW, romDownloadUri);
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (DBG) Log.d(LOG_TAG, "start rom downloader...");
			ctx.startActivity(intent);
			if (DBG) Log.d(LOG_TAG, "start rom downloader done");
		} catch (ActivityNotFoundException e) {
			// The result of the store attempt replaces canInstall, so a device without a store
			// still falls through to ROM Gripper.
			if (canInstall) {
				canInstall = installEmulatorROMS(ctx);
			}
			if (!canInstall) {
				// ROM Gripper is asked not to open the store itself, so a miss goes straight to
				// the bundled install page.
				if (!startROMGripper(ctx, romType, false)) {
					webInstallEmulatorROMS(ctx);
				}
			}
		}
		return true;
	}

	private static boolean installEmulatorROMS(Context ctx) {
		boolean canIntent = false;
		try {
			if (DBG) Log.d(LOG_TAG, "try to install EmulatorROMS id="+ROM_DOWNLOAD_MARKET_URI+" from android market..");
			Intent market = new Intent(Intent.ACTION_VIEW, ROM_DOWNLOAD_MARKET_URI);
			ctx.startActivity(market);
			canIntent = true;
			if (DBG) Log.d(LOG_TAG, "goto market done.");
		} catch (ActivityNotFoundException e) {
			if (DBG) Log.d(LOG_TAG, "No android market in this phone");
		}
		return canIntent;
	}

	private static void webInstallEmulatorROMS(Context ctx) {
		if (DBG) Log.d(LOG_TAG, "show EmulatorROM install webpage");
		Uri uri = Uri.parse("file:///android_asset/emulatorroms.html");
		Intent intent = new Intent(ctx, HelpActivity.class).setData(uri);
		ctx.startActivity(intent);

	}

	/**
	 * Returns true when ROM Gripper started, or when canInstall is set and its store page opened
	 * instead; false otherwise.
	 */
	public static boolean startROMGripper(Context ctx, int romType, boolean canInstall) {
		if (ctx == null) return false;
		Intent intent = new Intent(ROM_GRIPPER_ACTION);
		/* pass an extra parameter */
		intent.putExtra("romtype", toRomGripperType(romType));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (canInstall) {
				try {
					/* cannot found rom gripper app, goto android market and install it */
					Intent market = new Intent(Intent.ACTION_VIEW, ROM_GRIPPER_URI);
					ctx.startActivity(market);
				} catch (ActivityNotFoundException noMarket) {
					/* no android market on this platform */
					return false;
				}
			} else {
				return false;
			}
		}
		if (DBG) Log.d(LOG_TAG, "start ROMGripper ok");

		return true;
	}

	/**
	 * FC and any unrecognised value both map to "UNKNOWN".
	 */
	private static String toEmulatorRomType(int romType) {
		String emulatorRomType;
		switch (romType) {
		case ROMS_GBA:
			emulatorRomType = "gba";
			break;
		case ROMS_GBC:
			emulatorRomType = "gbc";
			break;
		case ROMS_SNES:
			emulatorRomType = "snes";
			break;
		case ROMS_FC:
		default:
			emulatorRomType = "UNKNOWN";
		}

		return emulatorRomType;
	}

	private static String toRomGripperType(int romType) {
		String romGripperType;
		switch (romType) {
		case ROMS_GBA:
			romGripperType = "GBA";
			break;
		case ROMS_GBC:
			romGripperType = "GBC";
			break;
		case ROMS_SNES:
			romGripperType = "SNES";
			break;
		case ROMS_FC:
		default:
			romGripperType = "UNKNOWN";
		}

		return romGripperType;
	}

	public static boolean showTigerEmulatorsInMarket(Context ctx) {
		boolean canIntent = false;
		try {
			if (DBG) Log.d(LOG_TAG, "try to show Tiger Emulators id="+TIGER_IN_MARKET_URI);
			Intent market = new Intent(Intent.ACTION_VIEW, TIGER_IN_MARKET_URI);
			ctx.startActivity(market);
			canIntent = true;
			if (DBG) Log.d(LOG_TAG, "show Tiger in market done.");
		} catch (ActivityNotFoundException e) {
			if (DBG) Log.d(LOG_TAG, "No android market in this phone");
		}
		return canIntent;
	}

	/**
	 * Rom downloader types
	 */
	public static final int ROM_DOWNLOADER_NONE = 0;
	public static final int ROM_DOWNLOADER_DEFAULT = 1;
	public static final int ROM_DOWNLOADER_GRIPPER = 2;

	/**
	 * get active rom downloader
	 */
	public static int getActiveRomDownloader(Context ctx) {
		int type = ROM_DOWNLOADER_NONE;

		if (isPackageInstalled(ROM_DOWNLOAD_PACKAGE, ctx)) {
			type = ROM_DOWNLOADER_DEFAULT;
		} else if (isPackageInstalled(ROM_GRIPPER_PACKAGE, ctx)) {
			type = ROM_DOWNLOADER_GRIPPER;
		}

		return type;
	}

	private static boolean isPackageInstalled(String pname, Context ctx) {
		if (ctx == null) return false;
		PackageManager pm = ctx.getPackageManager();
		try {
			// Only presence matters; a missing package throws and is read as not installed.
			pm.getPackageInfo(pname, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
