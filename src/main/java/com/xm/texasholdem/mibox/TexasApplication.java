/*
 * Application subclass that, when the process starts, creates the save manager and resource
 * downloader with this context, stores itself for getInstance, then notifies the third-party SDK.
 */
package com.xm.texasholdem.mibox;

import android.app.Application;
import android.util.Log;

import com.xm.third.ThirdSdk;
import com.xm.utils.ResDownloader;
import com.xm.utils.SaveManager;

public class TexasApplication extends Application {
	private static TexasApplication gTexasApplication = null;
	@Override
	public void onCreate() {
		super.onCreate();
		SaveManager.Create( this );
		ResDownloader.init(this);
		gTexasApplication = this;
		Log.i("XMTexas", "Application created:" + gTexasApplication);
		ThirdSdk.OnApplicationCreate();
	}
	
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static TexasApplication getInstance()
	{
		return gTexasApplication;
	}
}
