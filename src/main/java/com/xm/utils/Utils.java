package com.xm.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.xm.texasholdem.mibox.TexasApplication;
import com.xm.texasholdem.shafa.R;

import java.io.File;

public class Utils {
	/** What XMTexas's monitors last reported: battery per cent, battery status, signal level 0-4. */
	public static int mBatteryLevel = -1;
	public static int mBatteryStatus = -1;
	public static int mMobileSignalLevel = 0;

	/**
	 * 18 gives the device model; 35 gives the index of the gateway host (string server_id).
	 */
	public static String getDeviceInfo(int type) {
		switch (type) {
		case 18:
			return Build.MODEL;
		case 35:
			return TexasApplication.getInstance().getString(R.string.server_id);
		default:
			return "";
		}
	}

	public static void setBatteryLevel(int level) {
		mBatteryLevel = level;
	}

	public static void setBatteryStatus(int status) {
		mBatteryStatus = status;
	}

	public static void setMobileSignalLevel(SignalStrength signalStrength) {
		mMobileSignalLevel = signalStrength.getLevel();
	}

	public static boolean isWifiConnect() {
		ConnectivityManager cm = (ConnectivityManager) TexasApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Opens the package installer on the downloaded APK.
	 */
	public static void installApk(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * A device with a phone radio counts as a phone; TV boxes have none.
	 */
	public static boolean DeviceIsPhone() {
		TelephonyManager tm = (TelephonyManager) TexasApplication.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The installed package's file, whose assets folder UpgradeUtils unzips.
	 */
	public static String getAppPath() {
		return TexasApplication.getInstance().getApplicationInfo().sourceDir;
	}
}
