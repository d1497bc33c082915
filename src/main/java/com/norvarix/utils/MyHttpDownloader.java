/*
 * Wraps HttpDownload with a cancellable progress dialog and translates its callbacks into the
 * three-call MyDownloaderListener. The base class's callbacks arrive on the download thread.
 * Dialog changes are posted through mProgressHandler to the thread that built this object, while
 * onOk, onFail and onQuit are called on the download thread directly. Closing the dialog, by its
 * cancel button or by any dismissal, cancels the download.
 */
package com.norvarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.norvarix.gba.R;

public class MyHttpDownloader extends HttpDownload implements
	HttpDownload.onDownloadingListener, DialogInterface.OnDismissListener
{

    static final String LOG_TAG = "MyHttpDownloader";
    private static final boolean DBG = false;

    static final int MSG_SHOW_PROCESS_BAR = 100;
    static final int MSG_HIDE_PROCESS_BAR = 101;
    static final int MSG_UPDATE_PROCESS_BAR = 102;

    private ProgressDialog mProgressDialog;

    private Context mCtx;
    private WakeLock mLock;

    private MyDownloaderListener mListener;

    public MyHttpDownloader(Context ctx, MyDownloaderListener listener)
    {
	mLock = new WakeLock(ctx);
	mCtx = ctx;
	mListener = listener;
	setListener(this);
    }

    @Override
    public void start(String url, String saveto, boolean post)
    {
	// Creates the dialog with a placeholder maximum of 1; onConnectOk later resets the maximum to
	// the content length through the same method.
	showProgressBar(1);
	super.start(url, saveto, post);
    }

    private void showProgressBar(int maxSize)
    {
	if (mProgressDialog != null)
	{
	    mProgressDialog.setMax(maxSize);
	} else
	{
	    mProgressDialog = new ProgressDialog(mCtx);
	    mProgressDialog.setTitle(R.string.title_downloading);
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgressDialog.setMax(maxSize);
	    mProgressDialog.setProgress(0);
	    mProgressDialog.setOnDismissListener(this);

	    mProgressDialog.setButton(mCtx.getText(R.string.btn_cancel),
		    new DialogInterface.OnClickListener()
		    {
			public void onClick(DialogInterface dialog, int whichButton)
			{
			    cancel();
			}
		    });
	    mProgressDialog.show();
	    mLock.disableSleep();
	}
    }

    private void hideProgressBar()
    {
	if (mProgressDialog != null)
	{
	    mProgressDialog.dismiss();
	    mProgressDialog = null;
	}
	mLock.enableSleep();
    }

    private void updateProcessBar(int pos, int total)
    {
	if (mProgressDialog != null)
	{
	    if (mProgressDialog.getMax() != total)
		mProgressDialog.setMax(total);
	    mProgressDialog.setProgress(pos);
	}
    }

    public void onConnectError(int errorCode)
    {
	mProgressHandler.sendEmptyMessage(MSG_HIDE_PROCESS_BAR);
	if (mListener != null)
	{
	    mListener.onFail(errorCode);
	}
    }

    public void onConnectOk(long totalSize)
    {
	Message msg = new Message();
	msg.arg1 = (int) totalSize;
	msg.what = MSG_SHOW_PROCESS_BAR;
	mProgressHandler.sendMessage(msg);
    }

    public void onReadError(int error)
    {
	mProgressHandler.sendEmptyMessage(MSG_HIDE_PROCESS_BAR);
	if (mListener != null)
	{
	    mListener.onFail(error);
	}
    }

    public void onSaveError(int error)
    {
	mProgressHandler.sendEmptyMessage(MSG_HIDE_PROCESS_BAR);
	if (mListener != null)
	{
	    mListener.onFail(error);
	}
    }

    public void onCompleted(long totalLen)
    {
	mProgressHandler.sendEmptyMessage(MSG_HIDE_PROCESS_BAR);
	if (mListener != null)
	{
	    mListener.onOk(mSaveFileName);
	}
    }

    public void onStatus(int pos, long total)
    {
	Message msg = new Message();
	msg.arg1 = pos;
	msg.arg2 = (int) total;
	msg.what = MSG_UPDATE_PROCESS_BAR;
	mProgressHandler.sendMessage(msg);
    }

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the object must be
     * created on a thread that has one, normally the UI thread.
     */
    Handler mProgressHandler = new Handler()
    {
	@Override
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
	    case MSG_SHOW_PROCESS_BAR:
		showProgressBar(msg.arg1);
		break;
	    case MSG_HIDE_PROCESS_BAR:
		hideProgressBar();
		break;
	    case MSG_UPDATE_PROCESS_BAR:
		updateProcessBar(msg.arg1, msg.arg2);
		break;
	    }
	}
    };

    /**
     * hideProgressBar's dismiss also lands here, so cancel() is called after completion or failure
     * as well.
     */
    public void onDismiss(DialogInterface arg0)
    {
	mLock.enableSleep();
	cancel();
    }

    public void onQuit()
    {
	if (mListener != null)
	{
	    mListener.onQuit();
	}
    }

    /**
     * onFail receives the codes from onConnectError, onReadError and onSaveError unchanged, so -1
     * can mean either a connection or a read failure.
     */
    public static interface MyDownloaderListener
    {
	public void onOk(String filename);

	public void onFail(int error);

	public void onQuit();
    }

}
