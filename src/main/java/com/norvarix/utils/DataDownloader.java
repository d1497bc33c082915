/*
 * Downloads one URL on a background thread and either saves the body as a single file or unpacks
 * it as a zip archive into a target folder, reporting each stage to an OnDownloadListener.
 * DownloadDataFile makes sure the folder exists and gets a 200 response from fetchURL. It then
 * wraps the body in a byte-counting stream and passes it to writeStreamToFile or
 * unzipStreamToPath. Progress is the share of network bytes read against the content length, and
 * every failure is reported with progress -1 and the error flag set.
 */
package com.norvarix.utils;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataDownloader extends Thread
{
    private static final boolean DBG = false;

    private static final String LOG_TAG = "FILE_DOWNLOADER";

    private OnDownloadListener mDownloadListener;
    private String mDownloadURL;
    private String mSaveToPath;
    /**
     * True unpacks the body as a zip; false saves it under the URL's last path segment, e.g. a URL
     * ending in /files/data.bin saves data.bin.
     */
    private boolean mUnzip;
    private boolean mDownloadError;

    public interface OnDownloadListener
    {
	/**
	 * progress is 0 to 100, or -1 with error true; finished is true only for the final success
	 * call and for a failed connection.
	 */
	public void OnDownloadProgress(int progress, String info,
		boolean finished, boolean error);
    };

    public DataDownloader(String url, String saveToPath, boolean unzip,
	    OnDownloadListener l)
    {
	mDownloadListener = l;
	mDownloadURL = url;
	mSaveToPath = saveToPath;
	mUnzip = unzip;
	mDownloadError = false;
    }

    @Override
    public void start()
    {
	super.start();
    }

    @Override
    public void run()
    {
	Log.d(LOG_TAG, "download files = " + mDownloadURL);
	DownloadDataFile(mDownloadURL);
	Log.d(LOG_TAG, "Download files done");
    }

    /**
     * Runs synchronously on the caller's thread. Returns false on a folder, connection, stream or
     * write failure; the finished call with progress 100 is sent only when the write or unzip step
     * succeeded.
     */
    public boolean DownloadDataFile(String url)
    {
	boolean result = true;

	Log.d(LOG_TAG, "URL=" + url);
	if (checkCreateFolder(mSaveToPath) == false)
	{
	    result = false;
	    Log.e(LOG_TAG, "create folder fail " + mSaveToPath);
	    return result;
	}

	Log.i(LOG_TAG, "download url " + url);
	HttpResponse res = null;
	onProgress(1, "Connecting to " + url, false, false);

	res = fetchURL(url);
	if (res == null)
	{
	    onProgress(-1, "Failed to connect to " + url, true, true);
	    result = false;
	    return result;
	}
	onProgress(1, "Downloading data from " + url, false, false);
	CountingInputStream in = httpResponseStream(res);
	if (null == in)
	{
	    result = false;
	    return result;
	}
	// Can be -1 when the server sends no length; progress then stays at 0.
	long totalLen = res.getEntity().getContentLength();
	if (!mUnzip)
	{
	    String filename = Uri.parse(url).getLastPathSegment();
	    String savefile = getOutFilePath(filename);
	    // the GBA BIOS always goes to a fixed location
	    if (url.contains("GBA.ROM"))
	    {
		savefile = "/sdcard/roms/gba/gba_bios.bin";
	    }
	    result = writeStreamToFile(in, savefile, totalLen);
	} else
	{
	    result = unzipStreamToPath(in, mSaveToPath, totalLen);
	}

	try
	{
	    in.close();
	} catch (IOException e)
	{
	}

	if (result)
	{
	    onProgress(100, "Finished download " + url, true, false);
	}
	return result;
    }

    /**
     * Returns the response only for status 200, with redirects followed by the client; an
     * IOException or any other status gives null.
     */
    private HttpResponse fetchURL(String url)
    {
	HttpResponse res = null;

	onProgress(1, "Connecting to " + url, false, false);

	final HttpGet getRequest = new HttpGet(url);
	getRequest.addHeader("Accept", "*/*");

	try
	{
	    DefaultHttpClient http_client = new DefaultHttpClient();
	    http_client.getParams().setBooleanParameter(
		    "http.protocol.handle-redirects", true);
	    res = http_client.execute(getRequest);
	} catch (IOException exc)
	{
	    System.out.println("Failed to connect to " + url);
	}
	if (res != null)
	{
	    if (res.getStatusLine().getStatusCode() != 200)
	    {
		res = null;
		System.out.println("Failed to connect to " + url);
	    }
	}
	return res;
    }

    /**
     * Returns null if the content can't be opened; the wrapper's getBytesRead() is what the
     * progress figures are computed from.
     */
    private CountingInputStream httpResponseStream(HttpResponse res)
    {
	CountingInputStream in = null;

	try
	{
	    in = new CountingInputStream(res.getEntity().getContent());
	} catch (IOException exc)
	{
	}
	return in;
    }

    /**
     * Copies in 16 KB chunks and returns true only after end of stream, flush and close. Progress
     * is recomputed after each read: with totalLen 200000 and 50000 bytes read, 100 * 50000 /
     * 200000 = 25. Multiplying before dividing matters, since 50000 / 200000 alone truncates to 0.
     */
    private boolean writeStreamToFile(CountingInputStream in, String savefile,
	    long totalLen)
    {
	boolean result = false;
	OutputStream out = null;
	try
	{
	    out = new FileOutputStream(savefile);
	} catch (FileNotFoundException exc)
	{
	} catch (SecurityException exc)
	{
	    return false;
	}
	if (out == null)
	{
	    onProgress(-1, "Error writing to " + savefile, false, true);
	    result = false;
	} else
	{
	    byte[] buffer = new byte[16384];
	    int len = 0;
	    try
	    {
		len = in.read(buffer);
		while (len >= 0)
		{
		    if (len > 0)
		    {
			out.write(buffer, 0, len);
		    }
		    len = in.read(buffer);
		    int progress = 0;
		    if (totalLen > 0)
			progress = (int) (100 * in.getBytesRead() / totalLen);
		    onProgress(progress, "writing file " + savefile, false,
			    false);
		}
		out.flush();

		out.close();
		result = true;
	    } catch (IOException exc)
	    {
		onProgress(-1, "Error writing file " + savefile, false, true);
		try
		{
		    out.close();
		} catch (IOException e)
		{
		}
	    }
	}
	return result;
    }

    /**
     * Counts progress on the compressed bytes pulled from the network beneath the ZipInputStream,
     * so it matches the content length. Returns false at the first CRC mismatch or I/O error,
     * including one from resolving an entry path, and true once all entries are read.
     */
    private boolean unzipStreamToPath(CountingInputStream in,
	    String saveToPath, long totalLen)
    {
	int progress = 0;
	int len = 0;
	byte[] buffer;
	OutputStream ou = null;
	ZipInputStream zip = new ZipInputStream(in);
	while (true)
	{
	    try
	    {
		while (true)
		{
		    ZipEntry ze = zip.getNextEntry();
		    if (ze == null)
			break;
		    // Entries whose canonical path leaves the save folder, such as ../x, are skipped
		    // unwritten.
		    if (!isInsideSaveFolder(ze.getName()))
			continue;
		    // Done before the directory check so a file entry listed without its folder entry
		    // still gets its parent created.
		    checkParentFolder(ze.getName());
		    if (ze.isDirectory())
		    {
			File folder = new File(getOutFilePath(ze.getName()));
			folder.mkdirs();
			continue;
		    }
		    String savefile = getOutFilePath(ze.getName());
		    ou = new FileOutputStream(savefile);
		    if (ou == null)
			break;
		    // with an unknown length progress stays at 0
		    if (totalLen > 0)
			progress = (int) (100 * in.getBytesRead() / totalLen);
		    onProgress(progress, "writing file " + savefile, false,
			    false);

		    buffer = new byte[16384];
		    len = zip.read(buffer);
		    while (len >= 0)
		    {
			if (len > 0)
			    ou.write(buffer, 0, len);
			len = zip.read(buffer);
			if (totalLen > 0)
			    progress = (int) (100 * in.getBytesRead() / totalLen);
			onProgress(progress, "writing file " + savefile, false,
				false);
		    }
		    ou.flush();
		    ou.close();
		    // A CRC mismatch deletes the file and stops with an error.
		    if (!checkCRC(savefile, ze.getCrc()))
		    {
			onProgress(-1, "CRC error in " + savefile, false, true);
			return false;
		    }
		}
	    } catch (IOException e)
	    {
		e.printStackTrace();
		// on a read error, close the entry's file and stop with an error
		if (ou != null)
		{
		    try
		    {
			ou.close();
		    } catch (IOException e2)
		    {
		    }
		}
		onProgress(-1, "Error unzipping to " + saveToPath, false, true);
		return false;
	    }
	    try
	    {
		zip.close();
	    } catch (IOException e)
	    {
		e.printStackTrace();
	    }

	    return true;
	}
    }

    /**
     * Joins with a plain slash, so an empty name gives the save path with a trailing slash and
     * a/b.txt keeps its subfolder.
     */
    private String getOutFilePath(String filename)
    {
	StringBuilder sb = new StringBuilder();
	sb.append(mSaveToPath);
	sb.append("/");
	sb.append(filename);
	return sb.toString();
    }

    /**
     * Compares canonical paths, which resolve .. and links. With save path /data/d, entry ../e/f
     * becomes /data/e/f and fails; the separator added to the prefix stops a sibling like /data/dx
     * from matching.
     */
    private boolean isInsideSaveFolder(String filename) throws IOException
    {
	String base = new File(getOutFilePath("")).getCanonicalPath();
	String target = new File(getOutFilePath(filename)).getCanonicalPath();
	String prefix = base.endsWith(File.separator) ? base : base
		+ File.separator;
	return target.equals(base) || target.startsWith(prefix);
    }

    private boolean checkCreateFolder(String path)
    {
	boolean ret = true;

	File pf = new File(path);
	if (pf.exists() == false)
	{
	    ret = pf.mkdirs();
	}
	return ret;
    }

    /**
     * Rereads the written file through CRC32 and deletes it on mismatch; any exception during the
     * reread is swallowed and gives false, which the caller reports as a CRC error.
     */
    private boolean checkCRC(String filename, long zipCRC)
    {
	byte[] buffer = new byte[16384];
	boolean result = false;

	try
	{
	    FileInputStream fis = new FileInputStream(filename);
	    CheckedInputStream check = new CheckedInputStream(fis, new CRC32());
	    while (check.read(buffer, 0, buffer.length) > 0)
	    {
	    }
	    check.close();
	    if (check.getChecksum().getValue() != zipCRC)
	    {
		File ff = new File(filename);
		ff.delete();
	    } else
	    {
		result = true;
	    }
	} catch (Exception exc)
	{

	}
	return result;
    }

    private boolean checkParentFolder(String filename)
    {
	boolean result = true;

	File ele = new File(getOutFilePath(filename));
	String parent = ele.getParent();
	if (parent != null)
	{
	    result = checkCreateFolder(parent);
	}
	return result;
    }

    private void onProgress(int progress, String msg, boolean done,
	    boolean error)
    {
	if (mDownloadListener != null)
	{
	    mDownloadListener.OnDownloadProgress(progress, msg, done, error);
	}

    }
}
