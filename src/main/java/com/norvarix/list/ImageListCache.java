/*
 * Fills the image list from a cache file that holds one file path per line. Each path whose file
 * still exists becomes a map node keyed by the ITEM_ constants. The subclass fills the node
 * through prepareNewNode followed by getTitle, getSummary and getBitmap, with getBitmapFile
 * decoded as the image fallback. After loading, the nodes are optionally sorted by getComparator.
 * onCreate loads before super.onCreate installs the adapter, and refresh reloads before notifying
 * it.
 */
package com.norvarix.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class ImageListCache extends ImageListBase {
    protected static final String LOG_TAG = "ImageListCache";
    public static final String ITEM_TITLE = "ITEM_TITLE";
    public static final String ITEM_SUMMARY = "ITEM_SUMMARY";
    public static final String ITEM_BITMAP = "ITEM_BITMAP";
    public static final String ITEM_FILE = "ITEM_FILE";
    public static final String ITEM_INDEX = "ITEM_INDEX";

    /**
     * One map per row. It is cleared and rebuilt on every load, so row positions are only valid
     * until the next refresh.
     */
    private ArrayList<HashMap<String, Object>> mContentList;

    private static final boolean DBG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate so the adapter's first count already reflects the cache
        // file.
        mContentList = new  ArrayList<HashMap<String, Object>>();
        updateListFromCacheFile(getCacheFile());
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected int getItemCount() {
        return mContentList.size();
    }

    @SuppressWarnings("unchecked")
    protected Bitmap getItemImage(int index) {
        // Null when neither getBitmap nor decoding the fallback file produced an image.
        return (Bitmap)getItemObject(index).get(ITEM_BITMAP);
    }

    @SuppressWarnings("unchecked")
    protected String getItemTitle(int index) {
        return (String)getItemObject(index).get(ITEM_TITLE);
    }

    @SuppressWarnings("unchecked")
    protected String getItemSummary(int index) {
        return (String)getItemObject(index).get(ITEM_SUMMARY);
    }

    /**
     * The index is a position in the possibly sorted list, not the ITEM_INDEX stored in the node.
     */
    protected HashMap<String, Object> getItemObject(int index) {
        return mContentList.get(index);
    }
    /**
     * Returns null on any failure. This includes a missing file, a null name (FileInputStream
     * throws, and the exception is caught) or data BitmapFactory cannot decode.
     */
    protected Bitmap decodeBitmapFile(String bitmapFileName) {
        try {
            FileInputStream fs = new FileInputStream(bitmapFileName);
            if (fs != null) {
                Bitmap bm = BitmapFactory.decodeStream(fs);
                fs.close();
                return bm;
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected String getItemRaw(int index) {
        return (String)getItemObject(index).get(ITEM_FILE);
    }
    /**
     * Gives -1 for a null node, otherwise the load-order index stored by setNode, which survives
     * sorting.
     */
    protected int getNodeIndex(HashMap<String, Object> node) {
        return node == null ? -1 : ((Integer)node.get(ITEM_INDEX)).intValue();
    }
    /**
     * With the default null comparator the list keeps cache-file order; subclasses may return a
     * comparator over the node maps.
     */
    protected Comparator getComparator() {
        return null;
    }
    private void setNode(HashMap<String, Object> node, String file, int index) {
        // Runs first so the subclass can prepare state that the following getTitle, getSummary,
        // getBitmap and getBitmapFile calls read for this same index.
        prepareNewNode(file, index);
        node.put(ITEM_FILE, file);
        node.put(ITEM_TITLE, getTitle(index));
        node.put(ITEM_SUMMARY, getSummary(index));
        node.put(ITEM_INDEX, new Integer(index));
        Bitmap bm = getBitmap(index);
        if (bm != null) {
            node.put(ITEM_BITMAP, bm);
        } else {
            node.put(ITEM_BITMAP, decodeBitmapFile(getBitmapFile(index)));
        }
    }
    /**
     * Returns the node count. A missing cache file leaves an empty list and returns 0.
     */
    private int updateListFromCacheFile(String cacheFile) {
        mContentList.clear();
        File fc = new File(cacheFile);
        if (!fc.exists()) {
            return 0;
        }
        try {
            FileReader fr = new FileReader(fc);
            BufferedReader br = new BufferedReader(fr);
            String romFile;
            // Counts only paths that exist. For lines a (exists), b (missing) and c (exists), the
            // nodes get indexes 0 and 1.
            int index = 0;
            try {
                // Each line of the cache file is a path; missing files are skipped.
                while ((romFile = br.readLine()) != null) {
                    File rf = new File(romFile);
                    if (!rf.exists()) {
                        continue;
                    }
                    HashMap <String,Object>node = new HashMap<String,Object>();
                    mContentList.add(node);
                    setNode(node, romFile, index);
                    index++;
                }
                br.close();
                fr.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Sorting happens after every node is built, so list positions can differ from the stored
        // ITEM_INDEX values.
        Comparator comp = getComparator();
        if (comp != null) {
            Collections.sort(mContentList, comp);
        }
        return mContentList.size();
    }
    protected abstract String getCacheFile();
    protected abstract void prepareNewNode(String file, int index);
    protected abstract String getTitle(int index);
    protected abstract String getSummary(int index);
    protected abstract Bitmap getBitmap(int index);
    protected abstract String getBitmapFile(int index);
    @Override
    public void refresh() {
        updateListFromCacheFile(getCacheFile());
        super.refresh();
    }
}
