/*
 * Tracks which native library and which resource bundle the game should use, comparing the copies
 * packaged in the APK assets with the copies downloaded into app storage. init must run first with
 * a Context, because the path helpers read mContext; it loads the persisted library load status,
 * reads version numbers from small XML files, and unzips the packaged assets into the download
 * resource root when they are newer. Downloaded resources count only when the current file listing
 * hashes to the same MD5 as the filedesc.txt written by saveFileList. The library load status
 * persists through SaveManager, so a load that started but never reported a result is rolled back
 * on the next getLibVersion call.
 */
package com.xm.texasholdem.loading;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.xm.third.ThirdSdk;
import com.xm.utils.ResDownloader;
import com.xm.utils.SaveManager;
import com.xm.utils.Utils;
import com.xm.utils.XZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class UpgradeUtils {
						
	/**
	 * Set by init; getSoLibPath, getSoLibRoot, getSoLibVersionPath and getStorageRoot dereference
	 * it directly and throw NullPointerException if init has not run.
	 */
	public  static Context        mContext;
	/**
	 * Cached versions; 0 means the version file was missing or unreadable, because every version
	 * reader returns 0 on failure.
	 */
	private static int            mApkLibVer;
	private static int            mDlLibVer;
	private static int            mAssetsResVer;
	private static int            mDlResVer;
	
	/**
	 * True only while init is running UnzipAssets; readable through ismIsAssetsInUnziping.
	 */
	private static boolean		  mIsAssetsInUnziping = false;
	private static boolean        mIsResInitFinish = false;
	private static boolean        mIsResVerInitFinish = false;
	
	public static boolean ismIsResVerInitFinish() {
		return mIsResVerInitFinish;
	}

	public static boolean ismIsResInitFinish() {
		return mIsResInitFinish;
	}

	public static boolean ismIsAssetsInUnziping() {
		return mIsAssetsInUnziping;
	}
	/**
	 * Re-reads both XML files on each call and ignores the persisted load status, unlike
	 * getLibVersion.
	 */
	public static int getSoVersion(){
		return Math.max(getDlLibVersion(), getApkLibVersion()); 
	}
	public static int getResVersion(){
		return Math.max(getDlResVersion(), getAssetsResVersion()); 
	}
					
	
	private static String             TAG = "UpgradeManager";
	//relative directory
	private static String             RES_SAVE_NAME 	= "/ximi.tmp";	
	private static String             RES_DIR		 	= "/ximitexas/ximi_res";
	/**
	 * Directories with this name, at any depth, are skipped by refreshFileList, so their contents
	 * never affect the completeness check.
	 */
	private static String             CFG_DIR_NAME = "cfg";
	private static String             RES_VERSION_FILE = "data/ResVersion.xml";
	private static String             RES_VERSION_TAG = "ResVersion";
	private static String             CFG_LIB_NAME  = "data/libcocos2dcpp.so";
	private static String             LIB_VERSION_FILE = "data/LibVersion.xml";
	private static String             LIB_VERSION_TAG = "Version";
	private static String             LIB_DL_LOAD_STATUS_TAG = "LIB_DL_LOAD_STATUS_TAG";
	
	/**
	 * Read from SaveManager only in init; the setDlLibFileLoadStatus methods write to SaveManager
	 * but not to this field, so a new status takes effect on the next init.
	 */
	private static int mDlLibFileLoadStatus;
	
	public static int SO_STATUS_LOAD_FAIL = -1;
	/**
	 * 0 is also the default returned when nothing was persisted.
	 */
	public static int SO_STATUS_NULL = 0;
	public static int SO_STATUS_LOAD_START = 1;
	public static int SO_STATUS_LOAD_SUCC = 2;
	
	public static void init(Context context) {
		mContext = context;
		mIsResInitFinish = false;
		
		try {
			Log.d(TAG, "read version");
			// The status must be loaded before getLibVersion, which branches on it.
			initDlLibFileLoadStatus();
			mApkLibVer = UpgradeUtils.getApkLibVersion();
			mDlLibVer  = UpgradeUtils.getDlLibVersion();
			mAssetsResVer  = UpgradeUtils.getAssetsResVersion();
		
			Log.d(TAG, "mApkLibVer = " + mApkLibVer);
			Log.d(TAG, "mDlLibVer = "  + mDlLibVer);
			Log.d(TAG, "mDlResVer = "  + mDlResVer);
			Log.d(TAG, "mAssetsResVer = "  + mAssetsResVer);
			mIsResVerInitFinish = true;
			mIsResInitFinish = true;
			mDlResVer = getDlResVersion();
			
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			mIsResInitFinish = true;
		}
		
	    // Example: assets version 5 and downloaded version 3 with a FullResource asset present
	    // gives an unzip; an incomplete download reads as 0 and also triggers it; equal versions
	    // do not.
	    if (mAssetsResVer > mDlResVer && isFileExistsInAssets("FullResource")) {
	    	// unzip the bundled resources only when they are newer than the downloaded ones
			mIsAssetsInUnziping = true;
			UnzipAssets();
			mIsAssetsInUnziping = false;
		}
	}
	
	public static boolean checkResValid() {
		
		return false;
	}
		
	public static boolean checkSdcardResValid() {
		
		return isFileListComplete();
	}
						
	/**
	 * Returns 0 unless the file list is complete, so a partial download is treated as no download.
	 */
	public static int getDlResVersion() {
		
		int version = 0;
		if (isFileListComplete()) {
			try {
				version =  getIntFromXml(getDownloadResRoot() + "/" +RES_VERSION_FILE, RES_VERSION_TAG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	
	public static int getAssetsResVersion() {
	
		int version = 0;
		try {
			InputStream is = getFileInAssets(RES_VERSION_FILE);
			if (is != null) {
				version =  getIntFromXml(is, RES_VERSION_TAG);
				is.close();
			}
			
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return version;
	}
	
	/**
	 * Throws FileNotFoundException for a missing file; callers catch it and keep 0.
	 */
	public static int getIntFromXml(String file_name, String tag) throws Exception
	{
		int version = 0;
		
		InputStream xml   = new FileInputStream(new File(file_name));
		if (xml != null) {
			
			try {
				version =  getIntFromXml(xml, tag);
			} finally {
				xml.close();
			}
		}
		
		return version;
	}
	
	/**
	 * Walks the whole document, so the last element named tag wins, and it takes that element's
	 * first attribute whatever its name: <ResVersion v="12"/> gives 12. A non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getIntFromXml(InputStream xml, String tag) throws Exception
	{
		int version = 0;
		
		XmlPullParser pullParser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例    
		pullParser.setInput(xml, "UTF-8"); //设置输入流 并指明编码方式  

		int event = pullParser.getEventType();        
		while (event != XmlPullParser.END_DOCUMENT) {  
			switch (event) {    
			case XmlPullParser.START_DOCUMENT:    

				break;  
			case XmlPullParser.START_TAG:    
				if (tag.equals(pullParser.getName())) {    

					version = Integer.valueOf(pullParser.getAttributeValue(0));    
				}    
				break;    
			case XmlPullParser.END_TAG: 

				break;    
			}    
			event = pullParser.next();  
		}  
					
		return version;
	}
	
	private static void initDlLibFileLoadStatus() {
		mDlLibFileLoadStatus = SaveManager.getInstance().getData(LIB_DL_LOAD_STATUS_TAG, 0);
	}
	
	public static void setDlLibFileLoadStatus_Start() {
		
		SaveManager.getInstance().updateData(LIB_DL_LOAD_STATUS_TAG, SO_STATUS_LOAD_START);
		SaveManager.getInstance().writeDataToFile();
	}
	
	public static void setDlLibFileLoadStatus_Succ() {
		SaveManager.getInstance().updateData(LIB_DL_LOAD_STATUS_TAG, SO_STATUS_LOAD_SUCC);
		SaveManager.getInstance().writeDataToFile();
	}
	
	public static void setDlLibFileLoadStatus_Fail() {
		SaveManager.getInstance().updateData(LIB_DL_LOAD_STATUS_TAG, SO_STATUS_LOAD_FAIL);
		SaveManager.getInstance().writeDataToFile();
	}
	
	/**
	 * FAIL or NULL gives the APK version. START means an earlier load never reported a result, so
	 * the downloaded library and its version file are deleted, FAIL is persisted, and the APK
	 * version is used. SUCC gives the larger version: APK 3 and download 5 yields 5.
	 */
	public static int getLibVersion() {
		Log.d(TAG, "getLibVersion");
		int ver = mApkLibVer;
		
		if (mDlLibFileLoadStatus == SO_STATUS_LOAD_FAIL) {
			Log.d(TAG, "mDlLibFileLoadStatus == SO_STATUS_LOAD_FAIL");
			ver = mApkLibVer;
			mDlLibVer = -1;
		}
		else if (mDlLibFileLoadStatus == SO_STATUS_NULL) {
			Log.d(TAG, "mDlLibFileLoadStatus == SO_STATUS_NULL");
			ver = mApkLibVer;
			mDlLibVer = 0;
		}
		else if (mDlLibFileLoadStatus == SO_STATUS_LOAD_START)  {
			Log.d(TAG, "mDlLibFileLoadStatus == SO_STATUS_LOAD_START");
			ver = mApkLibVer;
			rmFile(getSoLibPath());
			rmFile(getSoLibVersionPath());
			mDlLibVer = -1;
			setDlLibFileLoadStatus_Fail();
		}
		else {
			Log.d(TAG, "max(mApkLibVer = " + mApkLibVer + ", mDlLibVer = "  + mDlLibVer + ")");
			ver = Math.max(mApkLibVer, mDlLibVer);
		}

		return ver;
	}
						
	/**
	 * Refreshes all four cached versions; ties go to the assets, so APK 4 and download 4 returns
	 * true.
	 */
	public static boolean isLoadLibInAssets() {
		
		mApkLibVer = getApkLibVersion();
		mDlLibVer  = getDlLibVersion();
		mDlResVer = getDlResVersion();
		mAssetsResVer = getAssetsResVersion();
		return mApkLibVer >= mDlLibVer;
	}
	
	private static int getApkLibVersion() {

		int version = 0;
		try {
			
			// A missing asset gives a null stream; the exception that follows is caught and 0
			// returned.
			InputStream is  = getFileInAssets(LIB_VERSION_FILE);
			version = getIntFromXml(is, LIB_VERSION_TAG);
			is.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	private static int getDlLibVersion() {

		int version = 0;
		try {
			
			version = getIntFromXml(getSoLibVersionPath(), LIB_VERSION_TAG);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	public static void resetDlLibVersion() {
		mDlLibVer  = getDlLibVersion();
	}
	
	public static String getSoLibPath() {
		return mContext.getFilesDir() + "/" + CFG_LIB_NAME;
	}
	
	public static String getSoLibRoot() {
		
		return mContext.getFilesDir().getAbsolutePath();
	}
	
	public static String getSoLibVersionPath() {
		
		return mContext.getFilesDir() + "/" + LIB_VERSION_FILE;
	}
	
	/**
	 * Sets mode 700 on the library path and returns true once the chmod process is launched,
	 * without waiting for it.
	 */
	static boolean makeLibFile(String src) {
		boolean ret = false;
		String des = getSoLibPath();
		
		try {
			chmod(des);
			ret = true;
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Phones use internal files; other devices use external storage when it is mounted and
	 * writable, and fall back to internal files otherwise.
	 */
	static String getStorageRoot() {
	
		String root = null;
		if (Utils.DeviceIsPhone()){
			root =  mContext.getFilesDir().getAbsolutePath();
		}
		else {
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED); // isCardExist
			if (sdCardExist)
			{
				sdDir = Environment.getExternalStorageDirectory();// get root dir
			}

			if(sdDir != null && sdDir.canWrite()){
				root = sdDir.getAbsolutePath();
			}
			else{
				root = mContext.getFilesDir().getAbsolutePath();
			}
		}
		
		Log.d(TAG, root);
		return root;
	}
	
	public static String getDownloadResRoot() {
		
		return ResDownloader.getDownloadResRoot();
	}
	
	public static String getDownloadTempName(int type){
		
		String channel_id = ThirdSdk.getChannelId();
		// Example: channel "abc" and type 2 give root + "/ximi.tmp" + "abc_2".
		return  getStorageRoot() + RES_SAVE_NAME + channel_id + "_" + type;
	}
	
	/**
	 * Writes the list's toString, bracketed and comma-separated absolute paths, excluding
	 * filedesc.txt itself so a rewrite does not list the old copy.
	 */
	public static boolean saveFileList()
	{
		boolean ret = true;
		ArrayList<String> filelist = new ArrayList<String>();
		refreshFileList(filelist, getDownloadResRoot());
		String writeFileName = getDownloadResRoot() + "/filedesc.txt";
		filelist.remove(writeFileName);
		File writeFile = new File(writeFileName);
		try {
			writeFile.createNewFile();
			FileWriter fw = new FileWriter(writeFile);
			fw.write(filelist.toString());
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * The saved file holds exactly the listing string, so the two hashes match only when the same
	 * paths appear in the same order; file contents are not checked.
	 */
	private static boolean isFileListComplete() {
		boolean isComplete = false;
		String writeFileName = getDownloadResRoot() + "/filedesc.txt";
		File savedFile = new File(writeFileName);
		if(!savedFile.exists()) return isComplete;
		ArrayList<String> filelist = new ArrayList<String>();
		refreshFileList(filelist, getDownloadResRoot());
		filelist.remove(writeFileName);

		String fileString = filelist.toString();
		String listMD5 = getStringMD5(fileString);
		String savedListMD5 = getFileMD5(savedFile);
		isComplete = listMD5.equals(savedListMD5);
		return isComplete;
	}

	/**
	 * Appends absolute paths of regular files depth-first; a directory that cannot be listed
	 * returns null and is skipped.
	 */
	private static void refreshFileList(ArrayList<String> filelist, String strPath) {

		File dir = new File(strPath);
		File[] files = dir.listFiles();

		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if(files[i].getName().compareTo(CFG_DIR_NAME) == 0)
					continue;
				refreshFileList(filelist, files[i].getAbsolutePath());
			} else {
				filelist.add(files[i].getAbsolutePath());
			}
		}

	}

	private static String getFileMD5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// BigInteger hex drops leading zeros; getStringMD5 does the same, so the comparison stays
		// consistent. A non-file gives null, which never equals a computed hash.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	private static String getStringMD5(String string) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}
	
	/**
	 * Launches the command without waiting for it to finish.
	 */
	static void chmod(String filename) throws IOException
	{
    	String cmd = "chmod 700 " + filename;
    	Runtime runtime = Runtime.getRuntime(); 
    	runtime.exec(cmd); 
	}

	static void rmFile(String file_path)
	{
		File f = new File(file_path);
		if (f.exists() && f.isFile())
			f.delete();
	}
	
	/**
	 * Returns null on any failure; the caller must close a non-null stream.
	 */
	public static InputStream getFileInAssets(String file){
		InputStream is = null;
		try {
			is = mContext.getResources().getAssets().open(file);
		} catch (Exception e) {
			
		}
		
		return is;
	}
	
	public static boolean isFileExistsInAssets(String file){
		boolean isexist = false;
		try {
			InputStream is = UpgradeUtils.mContext.getResources().getAssets().open(file);
			is.close();
			isexist = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isexist;
	}
	
	/**
	 * Returns 0 for a missing path or a directory.
	 */
	public static long getFileLength(String file_path){
		
		File f = new File(file_path);
		if (f.exists() && f.isFile())
			return f.length();
		else
			return 0;
		
	}

	//清空文件夹
	public static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath); //删除完里面所有内容
			new File(folderPath).delete(); //删除空文件夹
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	}
	//清空文件夹内的所有文件和文件夹
	public static boolean delAllFile(String path) {
		// Returns true only if at least one subdirectory was removed; deleting plain files alone
		// leaves false.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// The subdirectory is emptied, then delFolder empties it again and removes it.
				delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
				delFolder(path+"/"+ tempList[i]);//再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * The destination is cleared first. Returns when the mv has finished.
	 */
	static void mvFolder(String src, String dest) throws IOException, InterruptedException
	{
		
		delFolder(dest);
		String cmd = "mv "+ src + " " + dest;
		
		Runtime runtime = Runtime.getRuntime(); 
		runtime.exec(cmd).waitFor(); 
	}
	
	//unzip the assets folder of the installed package into the storage root, then move it to the download resource root
	public static boolean UnzipAssets(){
		
		String path = "assets";
		try {
			Log.d(TAG, "start unzip");
			XZip.UnZipFolder(Utils.getAppPath(), path, getStorageRoot());
			Log.d(TAG, "unzip success");
			UpgradeUtils.mvFolder(getStorageRoot()+"/" + path, UpgradeUtils.getDownloadResRoot());
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		
		// mvFolder has waited for the move, so the file list is recorded from the moved files.
		UpgradeUtils.saveFileList();
		return true;
	}
						
	/**
	 * dest is a file name inside the app's private files directory, not a path.
	 */
	static void copyFile(Context context, String src, String dest) throws IOException {
		 
		// 根据路径打开输入流
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = null;
		try {
			// 初始化写操作 d打开一个已有的文件进行编辑，如果该文件不存在，则新建一个
			fos = context.openFileOutput(dest, Context.MODE_PRIVATE);
			byte []buffer = new byte[fis.available()];
			fis.read(buffer);
			fos.write(buffer);
		} finally {
			fis.close();
			if (fos != null) fos.close();
		}
	} 
	
	/**
	 * Returns the value cached by init or isLoadLibInAssets, without re-reading files.
	 */
	public static int getDlResVer()
	{
		Log.d(TAG, "getDlResVer");
		Log.d(TAG, "mDlResVer = " + mDlResVer);
		
		return mDlResVer;
	}
	
	public static int getAssetsResVer()
	{
		Log.d(TAG, "getAssetsResVer");
		Log.d(TAG, "mAssetsResVer = " + mAssetsResVer);
		
		return mAssetsResVer;
	}
	
	public static int getResVer()
	{
		Log.d(TAG, "getResVer");
		Log.d(TAG, "mDlResVer = " + mDlResVer + "; " + "mAssetsResVer = " + mAssetsResVer);
		return mDlResVer > mAssetsResVer ? mDlResVer : mAssetsResVer;
	}
	
	public static boolean isResInitFinish()
	{
		return mIsResInitFinish;
	}
	
	/**
	 * Ties count as newer here, unlike the strict comparison init uses before unzipping.
	 */
	public static boolean IsNewResInAssets()
	{
		Log.d(TAG, "mAssetsResVer=" + mAssetsResVer);
		Log.d(TAG, "mDlResVer=" + mDlResVer);
		return mAssetsResVer >= mDlResVer;
	}
	
}
