/*
 * Keeps one ROM's cheat codes in step across an in-memory list, the native emulator core and an
 * XML file beside the ROM. The constructor derives that file's path and loads it, registering
 * enabled entries with the core. Adding, removing and toggling change the list and the core
 * together and set a modified flag that saveToXml checks before writing. destroy saves, withdraws
 * enabled codes from the core and empties the list.
 */
package com.norvarix.gameshark;

import android.util.Log;
import android.util.Xml;

import com.norvarix.EmuCore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class GameShark {
	private static final boolean DBG = false;
	private static final String LOG_TAG = "GameShark";
	private static final String GAME_SHARK_FILE_EXT = ".gsk";
	
	private static final String XML_ENCODING = "UTF-8";

    private static final String XML_CHEAT_TAG = "game_shark";
    private static final String XML_CHEAT_ITEM = "list";
    private static final String XML_CHEAT_CODE = "code";
    private static final String XML_CHEAT_NAME = "name";
    private static final String XML_CHEAT_DISABLE = "disabled";
    
	private ArrayList<CheatItem> items = new ArrayList<CheatItem>();
	private File mGameSharkXmlFile;
	private boolean modified;
	
	public GameShark(String romPath) {
		// Example: a ROM at roms/game.gba gives roms/game.gsk, and a path without a dot gets .gsk
		// appended to the whole path.
		String xmlPath = romPath;
		int position = xmlPath.lastIndexOf('.');
		if (position >= 0) {
			xmlPath = xmlPath.substring(0, position);
		}
		xmlPath = xmlPath+GAME_SHARK_FILE_EXT;
		mGameSharkXmlFile = new File(xmlPath);		
		loadFromXml();
	}
	
	/**
	 * Returns the live list, so edits made through it skip both the core and the modified flag.
	 */
	public final List<CheatItem> getAll() {
		return items;
	}
	
	public void setModifiedFlag() {
		modified = true;
	}
	
	public CheatItem addCheat(String name, String code) {
		Log.d("KIM", "CheatItem, add cheat..." + code);
		// Null comes back for an empty code or one the core rejects, and only a success marks the
		// list modified.
		CheatItem item = addCheat(name, code, true);
		if (item != null) {
			modified = true;
		}
		return item;
	}

	/**
	 * addToNative decides whether the core sees the code and also sets the item's enabled flag, so
	 * loading keeps disabled entries without registering them.
	 */
	private CheatItem addCheat(String name, String code,	boolean addToNative) {
		CheatItem item = null;
		if (code == null || code.length() == 0) {
			return item;
		}
		
		Log.d("CHEAT", "add cheat code " + code + ", enabled=" + addToNative);
		
		if (addToNative && !addCheatCode(code)) {
			return item;
		}		
		
		// An empty name is kept as null, so it is saved without a name attribute and shown as no
		// name.
		if ("".equals(name)) name = null;
		item = new CheatItem();
		item.enabled = addToNative;
		item.mCheatCode = code;
		item.mCheatName = name;
		items.add(item);
		
		return item;
	}
	
	public void removeCheat(int index) {
		// A bad index throws here, before the core or the list is touched; disabled items were
		// never registered, so the core is not asked to remove them.
		CheatItem item = items.get(index);
		if (item.enabled) {
			removeCheatCode(item.mCheatCode);
		}
		items.remove(index);
		modified = true;
	}
	
	public void enableCheat(int position, boolean enabled){
		CheatItem item = items.get(position);
		// Matching state returns early, so a code is never registered twice or removed when
		// absent.
		if (item.enabled == enabled) {
			return;
		}
		
		item.enabled = enabled;
		if (enabled) {
			// a code the core refuses stays disabled
			item.enabled = addCheatCode(item.mCheatCode);
		}
		else{
			removeCheatCode(item.mCheatCode);
		}
		// Set even when the core refused the code and the item stayed disabled.
		modified = true;
	}
	
	private void loadFromXml() {
		BufferedInputStream istream = null;
		try {
			istream = new BufferedInputStream(new FileInputStream(mGameSharkXmlFile));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(istream, XML_ENCODING);
			
	        for (int event = parser.getEventType();
		        event != XmlPullParser.END_DOCUMENT;
		        event = parser.next()) {
	        	if (event == XmlPullParser.START_TAG && 
	        			parser.getName().equals(XML_CHEAT_ITEM)) {
	        		String code = parser.getAttributeValue(null, XML_CHEAT_CODE);
	        		String name = parser.getAttributeValue(null, XML_CHEAT_NAME);
	        		String disable = parser.getAttributeValue(null, XML_CHEAT_DISABLE);
	        		// A missing disabled attribute, or any value but true, means the entry is
	        		// enabled, and an entry with no code is skipped by addCheat.
	        		addCheat(name, code, !"true".equals(disable));
		        }
	        }
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			// A missing file just means no cheats, and other errors keep the items read so far.
			e.printStackTrace();
		} finally {
			try {
				if (istream != null) {
					istream.close();
				}				
			} catch (FileNotFoundException e) {
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Loading puts the list in step with the file, so even a partial load counts as
		// unmodified.
		modified = false;
	}

	public void saveToXml() {
		if (!modified) return;
		
		// nothing left to save: drop the file instead of writing an empty list
		if (items.size() == 0 && mGameSharkXmlFile.delete()) return;
		
		// If the delete fails, an empty game_shark root is written instead.
		FileOutputStream fout = null;
		BufferedOutputStream bos = null;
		try {
			fout = new FileOutputStream(mGameSharkXmlFile);
			bos = new BufferedOutputStream(fout);
			
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(bos, XML_ENCODING);
			serializer.startDocument(null, null);
			
			// Layout: one game_shark root holding a list element per item, with disabled written
			// only when the item is off and name only when it is set.
			serializer.startTag(null, XML_CHEAT_TAG);
			for (CheatItem cheat : items) {
				serializer.startTag(null, XML_CHEAT_ITEM);
				if (!cheat.enabled) {
					serializer.attribute(null, XML_CHEAT_DISABLE, "true");
				}
				serializer.attribute(null, XML_CHEAT_CODE, cheat.mCheatCode);
				if (cheat.mCheatName != null) {
					serializer.attribute(null, XML_CHEAT_NAME , cheat.mCheatName);
				}
				serializer.endTag(null, XML_CHEAT_ITEM);
			}
			serializer.endTag(null, XML_CHEAT_TAG);
			serializer.endDocument();
			// only a written file clears the flag, so a failed save is tried again
			modified = false;
		} catch (Exception e) {
		}
		finally{
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e2) {
			}
		}
	}
	
	public void destroy() {
		// Saving first records the current enabled flags; the loop then withdraws enabled codes
		// from the core without touching the list, which is cleared afterwards.
		saveToXml();
		int size = items.size();
		while (--size >= 0) {
			CheatItem item = items.get(size);
			if (item.enabled) {
				removeCheatCode(item.mCheatCode);
			}
		}
		items.clear();
	}
	
	public boolean addCheatCode(String code) {
		if(EmuCore.getInstance() == null) {
			Log.d(LOG_TAG, "EmuCore is null (addCheatCode)");
		} else {
			Log.d(LOG_TAG, "EmuCore is NOT null (addCheatCode)");
		}
		Log.d("KIM", "add cheat code =" + code);
		// The result is the core's verdict, and false makes callers drop a new code or keep an
		// existing one disabled.
		return EmuCore.getInstance().nativeAddCheat(code);
	}

	public void removeCheatCode(String code) {
		EmuCore.getInstance().nativeRemoveCheat(code);
	}
	
	public class CheatItem {
		 @Override
		 public String toString() {
			 if (mCheatName == null) {
				 return "no name\n"+ mCheatCode;
			 }
			 
			return mCheatName + "\n" + mCheatCode;
		 }
		 
		public String mCheatCode;
		public String mCheatName;
		public boolean enabled;
	}
}
