/*
 * Lists ROM paths from a cache file, each row showing a title, the time of its newest save slot
 * and that slot group's newest screenshot, and hands the chosen file back to the caller as a
 * result URI. A scan runs on a RomSearch worker thread and writes the cache. It then posts back to
 * this activity's handler to refresh the list, hide the wait dialog and call notifyMain. Eight
 * save slots per ROM, with names built by GameStateActivity, drive the summary, the screenshot,
 * the context menu and the recent-play sort. mLastSort and mReverseSort are read live by
 * MyComparator, which getComparator supplies to the list base class.
 */
package com.norvarix.gba;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvarix.EmuCore;
import com.norvarix.list.ImageListCache;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class RomChooser extends ImageListCache implements RomSearch.SearchListener, View.OnCreateContextMenuListener {
    private static final String LOG_TAG = "RomChooser";
    private final static boolean DBG = false;

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_FILTERS = "filters";

    private static final String SDCARD_DIR="/sdcard";
    /**
     * Used both as the quick-search root in searchRoms and as the root of every partial search.
     */
    private static final String SEARCH_PATIAL_PATH="/sdcard/roms/gba";
    private static final String CACHE_PATH = "/sdcard/.ltiger/gba";
    /**
     * Holds one absolute ROM path per line, as written by RomSearch.
     */
    private static final String GBA_CACHE_FILE= CACHE_PATH+"/rom_gba_cache.txt";
    protected final static int MSG_SEARCH_ROMS=0;
    protected final static int MSG_SEARCH_ROMS_PARTIAL=1;
    private static final int MENU_ITEM_DELETE_ROM=1;
    private static final int MENU_ITEM_CLEAR_SAVE=2;
    private static final int MENU_ITEM_CANCEL=3;
    
    protected static final int SORY_BY_NAME=1;
    protected static final int SORY_BY_RECENT_PLAY=2;
    
    private ProgressDialog mDialog;
    /**
     * Starts as recent play with reversal on, so the newest-saved ROMs come first.
     */
    private int mLastSort=SORY_BY_RECENT_PLAY;
    private boolean mReverseSort=true;
    
	// 需要在main的onResume中更新列表
	protected boolean mNeedUpdate=false;

    /**
     * Set per row by prepareNewNode and read by getSummary, so a summary is only right if
     * prepareNewNode has just run for the same row.
     */
    private File currentNodeItemFile=null;
    
    /**
     * Static, so it is shared by every instance; only searchRoms passes it on, and a null engine
     * makes RomSearch check zips with the Java zip reader.
     */
    protected static EmuCore mEmu;    
    
    // UI线程Handler.
    protected final Handler mHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // Both cases start a background scan; the partial one shows no wait dialog and adds to
            // the cached list instead of replacing it.
            switch (msg.what) 
            {
                case MSG_SEARCH_ROMS: 
                	searchRoms();
                	break;
                	
                case MSG_SEARCH_ROMS_PARTIAL: 
                	searchRomsPartial(SEARCH_PATIAL_PATH);
                	break;
                	
                default: 
                	break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Without this registration a long press never reaches onCreateContextMenu.
        registerForContextMenu(getListView());
    }    

    
    @Override
	protected void onResume() 
    {
		super.onResume();
		if (mNeedUpdate)
		{
			refresh();
		}
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        case R.id.menu_search_roms:
	        	searchRoms();
	        	return true;

	        case R.id.menu_sort_by_name:
	        	// Choosing the active sort again flips its direction; see sortBy.
	        	sortBy(SORY_BY_NAME);
	        	return true;

	        case R.id.menu_sort_by_recent_play:
	        	sortBy(SORY_BY_RECENT_PLAY);
	        	return true;
        	
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }


	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) 
	{
    	String name = this.getItemRaw(position);
    	File f = new File(name);
        // The raw item is the stored absolute path, so it is returned as a file URI.
        Uri uri = Uri.fromFile(f);
        onFileSelected(uri);
	}
    

    /**
	 * 过滤的文件扩展,后缀均为小写.
	 * @return
	 */
	protected String[] getFileFilter()
	{
		return AppConfig.ROM_FILTERS;
	}

    protected void onFileSelected(Uri uri) 
    {
        Intent i = new Intent().setData(uri);
        // The caller receives the URI through its activity result with RESULT_OK.
        setResult(RESULT_OK, i);
        finish();
    }	
	
	/**
	 * 获取我们的数据.
	 */
	
	@Override
	protected String getCacheFile() 
	{
		// mkdirs on this path also creates CACHE_PATH; its result is ignored, and the cache path
		// is returned even if creation fails.
		File fCacheDir=new File(CACHE_PATH+"/.");
		if (!fCacheDir.exists())
		{
			fCacheDir.mkdirs();
		}

		return GBA_CACHE_FILE;
	}


	/**
	 * 重写我们的list布局. 重调
	 */
	@Override
	protected int getLayerout() {
		return R.layout.rom_list;
	}


	/**
	 * 取这个对象最后一次保存纪录的文件即可.
	 */
	@Override
	protected void prepareNewNode(String file,int index)
	{
		currentNodeItemFile=getLastSavedRecord(file);
	}

	/**
	 * 列表标题.
	 */
	@Override
	protected String getTitle(int index) 
	{
		String filename=this.getItemRaw(index);
		int nPathEndPos=filename.lastIndexOf("/");
		int nExtPos=filename.lastIndexOf(".");
		// Example: "/sdcard/roms/gba/Hero.v2.gba" gives "Hero.v2", because only the last dot ends
		// the title; a path with no dot is returned whole, directories included.
		return nExtPos==-1?filename:filename.substring(nPathEndPos+1, nExtPos);
	}

	/**
	 * 列表的说明.
	 */
	@Override
	protected String getSummary(int index)
	{
		// Uses the field set by prepareNewNode, not the index. HH is a 24-hour clock.
		return currentNodeItemFile!=null?
				new StringBuilder(this.getString(R.string.rom_last_saved)).append(DateFormat.format("  yyyy-MM-dd HH:mm:ss",currentNodeItemFile.lastModified())).toString()
				:"";
	}

	@Override
	protected Bitmap getBitmap(int index) 
	{
		String romFile=getItemRaw(index);
		// The screenshot is picked on its own by newest modification time, not taken from the slot
		// that getLastSavedRecord picks.
		return getLastSavedScreenShot(romFile);
	}

	@Override
	protected String getBitmapFile(int index) 
	{
		return null;
	}	
	
	private boolean hasSavedRecord(String romFileName)
	{
		// Slots 0 to 7 are checked, and the loop stops at the first record that exists.
		for (int i=0;i<8;i++)
		{
			File f=new File(GameStateActivity.getSlotRecordFileName(romFileName, i));
			if (f.exists())
			{
				return true;
			}
		}
		
		return false;
	}	
	
	/**删除此游戏的所有纪录和图片
	 * 
	 * @param romFileName
	 */
	private void clearSavedRecord(String romFileName)
	{
		for (int i=0;i<8;i++)
		{
			// Record and screenshot are removed together for each slot; failed deletes are
			// ignored.
			File f=new File(GameStateActivity.getSlotRecordFileName(romFileName, i));
			if (f.exists())
			{
				f.delete();
			}
			
			File fss=new File(GameStateActivity.getSlotScreenShotFileName(romFileName, i));
			if (fss.exists())
			{
				fss.delete();
			}
		}		
	}
	
	private void deleteRomFile(String romFileName)
	{
		// Save data goes first, so it is removed even if deleting the ROM file fails.
		clearSavedRecord(romFileName);
		File f=new File(romFileName);
		f.delete();
	}
	
	/**
	 * 取得指定存档文件假名的所有存储纪录中最新的那个,以判断当前用户最近曾经玩过的游戏.
	 *@param romFileName
	 *@return
	 */
	private File getLastSavedRecord(String romFileName)
	{
		File lastfile=null;
		File thisfile;
		
		for (int i=0;i<8;i++)
		{
			thisfile=new File(GameStateActivity.getSlotRecordFileName(romFileName, i));
			if (thisfile.exists())
			{
				if (lastfile==null)
				{
					lastfile=thisfile;
				}
				else
				{
					// The strict comparison keeps the earlier slot on a tie: slots 2 and 5 with
					// equal times yield slot 2.
					if (lastfile.lastModified()<thisfile.lastModified())
					{
						lastfile=thisfile;
					}
				}
			}
		}
		
		return lastfile;
	}
	/**
	 * 取得指定ROM所有存储纪录中最新的截图.
	 *@param romFileName
	 *@return
	 */
	
	private Bitmap getLastSavedScreenShot(String romFileName)
	{
		File lastfile=null;
		File thisfile;
		
		for (int i=0;i<8;i++)
		{
			thisfile=new File(GameStateActivity.getSlotScreenShotFileName(romFileName, i));
			if (thisfile.exists())
			{
				if (lastfile==null)
				{
					lastfile=thisfile;
				}
				else
				{
					if (lastfile.lastModified()<thisfile.lastModified())
					{
						lastfile=thisfile;
					}
				}
			}
		}
		
		// With no screenshot in any slot the row gets a null bitmap.
		if (lastfile!=null)
		{
			return GameStateActivity.getScreenshot(lastfile);
		}
		
		return null;
	}	
	
	/**
	 * 取得应用最后一次使用的存储纪录时间.
	 *@param index
	 *@return Date 最后一次使用的存储纪录时间,null表示无.
	 */
	protected Date getLastSavedDateTime(int index)
	{
		String romFileName=getItemRaw(index);
		// A null path gives null rather than a default date.
		return romFileName==null?null:getLastSavedDateTime(romFileName);
	}
	/**
	 * 取得应用最后一次使用的存储纪录时间.
	 *@param romFileName
	 *@return Date 最后一次使用的存储纪录时间,无纪录时为2000-01-01.
	 */
	protected Date getLastSavedDateTime(String romFileName)
	{
		File last=getLastSavedRecord(romFileName);
		Date lastSaveDate=null;
		// A ROM that was never saved gets a fixed early date so it sorts as oldest; if
		// AppConfig.DATE_FORMAT cannot parse the text, the value stays null and the current time
		// is used below, so such ROMs would then sort as newest.
		if (last==null)
		{
			SimpleDateFormat format=AppConfig.DATE_FORMAT();
			try {
				lastSaveDate=format.parse("2000-01-01");
			} catch (ParseException e) {
				;
			}
		}
		else
		{
			lastSaveDate=new Date(last.lastModified());
		}
		if (lastSaveDate==null)
		{
			Calendar rightNow=Calendar.getInstance();
			lastSaveDate=rightNow.getTime();
		}
		
		return lastSaveDate;
	}	
	
	/**
	 * 显示等待框.
	 */
	protected void showWaitDlg(String msg)
	{
		// One dialog is reused across scans; it cannot be cancelled, so it stays until hideWaitDlg
		// runs.
		if (mDialog==null)
		{
			mDialog = new ProgressDialog(this);
		}
        mDialog.setMessage(msg);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
	}
	
	/**
	 * 隐藏等待框.
	 */
	protected void hideWaitDlg()
	{
		if (mDialog!=null)
		{
			mDialog.dismiss();
		}
	}
	
	/**
	 * 执行刷新.全部搜索的Rom列表.根据配置文件自动从局部/全局搜索ROM信息.
	 */
    public void searchRoms()
    {
    	showWaitDlg(this.getString(R.string.dialog_wait));
    	String dir=SDCARD_DIR;
    	SharedPreferences st=PreferenceManager.getDefaultSharedPreferences(this);
    	if (st!=null)
    	{
    		// The quick_search_sdcard preference narrows the scan from all of /sdcard to
    		// SEARCH_PATIAL_PATH.
    		if (st.getBoolean("quick_search_sdcard", false))
    		{
    			dir=SEARCH_PATIAL_PATH;
    		}
    	}
    	// Append mode is off, so the list is rebuilt from scratch and the cache file is
    	// overwritten.
    	RomSearch rs=new RomSearch(dir,GBA_CACHE_FILE,getFileFilter(),false);
    	rs.setEngine(mEmu);
    	rs.startSearch(this);
    }
    
    /**
	 * 从指定路径局部搜索ROM,结果追加到缓存的列表中.
	 */
    public void searchRomsPartial(String startPath)
    {
    	// Append mode keeps cached paths that still exist. No engine is set here, so zips are
    	// checked with the Java zip reader.
    	RomSearch rs=new RomSearch(startPath,GBA_CACHE_FILE,getFileFilter(),true);
    	rs.startSearch(this);
    }
    
    /**
     * 通知主窗体列表更新,子类重写.
     */
    protected void notifyMain()
    {
    }
    
    public void onSearchCompleted() 
    {
        // The listener is called on the search thread, so the list and dialog work is posted to
        // the handler's thread.
        mHandler.post(new Runnable() {
            public void run() 
            {
              refresh();
              hideWaitDlg();
              /*通知主窗体更新*/
              notifyMain();
            }
        });
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(this.getItemTitle(info.position));
		
		String romFileName=getItemRaw(info.position);
		boolean hasContext=false;
		File f=new File(romFileName);
		// Delete is offered only for a ROM that exists on disk and Clear only when some slot
		// record exists; Cancel is added only when one of these is, so otherwise the menu shows
		// just its header.
		if (f.exists())
		{
			menu.add(Menu.NONE, MENU_ITEM_DELETE_ROM, Menu.NONE, R.string.menu_delete_rom);
			hasContext=true;
		}
		if (hasSavedRecord(romFileName))
		{
			menu.add(Menu.NONE, MENU_ITEM_CLEAR_SAVE, Menu.NONE, R.string.menu_clear_save);
			hasContext=true;
		}
		
		if (hasContext)
		{
			menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE, R.string.menu_cancel);
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
        // The menu info's position names the row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String romFileName=null;
        switch (item.getItemId()) 
        {
        	case (MENU_ITEM_DELETE_ROM):
        		romFileName=getItemRaw(info.position);
        		deleteRomFile(romFileName);
        		refresh();
        		return true;
        	
        	case (MENU_ITEM_CLEAR_SAVE):
        		romFileName=getItemRaw(info.position);
        		clearSavedRecord(romFileName);
        		refresh();
        		return true;

        	case (MENU_ITEM_CANCEL):
        		return true;

        	default:
    			return super.onContextItemSelected(item);
        }		
	}	

	/**
	 * 默认当前排序.
	 */
	@Override
	protected Comparator getComparator() 
	{
		// A value of -1 turns sorting off; otherwise a new comparator reads the current fields at
		// each comparison.
		return (mLastSort!=-1)?new MyComparator():null;
	}	

	protected void sortBy(int type)
	{
		// Trace: from recent-newest-first, choosing name gives A to Z, choosing name again gives Z
		// to A, and choosing recent gives newest first again.
		if (type==mLastSort)
		{
			mReverseSort=!mReverseSort;
		}
		else
		{
			if (type==SORY_BY_NAME)
			{
				mReverseSort=false;
			}
			else
			{
				mReverseSort=true;
			}
		}
		
		mLastSort=type;
		refresh();
	}	
	
	class MyComparator implements Comparator<HashMap<String,Object>>
	{

		@Override
		public int compare(HashMap<String, Object> item1, HashMap<String, Object> item2) 
		{
			int result=0;
			
			if (mLastSort==SORY_BY_NAME)
			{
				String title1=(String)item1.get(ITEM_TITLE);
				String title2=(String)item2.get(ITEM_TITLE);
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				result=title1.compareTo(title2);
			}
			else if (mLastSort==SORY_BY_RECENT_PLAY)
			{
				// Each comparison checks up to eight slot files for each of the two ROMs, so
				// sorting cost grows with list size times file checks.
				Date dt1=getLastSavedDateTime((String)item1.get(ITEM_FILE));
				Date dt2=getLastSavedDateTime((String)item2.get(ITEM_FILE));
				
				if (dt1!=null && dt2!=null)
				{
					result=dt1.compareTo(dt2);
				}
				else
				{
					result=0;
				}
			}
			
			if (mReverseSort)
			{
				// Negation flips the order while ties stay 0.
				result=-result;
			}
			
			return result;
		}
	}
}
