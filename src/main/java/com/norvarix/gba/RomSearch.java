/*
 * Scans a directory tree on a background thread for ROM files by suffix, including zip archives
 * whose early entries match, and writes the absolute paths one per line to a cache file. In append
 * mode the cache is loaded first, keeping only paths that still exist, and scan hits are added
 * unless already listed. startSearch runs load, scan and save in that order, then calls the
 * listener on the worker thread and clears mInSearching, which checkSearchSync waits on for the
 * same object.
 */
package com.norvarix.gba;

import com.norvarix.EmuCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RomSearch 
{
	private static final String LOG_TAG = "RomSearch";
	private final static boolean DBG = false;
	
	private ArrayList<String> mRomList;
	private String mCacheFileName;
	private String mRootDir;
	private EmuCore mEmulator;
	private String[] mFilters;
	private boolean mAppendMode;
	/**
	 * Volatile so that the worker's reset is seen by a thread polling in checkSearchSync.
	 */
	private volatile boolean mInSearching = false;
	/**
	 * Non-matching file entries counted before a zip is rejected: the sixth such entry stops the
	 * scan, so a ROM must be among the first six file entries.
	 */
	private static final int ZIP_ENTRY_MAX=5;
	
	/**
	 * 构造方法.
	 * @param startPath
	 * @param cache
	 * @param filter
	 * @param appendMode-是否为添加模式,true表示从缓存中加载文件进入结果链表中再搜索,也就是说搜索内容会添加到原有的缓存中.
	 */
	public RomSearch(String startPath,String cache,String[] filter,boolean appendMode)
	{
		mRomList = new ArrayList<String>();		
		mFilters=filter;
		mCacheFileName=cache;
		mRootDir=startPath;
		mAppendMode=appendMode;
	}
	
	public void setEngine(EmuCore emulatorClient)
	{
		mEmulator=emulatorClient;
	}
	
    private synchronized void checkSearchSync() {
        // Polls every 200 ms while holding this object's monitor; an interrupt is logged and the
        // wait goes on.
        while (mInSearching) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mInSearching = true;
    }	

    public interface SearchListener {
        void onSearchCompleted();
    }	
    
    public void startSearch(final SearchListener listener) 
    {
        Thread t = new Thread() {
                @Override
                public void run() 
                {
                	checkSearchSync();
                	try
                	{
                		if (mAppendMode)
                		{
                			loadRomListFromCache();
                		}
                		
                		updateRomList(mRootDir);
                		saveRomListToCache(mCacheFileName);
                	}
                	catch (Exception ex)
                	{
                	}
                    // Reached after any Exception in load, scan or save, so a listener is notified
                    // even when the search failed.
                    if (listener != null) 
                    {
                        listener.onSearchCompleted();
                    }
                    // Cleared only after the listener returns.
                    mInSearching = false;
                }
        };
        t.start();
    }	
    
    /**
     * 判断这个文件是否存在于ROM列表中了.
     * @param filename
     * @return
     */
    private boolean isRomExistsInList(String filename)
    {
    	// Exact match on the absolute path string, by linear search.
    	return mRomList.contains(filename);
    }
    
	/**
	 * 装载ROM缓存.
	 */
	private void loadRomListFromCache()
	{
		// A missing cache file leaves the list empty, and the scan then starts fresh.
		mRomList.clear();
		File fc=new File(mCacheFileName);
		try {
			FileReader fr=new FileReader(fc);
			BufferedReader br=new BufferedReader(fr);
			String romFile;
			try {
				while ((romFile=br.readLine())!=null)
				{
					File romf=new File(romFile);
					// Paths whose files no longer exist are dropped from the cache here.
					if (romf.exists())
					{
						mRomList.add(romFile);
					}
				}
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * 保存ROM查找的集合到文件.
	 * @param cacheFile--缓存文件名.
	 */
	private void saveRomListToCache(String cacheFile)
	{
		File fc=new File(cacheFile);
		File fCacheDir=new File(fc.getParent());
		if (!fCacheDir.exists())
		{
			fCacheDir.mkdirs();
		}				
		try {
			fc.createNewFile();
			// FileOutputStream truncates, so the cache holds exactly the current list.
			FileOutputStream fos=new FileOutputStream(fc);
			PrintWriter pw=new PrintWriter(fos);
			for(int i=0;i<mRomList.size();i++)
			{
				pw.println(mRomList.get(i));
			}
			pw.flush();
			
			pw.close();
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	
	private void updateRomList(String dir) 
	{
		File f = new File(dir);
		if(f != null)
		{
			File[] files = f.listFiles();
			// listFiles returns null for a non-directory or unreadable path, which is skipped
			// silently.
			if(files != null)
			{
				for (int i=0; i<files.length; i++) 
				{
					File file = files[i];
					if (file.isDirectory()) 
					{
						// Depth-first recursion; subdirectory hits join the same list in listing
						// order.
						updateRomList(file.getAbsolutePath());
					} 
					else 
					{
						/*检测是否为正确的ROM文件*/
						if (accept(file)) 
						{
							mRomList.add(file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	/**
	 * 检测是否为正确的ROM文件
	 * 我们使用一个文件是否存在于列表来过滤重复的文件.否则每次操作次数过多
	 * 
	 * @param file
	 * @return
	 */
	private boolean accept(File file)
	{
		if (isRomExistsInList(file.getAbsolutePath()))
		{
			return false;
		}
		
		String name=file.getName();
		// Names are lowercased, so filters must be lowercase suffixes to match.
		name=name.toLowerCase();
		
		boolean isZip=isZipFile(name);
		if (isZip)
		{
			return acceptZip(file);
		}
		else
		{
			return acceptFile(name);
		}
	}
	
	private boolean isZipFile(String name)
	{
		return name.toLowerCase().endsWith(".zip");
	}
	
	/**检测一个非压缩文件是否符合, 单个文件可以由mFilter直接过滤
	 * 
	 * 
	 * @param file
	 * @return
	 */
	private boolean acceptFile(String file)
	{
		file=file.toLowerCase();
		
		for(String f:mFilters)
		{
			// Example: filter ".gba" accepts "hero.gba".
			if(file.endsWith(f))
			{
				return true;
			}
		}

		return false;		
	}
	
	/**
	 * 检测一个压缩文件是否符合,有2种匹配方法,如果有mEmulator,它会调用getRomInfo判断.
	 * 否则我们直接调用acceptZipJEng调用JVM的zip类做验证.
	 * 
	 * @param file
	 * @return
	 */
	private boolean acceptZip(File file)
	{
		// With an engine, its getRomInfo result alone decides; otherwise the archive is scanned in
		// Java.
		return mEmulator==null?
				acceptZipJEng(file):
					mEmulator.getRomInfo(file.getAbsolutePath(), null);
	}
	
	/**
	 * 用JVM的zip类检查压缩包的前几个文件中是否有符合过滤条件的ROM.
	 */
	private boolean acceptZipJEng(File file)
	{
		boolean canMatch=false;
		
		ZipInputStream zip;
		ZipEntry entry;
		boolean dir;
		int zipEntyCount=0;
		try {
			zip = new ZipInputStream(new FileInputStream(file));
			while (true)
			{
				try {
					// Entries come in archive order; directories are skipped without counting
					// toward the limit.
					entry = zip.getNextEntry();
				
					if (entry != null)
					{
						dir = entry.isDirectory();
						if (!dir)
						{
							if (acceptFile(entry.getName()))
							{
								canMatch=true;
								break;
							}
							else
							{
								zipEntyCount++;
								if (zipEntyCount>ZIP_ENTRY_MAX)
								{
									break;
								}
							}
						}
					}
					else
					{
						break;
					}
					
				} catch (IOException e) 
				{
					// a damaged archive
					break;
				}
			}			
			zip.close();
		} catch (IOException e) 
		{
		}
		return canMatch;
	}	
}
