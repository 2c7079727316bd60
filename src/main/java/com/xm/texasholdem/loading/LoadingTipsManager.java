/*
 * Loads loading-screen tips from loadingtips.xml and hands them out at random. The constructor
 * parses at once, reading from assets or the download directory depending on
 * LoadingManager.getFilePlace, which may block until the resource version check finishes. Each
 * TipsString element becomes a TipsBean in tipsList, and getNextTips picks one of them at random.
 */
package com.xm.texasholdem.loading;

import android.util.Log;
import android.util.Xml;

import com.xm.texasholdem.mibox.TexasApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class LoadingTipsManager {
	private final static String TAG_XMDDZ = "XMDdz";
	
	/** tips文件名。*/
	private final String TIPS_FILE_NAME = "data/loadingtips.xml";
	/** tips xml如果放在assets目录.*/
	private final String TIPS_PATH_ASSETS =  "data/loadingtips.xml";
	/** tips xml如果从网络下载的话。*/
	private String TIPS_PATH_DOWNLOAD = UpgradeUtils.getDownloadResRoot() + File.separator + TIPS_FILE_NAME;
	/**
	 * The download path field is initialized before the constructor body runs, so it is fixed once
	 * per instance.
	 */
	private Random mRandom;
	
	
	/** 文件中的提示列表。*/
	private List<TipsBean> tipsList = new ArrayList<TipsBean>();
	
	public LoadingTipsManager(){
		// 先解析文件内容。
		parseTipsFromFile();		
		// Parsing runs before mRandom is set; getNextTips checks mRandom for null and returns null
		// until it is set.
		mRandom = new Random();		
	}
	
	/**
	 * 从xml文件中解析tips文本内容放到列表中.
	 */
	private boolean parseTipsFromFile() {
		boolean bParseRet = false;
		// Only one source is read; if the chosen file fails to open, the other source is not
		// tried.
		int iFilePlace = LoadingManager.getFilePlace(TIPS_FILE_NAME);
		switch(iFilePlace) {
		case LoadingManager.FIND_NULL:
			Log.i(TAG_XMDDZ, "loading tips xml file not found!");
			break;
		case LoadingManager.FIND_IN_ASSETS:
			bParseRet = parseFromAssets();
			break;
		case LoadingManager.FIND_IN_DOWNLOAD:
			bParseRet = parseFromDownload();
			break;
		}
		return bParseRet;
		
	}
		
    /**
     * Returns true whenever the stream is non-null, even if parsing stops early on an exception;
     * tips read before the error stay in the list.
     */
    private boolean parse(final InputStream is) {
    	boolean bRet = false;
    	
    	if (is != null) {
	    	try { 
	    		XmlPullParser parser = Xml.newPullParser(); 
	    		parser.setInput(is, "UTF-8");
	    		
	            int event = parser.getEventType();
		        
	            while (XmlPullParser.END_DOCUMENT != event) { 
	            	switch (event) {
	            	case XmlPullParser.START_DOCUMENT:
	            		break;
	            	case XmlPullParser.START_TAG:
	            		if("TipsString".equals(parser.getName())) {
	            			TipsBean bean = new TipsBean();
	            			// The first attribute is taken whatever its name, e.g. <TipsString
	            			// text="Hello"/> yields "Hello".
	            			bean.setContent(parser.getAttributeValue(0));
	            			tipsList.add(bean);
	            		}	
	            		break;
	            	case XmlPullParser.END_TAG:
	            		
	            		break;
	            	}
	            	event = parser.next();
	            }  
	    	} catch (Exception e) { 
	            e.printStackTrace(); 
	    	}
	    	try {
	    		// The stream is closed whether or not parsing succeeded.
	    		is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	bRet = true;
    	}
    	return bRet;
    }
	
	/**
	 * 从assets目录解析 loadingtips.xml 文件。放到tipsList中。
	 */
	private boolean parseFromAssets() {
		InputStream is = null;
		try {
			is = TexasApplication.getInstance().getResources().getAssets().open(TIPS_PATH_ASSETS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When opening fails, is stays null and parse returns false, leaving the list empty.
		return parse(is);
	}
	
	/**
	 * 从下载目录加载 loadingtips.xml 文件。放到tipsList中。
	 */
	private boolean parseFromDownload() {
		InputStream is = null;
		try {
			is = new FileInputStream(TIPS_PATH_DOWNLOAD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parse(is);
	}
	
	

	//获取提示文件的列表
	public List<TipsBean> getTipsList(){
		return tipsList;
	}
	
	// 获取下一条提示信息。
	public String getNextTips(){
		String retStr = null;
		if (mRandom != null && tipsList.size() > 0){
			// The index falls in 0..size-1 and may repeat across calls; with an empty list the
			// method returns null.
			int index = mRandom.nextInt(tipsList.size());
			retStr = tipsList.get(index).mContent;
		}
		return retStr;
	}
	
	/**
	 * tips模型，对应于loadingtips.xml文件中的一条tips。
	 *
	 */
	public class TipsBean {		
		
		/** 显示的tips内容*/
		private String mContent;
		
		public String getContent(){
			return mContent;
		}
		
		public void setContent(String content){
			mContent = content;
		}
	}
}
