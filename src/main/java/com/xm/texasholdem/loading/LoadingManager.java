/*
 * Static helpers for the loading flow that decide whether a resource file should come from bundled
 * assets or the download directory, launch activities, and shut the app down. getFilePlace blocks
 * until the resource version check has finished, then prefers whichever source holds the newer
 * resources. If the file is missing there, it falls back to the other source.
 */
package com.xm.texasholdem.loading;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class LoadingManager {
	
	private static Context m_Context = null;
	
	public static final int FIND_NULL = 0;
	public static final int FIND_IN_ASSETS = 1;
	public static final int FIND_IN_DOWNLOAD = 2;
	
	public static void init(Context _context){
		// Only the first call takes effect; later contexts are ignored.
		if (m_Context == null) {
			m_Context = _context;
			
			UpgradeUtils.init(m_Context);			
		}
	}
	
	public static boolean isHaveFileInAsset(final String fileName) {
		return UpgradeUtils.isFileExistsInAssets(fileName);
	}
	
	public static boolean isHaveFileInDownload(final String fileName) {		
		File temp = new File(UpgradeUtils.getDownloadResRoot() + File.separator + fileName);
		if (temp != null && temp.exists()) {			
			return true;
		}
		return false;
	}
	
	/**
	 * Example: assets are newer, the file is missing from assets but present in the download
	 * directory, so the result is FIND_IN_DOWNLOAD. It is FIND_NULL when neither source has the
	 * file.
	 */
	public static int getFilePlace(final String fileName) {
		
		//等待资源更新线程跑完
		while (UpgradeUtils.ismIsResVerInitFinish() != true) {
			// Polls every 100 ms with no time limit, so the caller blocks until the version check
			// finishes; interrupts are only logged.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
				
		if (UpgradeUtils.IsNewResInAssets() == true) {//如果assets里面资源版本较新, 检测assets里面的资源文件
			if (isHaveFileInAsset(fileName) == true) {
				return FIND_IN_ASSETS;
			}else {
				// assets里没有并且download里有
				if(isHaveFileInDownload(fileName) == false) {
					// 文件找不到
					return FIND_NULL;
				}else {
					return FIND_IN_DOWNLOAD;
				}
			}
		}else {//如果download中的资源版本较新，检测download中的资源文件
			if (isHaveFileInDownload(fileName) == true) {
				return FIND_IN_DOWNLOAD;
			}else {
				//download中没有并且assets中有
				if (isHaveFileInAsset(fileName) == false) {
					return FIND_NULL;
				}else {
					return FIND_IN_ASSETS;
				}
			}
		}
	}
	
	/**
	 * 启动cocos2dx界面.
	 */
	public static void startCocos2dx(Context context, Class<?> _class){
		
		UpgradeUtils.resetDlLibVersion();
		Intent intent = new Intent(context, _class);
		// NEW_TASK is required when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showMaintain(Context context, Class<?> _class){
		
		Intent intent = new Intent(context, _class);
		// CLEAR_TOP finishes any activities above an existing instance of the target so it comes
		// to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	/**
	 * 退出游戏.
	 */
	public static void exit(){
		
		// Tracked activities are finished before the process is terminated.
		finishActivitis();
	    System.exit(0);	    
	}
	
	public static void finishActivitis(){
		if (MaintainActivity.me != null) {
			MaintainActivity.me.finish();			
		}
		if (LogoXMActivity.me != null) {
			LogoXMActivity.me.finish();			
		}			
		if (MainActivity.me != null) {
			MainActivity.me.finish();
		}
	}
}
