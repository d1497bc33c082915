/*
 * Connects Java code to a native emulation core. createInstance loads the "tigercore" library
 * while no instance exists, and asks the native side to load the named engine whenever that name
 * differs from the last one. It then builds one shared instance, whose constructor initializes the
 * core and starts a thread running nativeRun. Most operations (surface, keys, states, options,
 * cheats) are native methods. The Java side also keeps the loaded ROM file name and ties a
 * GameShark object to it through loadROM, unloadROM and enableGameShark. getInstance returns null
 * until createInstance has run.
 */
package com.norvarix;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.SurfaceHolder;

import com.norvarix.gameshark.GameShark;

import java.io.IOException;
import java.nio.Buffer;

public class EmuCore {
	static private String engineLib;
	static private EmuCore emulator = null;
	static final private String LOG_TAG = "EmuCore";
	static final private boolean DBG = false;
	/**
	 * Single-bit button masks; the diagonal constants are ORs of two of them, e.g. GAMEPAD_UP_LEFT
	 * = 0x40 | 0x20 = 0x60.
	 */
	public static final int GAMEPAD_RIGHT = 0x10;
	public static final int GAMEPAD_LEFT = 0x20;
	public static final int GAMEPAD_DOWN = 0x80;
	public static final int GAMEPAD_UP = 0x40;
	public static final int GAMEPAD_UP_LEFT = GAMEPAD_UP | GAMEPAD_LEFT;
	public static final int GAMEPAD_UP_RIGHT = GAMEPAD_UP | GAMEPAD_RIGHT;
	public static final int GAMEPAD_DOWN_LEFT = GAMEPAD_DOWN | GAMEPAD_LEFT;
	public static final int GAMEPAD_DOWN_RIGHT = GAMEPAD_DOWN | GAMEPAD_RIGHT;
	public static final int GAMEPAD_SELECT = 0x04;
	public static final int GAMEPAD_START = 0x08;
	public static final int GAMEPAD_A = 0x01;
	public static final int GAMEPAD_B = 0x02;
	public static final int GAMEPAD_TL = 0x0200;
	public static final int GAMEPAD_TR = 0x0100;

	/**
	 * The engineLib argument must be non-null because equals is called on it. On the first call
	 * the static name is still null, so the engine always loads then. Later calls reload it only
	 * for a different name.
	 */
	public static EmuCore createInstance(Context context, String engineLib,
			String dataDir) {
		if (emulator == null) {
			System.loadLibrary("tigercore");
		}
		// The native library directory is derived from the package name under the fixed /data/data
		// layout.
		String libDir = "/data/data/" + context.getPackageName() + "/lib";
		if (!engineLib.equals(EmuCore.engineLib)) {
			EmuCore.engineLib = engineLib;
			EmuCore.loadEngine(libDir, engineLib, dataDir);
		}
		// Only the first call constructs the instance; later calls return that same object and
		// ignore their libDir.
		if (emulator == null)
			emulator = new EmuCore(libDir);
		return emulator;
	}

	public static EmuCore getInstance() {
		return emulator;
	}

	/**
	 * The SDK level is parsed from the string Build.VERSION.SDK. The core is initialized before
	 * the run thread starts, so nativeRun never runs uninitialized, and the constructor returns
	 * without waiting for it.
	 */
	private EmuCore(String libDir) {
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		initialize(libDir, sdkVersion);

		thread = new Thread() {
			public void run() {
				nativeRun();
			};
		};
		thread.start();
	}

	private Thread thread;
	private static native boolean loadEngine(String libDir, String engineLib,
			String dataDir);

	private native boolean initialize(String libDir, int sdkVersion);

	private native boolean nativeLoadROM(String fname);

	private native void nativeUnloadROM();

	public native void nativeRemoveCheat(String code);

	public native boolean nativeAddCheat(String code);

	public native void setOption(String key, String value);

	public native void setFrameUpdateListener(FrameUpdateListener listener);

	private native void nativeRun();

	public native void setSurface(SurfaceHolder surface);

	public native void setSurfaceRegion(int x, int y, int w, int h);

	public native void setKeyStates(int states);

	public native void getScreenshot(Buffer outbuf);

	public native int getVideoWidth();

	public native int getVideoHeight();

	public native void power();

	public native void pause();

	public native void resume();

	public native boolean loadState(String filename);

	public native boolean saveState(String filename);

	public native void reset();

	public native boolean getRomInfo(String filename, RomInfo info);

	public native void fireLightGun(int x, int y);

	public native void processTrackball(int x, int y, int action, int flag);

	public interface FrameUpdateListener {
		abstract int onFrameUpdate(int arg1) throws IOException,
				InterruptedException;
	}

	/**
	 * Set and cleared only by enableGameShark, loadROM and unloadROM. It is created from
	 * romFileName, so it needs a loaded ROM.
	 */
	private GameShark mGameShark;
	private boolean mGameSharkEnabled;
	private String romFileName;

	public interface OnFrameDrawnListener {
		void onFrameDrawn(Canvas canvas);
	}

	/*
	 * Creates the GameShark for the loaded ROM when enabled, destroys it when
	 * disabled.
	 */
	public final void enableGameShark(boolean enable) {
		// The flag is stored even with no ROM loaded, so a later loadROM creates the GameShark
		// then.
		mGameSharkEnabled = enable;
		if (romFileName != null) {
			if (mGameSharkEnabled && mGameShark == null) {
				mGameShark = new GameShark(romFileName);
			} else if (!enable && mGameShark != null) {
				mGameShark.destroy();
				mGameShark = null;
			}
		}
	}

	public final GameShark getGameShark() {
		return mGameShark;
	}

	/**
	 * Java state changes only when the native load succeeds. On success the previous GameShark is
	 * destroyed before a new one is built for the new file.
	 */
	public final boolean loadROM(String fileName) {
		if (!nativeLoadROM(fileName))
			return false;
		else {
			romFileName = fileName;
			if (mGameShark != null)
				mGameShark.destroy();
			if (mGameSharkEnabled)
				mGameShark = new GameShark(fileName);
			return true;
		}
	}

	public final void unloadROM() {
		nativeUnloadROM();
		// The GameShark saves its changes and leaves the core, as with enableGameShark(false).
		if (mGameShark != null)
			mGameShark.destroy();
		// Cleared after destroy so getGameShark returns null until another ROM loads with
		// GameShark enabled.
		mGameShark = null;
		romFileName = null;
	}

	/**
	 * Booleans go to the native string setter as "true" or "false"; the int overload sends decimal
	 * text, e.g. 30 becomes "30".
	 */
	public void setOption(String key, boolean value) {
		setOption(key, value ? "true" : "false");
	}

	public void setOption(String key, int value) {
		setOption(key, Integer.toString(value));
	}

	/**
	 * An interrupt ends the sleep early and is swallowed.
	 */
	private static void msleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}
}
