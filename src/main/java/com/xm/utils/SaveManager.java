/*
 * Wraps one private SharedPreferences file as a process-wide singleton; getInstance returns null
 * until Create runs. Reads go straight to the preferences, while updateData only stages values on
 * one shared editor, so they are neither visible to getData nor saved until writeDataToFile
 * commits them.
 */
package com.xm.utils;

import android.app.Application;
import android.content.SharedPreferences;

public class SaveManager {
	private static SaveManager s_SaveManager = null;
	private final String PREFS_NAME = "XMTexasConfigFile";
	private SharedPreferences gameStoreData;
	private SharedPreferences.Editor editor;
	
	public static SaveManager getInstance() {
		return s_SaveManager;
	}
	
	/**
	 * Later calls are ignored, so the first Application passed stays bound.
	 */
	public static void Create(Application app) {
		if (s_SaveManager == null) {
			s_SaveManager = new SaveManager();
			s_SaveManager.init(app);
		}
	}
	
	private void init(Application app) {
		gameStoreData = app.getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE);
		editor = gameStoreData.edit();
	}
	
	public float getData(String key, float defValue) {
		return gameStoreData.getFloat(key, defValue);
	}
	public void updateData(String key, float value) {
		editor.putFloat(key, value);
	}
	
	public int getData(String key, int defValue) {
		return gameStoreData.getInt(key, defValue);
	}
	
	public void updateData(String key, int value) {
		editor.putInt(key, value);
	}
	
	public String getData(String key, String defValue) {
		return gameStoreData.getString(key, defValue);
	}
	
	public void updateData(String key, String value) {
		editor.putString(key, value);
	}
	
	public void writeDataToFile() {
		editor.commit();
	}
	
	
}
