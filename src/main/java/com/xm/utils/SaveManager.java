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
	
	public float getData(String sVari, float nGetValue) {
		float nValue = gameStoreData.getFloat(sVari, nGetValue);
		return nValue;
	}
	public void updateData(String sVari, float fValue) {
		editor.putFloat(sVari, fValue);
	}
	
	public int getData(String sVari, int nGetValue) {
		int nValue = gameStoreData.getInt(sVari, nGetValue);
		return nValue;
	}
	
	public void updateData(String sVari, int fValue) {
		editor.putInt(sVari, fValue);
	}
	
	public String getData(String sVari, String nGetValue) {
		String nValue = gameStoreData.getString(sVari, nGetValue);
		return nValue;
	}
	
	public void updateData(String sVari, String fValue) {
		editor.putString(sVari, fValue);
	}
	
	public void writeDataToFile() {
		editor.commit();
	}
	
	
}
