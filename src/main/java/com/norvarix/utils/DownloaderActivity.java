/*
 * Shows a confirm screen for a data download and, on yes, runs a DataDownloader with the URL,
 * SAVE_TO and UNZIP extras from the starting intent. The result always uses RESULT_OK; whether
 * data arrived is carried in the boolean DOWNLOAD_OK extra, which is false when the user declines
 * or the download reports an error.
 */
package com.norvarix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.norvarix.gba.R;

public class DownloaderActivity extends Activity
{
    private static final String LOG_TAG = "DownloaderActivity";
    private static final boolean DBG = true;

    public static final String DOWNLOAD_OK = "DOWNLOAD_OK";

    private String mSaveTo;
    private String mUrl;
    private boolean mUnzip;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_PROGRESS);
	setContentView(R.layout.downloader);
	setProgressBarVisibility(true);

	Intent it = getIntent();
	if (it == null)
	{
	    finish();
	}
	mUrl = it.getStringExtra("URL");
	mSaveTo = it.getStringExtra("SAVE_TO");
	mUnzip = it.getBooleanExtra("UNZIP", false);

	if (DBG)
	    Log.d(LOG_TAG, "URL=" + mUrl + ",saveTo=" + mSaveTo + ",unzip="
		    + mUnzip);

	// update progress bar
	ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
	// Scaled by 100 to fit the window progress feature's range of 0 to 10000.
	setProgress(100 * pb.getProgress());

	Button yesBtn = (Button) findViewById(R.id.btn_yes);
	yesBtn.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
		download();
	    }
	});

	Button noBtn = (Button) findViewById(R.id.btn_no);
	noBtn.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
		Intent intent = new Intent();
		intent.putExtra(DOWNLOAD_OK, false);
		setResult(RESULT_OK, intent);
		finish();
	    }
	});
    }

    protected void download()
    {
	final ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
	new DataDownloader(mUrl, mSaveTo, mUnzip,
		new DataDownloader.OnDownloadListener()
		{
		    // The first call with finished or error set closes the activity; e.g. a write failure
		    // arrives as progress -1 with error true and returns DOWNLOAD_OK false.
		    public void OnDownloadProgress(final int progress, String info,
			    final boolean finished, final boolean error)
		    {
			// The downloader calls from its own thread.
			runOnUiThread(new Runnable()
			{
			    public void run()
			    {
				pb.setProgress(progress);
				if (finished || error)
				{
				    Intent intent = new Intent();
				    intent.putExtra(DOWNLOAD_OK, !error);
				    setResult(RESULT_OK, intent);
				    finish();
				}
			    }
			});
		    }
		}).start();
    }
}
