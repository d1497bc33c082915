/*
 * Installs another app either by opening its market page or by downloading an APK into a temporary
 * file in the cache directory and handing it to the package installer. installApp tries the market
 * first and falls back to the web URL, while installAppFromUrl downloads directly.
 * MyHttpDownloader reports back through onOk and onFail. onOk installs the file once a download
 * has been requested, and onFail posts to mHandler, which shows a failure dialog. mFailNoticed
 * limits that dialog to one per install call, and each public entry point resets it.
 */
package com.norvarix.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvarix.gba.R;

import java.io.File;
import java.io.IOException;

public class AppInst implements MyHttpDownloader.MyDownloaderListener {

    private static String LOG_TAG = "AppInst";
    private Context mCtx;
    private MyHttpDownloader mDownloader;
    /**
     * Set by the first onFail so repeated failure callbacks do not queue more dialogs; cleared by
     * each install method.
     */
    private boolean mFailNoticed;

    /**
     * Once a download has been requested, onOk passes the finished file to installApkFile.
     */
    private boolean mInstallAfterDownload;

    private static boolean DBG = true;
    
    public AppInst(Context ctx) {
        mCtx = ctx;
        mInstallAfterDownload = false;
        // Registers this object as the listener, so download results arrive in onOk, onFail and
        // onQuit.
        mDownloader = new MyHttpDownloader(mCtx, this);
    }
    /**
     * True means the market page was opened or a download was started, not that anything got
     * installed. False comes only when no temporary file could be created, because downloadFile
     * always reports success and download errors arrive later through onFail.
     */
    public boolean installApp(String pkgname, String webUrlIfNoMarket) {
        boolean ret = true;
        mFailNoticed = false;
        // A false result means no activity could handle the market URI, so the method falls back
        // to downloading from the web URL.
        if (!installMarketApk(pkgname)) {
            String tmpFile = getTempFile();
            if (tmpFile == null) {
                ret = false;
                if (DBG) Log.e(LOG_TAG, "can not create temp file fail");
            } else {
                mInstallAfterDownload = true;
                if (!downloadFile(webUrlIfNoMarket, tmpFile)) {
                    if (DBG) Log.e(LOG_TAG, "start downoader failed " + webUrlIfNoMarket);
                    ret = false;
                }
            }
        }
        return ret;
    }
    
    public boolean installMarketApk(String pkgname) {
        mFailNoticed = false;
        boolean ret;
        try {
            if (DBG) Log.d(LOG_TAG, "try to install " + pkgname + " from android market..");
            Intent intent = new Intent("android.intent.action.VIEW",
               getPackageMarketUri(pkgname));
            mCtx.startActivity(intent);
            if (DBG) Log.d(LOG_TAG, "goto market done.");
            ret = true;
        } catch (ActivityNotFoundException anf) {
            if (DBG) Log.d(LOG_TAG, "No android market in this phone");
            ret = false;
        }
        return ret;
    }

    /**
     * Same download path as the fallback in installApp, without trying the market first.
     */
    public boolean installAppFromUrl(String pkgname, String url) {
        mFailNoticed = false;
        boolean ret;
        String tmpFile = getTempFile();
        if (tmpFile == null) {
            ret = false;
            if (DBG) Log.e(LOG_TAG, "can not create temp file fail");
        } else {
            mInstallAfterDownload = true;
            if (!downloadFile(url, tmpFile)) {
                if (DBG) Log.e(LOG_TAG, "start downoader failed " + url);
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * A Handler built with the no-argument constructor binds to the Looper of the constructing
     * thread, so failure dialogs are shown on that thread even when onFail is called elsewhere.
     * AppInst must therefore be constructed on a thread that has a Looper.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 is the download failure posted by onFail.
            case 0:
                showMessage(mCtx.getString(R.string.msg_download_fail), mCtx.getString(android.R.string.ok));
                break;
            }
        }
    };

    // ///////////////////////////////////////////////////////////////
    // callback functions for Downloader
    public void onOk(String filepathname) {
        if(DBG) Log.d(LOG_TAG, "download onOk " + filepathname);
        if (mInstallAfterDownload) {
            installApkFile(filepathname);
        }
    }

    public void onQuit() {
    }

    /**
     * The code argument is ignored. Only the first failure after an install call posts a dialog.
     */
    public void onFail(int code) {
        if (DBG) Log.e(LOG_TAG, "download failed");
        if (mHandler != null && !mFailNoticed) {
            mFailNoticed = true;
            mHandler.sendEmptyMessage(0);
        }
    }
    
    public void installApkFile(String filepathname) {
        mFailNoticed = false;
        if (mCtx == null) {
            return;
        } else if (DBG) {
            Log.d(LOG_TAG, "main onDownloadOk " + filepathname);
        }
        if (filepathname.startsWith("file://")) {
            filepathname = filepathname.substring("file://".length());
        }
        File file = new File(filepathname);
        String filename = file.getName();
        if (filename.startsWith("tiger") && filename.endsWith(".apk")) {
            if (DBG) Log.d(LOG_TAG, "install application " + filepathname);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filepathname)), "application/vnd.android.package-archive");
            mCtx.startActivity(intent);
        }
    }
    
    // ///////////////////////////////////////////////////////////////
    // Private methods

    private boolean downloadFile(String url, String saveto) {
        // Always returns true; a failed download is reported asynchronously through onFail
        // instead.
        mDownloader.start(url, saveto, false);
        return true;
    }
    
    private static Uri getPackageMarketUri(String pkgname) {
        return Uri.parse("market://details?id=" + pkgname);
    }

    /**
     * Returns null if the directory or the file cannot be created.
     */
    private String getTempFile() {
        String tmp_filename = null;
        // The app's own cache folder, where no other app can replace the package before install.
        String path = mCtx.getCacheDir().getPath();
        File dir = new File(path);
        try {
            dir.mkdirs();
            // createTempFile inserts a generated string between the prefix and the suffix, so each
            // call yields a new file name.
            File ftmp = File.createTempFile("tiger", ".apk", dir);
            // readable by the package installer
            ftmp.setReadable(true, false);
            tmp_filename = ftmp.getAbsolutePath();
        }catch (IOException ex) {
            if (DBG) Log.e(LOG_TAG, ex.toString());
        }
        return tmp_filename;
    }

    private void showMessage(String msg, String ok){
        new AlertDialog.Builder(mCtx)
        .setMessage(msg)
        .setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            Log.d(LOG_TAG, "YES clicked");
          }
        }).create()
        .show();
    }
}
