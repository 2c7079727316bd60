/*
 * Cocos2d-x activity that loads the native game library, either a downloaded copy or the one
 * bundled in the APK, then sets up the engine, reports the device model and feeds battery and
 * mobile-signal readings into Utils. Static entry points only post message codes to a Handler
 * created in onCreate. That Handler then runs the matching login, pay or download call on the main
 * thread. Payment details pass through the static s_PaymentContent array, which payFee fills
 * before posting SDK_PAY.
 */
package com.xm.texasholdem.mibox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.xm.texasholdem.loading.UpgradeUtils;
import com.xm.third.ThirdSdk;
import com.xm.third.ThirdSdkCode;
import com.xm.utils.ResDownloader;
import com.xm.utils.Restart;
import com.xm.utils.Utils;

import java.io.File;
import java.util.StringTokenizer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxMessages;
import org.cocos2dx.lib.Cocos2dxMusic;

public class XMTexas extends Cocos2dxActivity{
	private static final String Tag = "XMTexasActivity";
	
	/**
	 * Assigned in onCreate; every static method that posts messages dereferences it, so none of
	 * them may be called before onCreate.
	 */
	static JniHandlerListener jnihandlerListener;
	
	public static Context mContext;
	public static XMTexas mXMDdz;

	/**
	 * Filled by payFee with the tokens of the payment string; the UserInfo_*_IDX constants name
	 * the slot positions.
	 */
	public static String[] s_PaymentContent = new String[10];
	public static int   UserInfo_APPID_IDX 			= 0;
	public static int	UserInfo_UID				= 1;
	public static int	UserInfo_ORDERID_IDX		= 2;
	public static int 	UserInfo_PRICE_IDX			= 3;
	public static int	UserInfo_GOODSID_IDX		= 4;
	public static int	UserInfo_GOODSNUM_IDX		= 5;
	public static int	UserInfo_GOODSNAME_IDX		= 6;
	public static int	UserInfo_PAYTYPE_IDX		= 7;
	public static int	UserInfo_GOODSIMG_IDX		= 8;
	public static int	UserInfo_THIRDID_IDX		= 9;
	
	public static String sUserInfoJsonMsg = "";
	
	public static boolean bLoginSdk = false;
	public static boolean bIsPay = false;
	
	/**
	 * Message codes handled by JniHandlerListener, where 0 means SDK init; the download codes
	 * carry a string payload in msg.obj.
	 */
	private static int SDK_LOGIN = 1;
	private static int SDK_PAY = 5;	
	private static int START_RES_DOWNLOAD = 8;
	private static int END_RES_DOWNLOAD = 9;
	private static int SET_DOWNLOAD_TYPE = 10;
	private static int SET_DOWNLOAD_VERSION = 11;
	
	static String sTag = "";
	
	private TelephonyManager mTel;
	private PhoneStateListener mMobielStateListener;
	
	private BroadcastReceiver mBatteryLevelRcvr;
	private IntentFilter mBatteryLevelFilter;
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			ThirdSdkCode.thirdSdkPay();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		Log.i(Tag, "onCreate");
		
		// Resetting the library version and loading native code both happen before super.onCreate,
		// so the library is in memory before the base activity's setup runs.
		UpgradeUtils.resetDlLibVersion();
		loadGameLib();
		
		super.onCreate(savedInstanceState);
		mContext = this;	
		mXMDdz = this;
		ResDownloader.init(mContext);
		Restart.mainActivity=this;
		jnihandlerListener = new JniHandlerListener();
		Cocos2dxMusic.InitCocos2dxMusic(this);
		getDeviceModel();
		monitorBatteryState();
		monitorMobileState();
		monitorWifiStatus();
		ThirdSdk.OnCocos2dxActivityCreate();
	}
	
	

	/**
	 * Chooses between the bundled library and a downloaded .so at UpgradeUtils' path, recording
	 * each outcome through the UpgradeUtils status setters.
	 */
	protected void loadGameLib() {
		if (UpgradeUtils.isLoadLibInAssets()) {
			Log.i(Tag, "load system files");
			System.loadLibrary("cocos2dcpp");
		} else {
			String filePath = UpgradeUtils.getSoLibPath();
			File soFile = new File(filePath);
			if (soFile.exists()) {
				try {
					Log.i(Tag, "load lib in files");
					System.load(soFile.getAbsolutePath());
					UpgradeUtils.setDlLibFileLoadStatus_Succ();
				} catch (Throwable e) {
					// A library that will not link is marked failed; the bundled one runs instead.
					Log.d(Tag, e.toString());
					UpgradeUtils.setDlLibFileLoadStatus_Fail();
					System.loadLibrary("cocos2dcpp");
				}
			} else {
				// Nothing is loaded in this branch; only the download status is set to start.
				Log.i(Tag, "error: no lib file" + filePath);
				UpgradeUtils.setDlLibFileLoadStatus_Start();
			}
		}
	}
	
	@Override
	public void onDestroy() {	
		// Undoes the battery and signal registrations made in onCreate before the base teardown
		// runs.
		unregisterReceiver(mBatteryLevelRcvr);
		if (mTel != null) {
			mTel.listen(mMobielStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		Log.i(Tag, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		Log.i(Tag, "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * Only logs both arguments and keeps the message in sTag.
	 */
	public static void sendJniMessage(String sCallInfo, String sMessage) {
		Log.e("test", "sCallInfo = " + sCallInfo);
		Log.e("test", "sMessage = " + sMessage);

		sTag = sMessage;
	}

	public static void initSdkMessage() {
		jnihandlerListener.sendEmptyMessage(0);
	}

	/**
	 * A null or empty content posts a bare code; otherwise the string rides in msg.obj, e.g. event
	 * 10 with "2" leads to setDownloadType(2).
	 */
	public static void sendMessageFromJni(int event, String content) {
		if (content == null || content.length() == 0) {
			jnihandlerListener.sendEmptyMessage(event);
		} else {
			jnihandlerListener.sendMessage(jnihandlerListener.obtainMessage(event, content));
		}
	}

	public void endResLoad() {
		ResDownloader.endDownload();
	}

	public void startResLoad(String url) {
		ResDownloader.startDownload(url);
	}

	public void setDownloadType(int type){
		ResDownloader.setDownloadType(type);
	}
	
	public void setDownloadVersion(int ver){
		ResDownloader.setDownloadVersion(ver);
	}

	private void initSDK() {
		Log.i(Tag, "initSdk");
	}
	
	public static void login() {
		jnihandlerListener.sendEmptyMessage(SDK_LOGIN);
	}

	private void sdkLogin() {
		Log.i("SDK", "sdkLogin");
		ThirdSdk.thirdSdkLogin();
	}	

	public static void payFee(String userInfo) {
		// StringTokenizer treats "_$_" as a set of delimiter characters, not a sequence, so
		// "a_$_b" gives "a","b", and a field containing '_' or '$' is split too.
		StringTokenizer token = new StringTokenizer(userInfo, "_$_");
		int index = 0;
		while (token.hasMoreTokens()) {
			s_PaymentContent[index++] = token.nextToken();
		}
		
		// Since bLoginSdk is set to true right before the test, the else branch runs and SDK_PAY
		// is posted.
		bLoginSdk = true;
		if (bLoginSdk == false) {				
			login();
		} else {
			jnihandlerListener.sendEmptyMessage(SDK_PAY);
		}
	}
	
	private void sdkPay() {
		ThirdSdk.thirdSdkPay();
	}	
	
	private void sdkGoToCenter() {
		
	}
	
	private void getDeviceModel()
	{
		// The model is cut to five characters and trimmed, so "MiBOX3" matches and sends 1; a
		// string shorter than five characters sends 0.
		String sDeviceModel = Utils.getDeviceInfo(18);
		if ( sDeviceModel.length() >= 5 ) {
			sDeviceModel = sDeviceModel.substring(0, 5);
			sDeviceModel = sDeviceModel.trim();
			
			if ( sDeviceModel.equals("MiBOX") ) {
				Cocos2dxMessages.SendMessgesI(18, 1);
			} else {
				Cocos2dxMessages.SendMessgesI(18, 0);
			}
		} else {
			Cocos2dxMessages.SendMessgesI(18, 0);
		}
	}
	
	
	private void monitorBatteryState()
	{
		mBatteryLevelRcvr = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int status = intent.getIntExtra("status", -1);
				// Example: level 45 with scale 50 gives (45*100)/50 = 90; a missing extra leaves
				// the level at -1.
				int level = -1; // percentage, or -1 for unknown
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}

				Utils.setBatteryLevel(level);
				Utils.setBatteryStatus(status);
			}
		};

		mBatteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryLevelRcvr, mBatteryLevelFilter);
	}

	/**
	 * Forwards each signal-strength change to Utils.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * 手机信号值改变
		 */
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			Utils.setMobileSignalLevel(signalStrength);
		}
	}
	
	private void monitorWifiStatus()
	{
		
	}
	
	private void monitorMobileState()
	{
		// The listener is registered only if TelephonyManager is available; onDestroy checks the
		// same null before unregistering.
		mMobielStateListener = new MyPhoneStateListener();
		mTel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (mTel != null) {
			mTel.listen(mMobielStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getInstance()
	{
		return mContext;
	}


	/**
	 * Built on the main thread in onCreate, so handleMessage runs there and calls that activity's
	 * instance methods; codes without a branch are ignored.
	 */
	public class JniHandlerListener extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				initSDK();
			} else if (msg.what == SDK_LOGIN) {
				sdkLogin();
			} else if (msg.what == SDK_PAY) {
				sdkPay();
			} else if ( msg.what == START_RES_DOWNLOAD) {
				// A START_RES_DOWNLOAD sent with empty content reaches here with a null url.
				String url = (String)msg.obj;
				startResLoad(url);
			} else if ( msg.what == END_RES_DOWNLOAD) {
				endResLoad();
			} else if ( msg.what == SET_DOWNLOAD_TYPE ) {
				String str = (String)msg.obj;
				// The payload must be a decimal integer string; empty content leaves obj null, and
				// Integer.valueOf then throws NumberFormatException.
				setDownloadType(Integer.valueOf(str));
			} else if ( msg.what == SET_DOWNLOAD_VERSION) {
				String str = (String)msg.obj;
				setDownloadVersion(Integer.valueOf(str));
			}
		}
	}



	

	
}
