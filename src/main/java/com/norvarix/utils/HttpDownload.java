/*
 * Fetches a URL by GET or form-encoded POST on its own thread and writes the body to a file,
 * reporting each stage through onDownloadingListener. start stores the request and launches run(),
 * which calls startJob and then onQuit once it returns. startJob requires status 200 and an
 * entity, then streams to disk in writeStreamToFile. cancel() sets a flag that these steps check
 * between stages and chunks; failures go to onConnectError, onReadError or onSaveError with a
 * numeric code.
 */
package com.norvarix.utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpDownload extends Thread
{
    static final String LOG_TAG = "HttpDownload";
    static final boolean DBG = false;

    private onDownloadingListener mDownloadListener;

    protected String mSaveFileName;
    private String mUrl;
    private boolean mPostMode;
    private boolean mCancel;

    private int mTimeout = 3000;

    /**
     * Form fields sent in POST mode; filled by setParams before start.
     */
    private List<NameValuePair> mNameValuePairs;

    public void setListener(onDownloadingListener listener)
    {
	mDownloadListener = listener;
    }

    public HttpDownload()
    {
	mNameValuePairs = new ArrayList<NameValuePair>(2);
    }

    /**
     * Fields are set before super.start() so run() sees them; as with any Thread this can be
     * started only once, so each download needs a new instance.
     */
    public void start(String url, String saveFileName, boolean postMode)
    {
	mUrl = url;
	mSaveFileName = saveFileName;
	mPostMode = postMode;
	mCancel = false;
	super.start();
    }

    public void cancel()
    {
	mCancel = true;
    }

    public void run()
    {
	startJob(mSaveFileName, mPostMode);
	onQuit();
    }

    /**
     * Codes reported here: the HTTP status when it isn't 200, -100 when the response has no
     * entity, -1 if the content is in an illegal state and -2 if opening it fails. A cancel seen
     * after connecting returns quietly, and onCompleted is sent only when writeStreamToFile
     * reached end of stream.
     */
    private boolean startJob(final String fileSaveTo, boolean postMode)
    {
	boolean result = true;

	HttpResponse res = null;
	long totalDataSize = 0;
	int statusCode = 200;
	if (postMode) {
	    res = getHttpPostResponse(mUrl);
	} else {
	    res = getHttpGetResponse(mUrl);
	}

	// A null response has already been reported by the helper that made the request.
	if (null == res)
	{
	    result = false;
	    return result;
	}

	statusCode = res.getStatusLine().getStatusCode();

	if (statusCode != 200)
	{
	    onConnectError(statusCode);
	    result = false;
	    return result;
	}
	if (mCancel)
	{
	    result = false;
	    return result;
	}
	if (res.getEntity() == null)
	{
	    onConnectError(-100);
	    result = false;
	    return result;
	}

	totalDataSize = res.getEntity().getContentLength();
	onConnectOk(totalDataSize);
	
	try
	{
	    BufferedInputStream input = new BufferedInputStream(res.getEntity()
		    .getContent());
	    if (writeStreamToFile(input, fileSaveTo, totalDataSize))
	    {
		onCompleted(totalDataSize);
	    }
	    result = true;
	} catch (IllegalStateException e)
	{
	    onReadError(-1);
	    result = false;
	} catch (IOException e)
	{
	    onReadError(-2);
	    result = false;
	}

	return result;
    }

    /**
     * Adds one form field; duplicates are kept, and the list is sent only by getHttpPostResponse.
     */
    public void setParams(String key, String value)
    {
	mNameValuePairs.add(new BasicNameValuePair(key, value));
    }

    /**
     * Save errors are -1 for a missing or unwritable path and -2 for a security refusal; a read or
     * write failure mid-copy gives read error -10. Cancel is checked before and after opening and
     * around each chunk, and the finally block closes the file.
     */
    private boolean writeStreamToFile(BufferedInputStream in, String fileSaveTo,
	    long totalLen)
    {
	boolean result = false;
	OutputStream out = null;
	int total = 0;
	if (mCancel)
	{
	    result = false;
	    return result;
	}
	try
	{
	    out = new FileOutputStream(fileSaveTo);
	} catch (FileNotFoundException exc)
	{
	    onSaveError(-1);
	    return result;
	} catch (SecurityException exc)
	{
	    onSaveError(-2);
	    return result;
	}
	if (null == out)
	{
	    onSaveError(-3);
	    result = false;
	    return result;
	}

	if (mCancel)
	{
	    try
	    {
		out.close();
	    } catch (IOException exc)
	    {
	    }
	    result = false;
	    return result;
	}
	byte[] buffer = new byte[16384];
	int len = 0;

	try
	{
	    len = in.read(buffer);
	    while (len >= 0)
	    {
		if (mCancel)
		{
		    // The output file is closed below and left partly written.
		    return false;
		}
		total += len;
		if (len > 0)
		    out.write(buffer, 0, len);

		if (mCancel)
		{
		    return false;
		}

		len = in.read(buffer);

		// total is reported after the next read, so the last call carries the full size; for
		// example, a 40000-byte body read in 16384-byte chunks reports 16384, 32768 and 40000.
		onStatus(total, totalLen);

	    }
	    out.flush();
	    out.close();
	    result = true;

	} catch (IOException exc)
	{
	    onReadError(-10);

	} finally
	{
	    try
	    {
		out.close();
	    } catch (IOException exc)
	    {
	    }
	}

	return result;
    }

    /**
     * Sends mNameValuePairs as an application/x-www-form-urlencoded body; any protocol or I/O
     * failure reports connect error -1 and returns null.
     */
    protected HttpResponse getHttpPostResponse(String url)
    {
	HttpResponse res = null;
	HttpClient httpclient = new DefaultHttpClient();
	HttpPost hppost = new HttpPost(url);
	try
	{
	    hppost.setHeader("Content-Type",
		    "application/x-www-form-urlencoded");
	    hppost.setEntity(new UrlEncodedFormEntity(mNameValuePairs));

	    res = httpclient.execute(hppost);

	} catch (ClientProtocolException e)
	{
	    res = null;
	    onConnectError(-1);
	} catch (IOException e)
	{
	    res = null;
	    onConnectError(-1);
	}

	return res;
    }

    /**
     * Plain GET with default parameters; failures report connect error -1 and return null, while a
     * non-200 status is left for startJob to report.
     */
    public HttpResponse getHttpGetResponse(String url)
    {
	HttpResponse res = null;

	HttpParams httpParameters = new BasicHttpParams();

	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	HttpGet httpGet = new HttpGet(url);

	try
	{
	    res = httpClient.execute(httpGet);
	} catch (ClientProtocolException e)
	{
	    res = null;
	    onConnectError(-1);
	} catch (IOException e1)
	{
	    res = null;
	    onConnectError(-1);
	}
	return res;
    }

    /**
     * Callbacks run on the download thread; onQuit follows startJob's return whatever its outcome.
     */
    public static interface onDownloadingListener
    {
	public void onConnectOk(long totalSize);

	public void onConnectError(int errorCode);

	public void onReadError(int error);

	public void onSaveError(int error);

	public void onStatus(int pos, long total);

	public void onCompleted(long totalSize);

	public void onQuit();
    }

    private void onConnectError(int errorCode)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onConnectError(errorCode);
	}
    }

    private void onConnectOk(long totalSize)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onConnectOk(totalSize);
	}
    }

    private void onReadError(int error)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onReadError(error);
	}
    }

    private void onSaveError(int error)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onSaveError(error);
	}
    }

    private void onStatus(int pos, long total)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onStatus(pos, total);
	}
    }

    private void onCompleted(long totalSize)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onCompleted(totalSize);
	}
    }

    private void onQuit()
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.onQuit();
	}
    }
}
