/*
 * Runs the loading and upgrade screen that comes before the game. onCreate finds the views and
 * allocates download slots, then checkUpgrade fills the slots from the CheckVersion results and
 * starts the first one. Every DownloadAction reports back through one shared Handler. A finished
 * non-APK download moves on to the next slot, and once no slots are left, startNext launches
 * XMTexas and finishes this screen. A finished APK download instead calls exit() after five
 * seconds. LoadRes() must run before onCreate for the progress-bar images to be applied and for
 * the background animation to start.
 */
package com.xm.texasholdem.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.xm.texasholdem.mibox.TexasApplication;
import com.xm.texasholdem.mibox.XMTexas;
import com.xm.texasholdem.shafa.R;
import com.xm.version.CheckVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LogoXMActivity extends Activity {

	protected static final String TAG = "LogoXMActivity";
	/**
	 * Static pointer to the live instance, set in onCreate and cleared in onDestroy; checkUpgrade
	 * passes it to every DownloadAction.init call.
	 */
	static Activity me;
	
	/**
	 * Relative paths that LoadRes(String) resolves against the download root or the assets,
	 * whichever LoadingManager.getFilePlace reports.
	 */
	public static String FILE_NAME = "image/public/loading_bg.png";
	public static String PROGRESS_FG_FILE_NAME = "image/banbengengxin_jindutiao2.png";
	public static String PROGRESS_BG_FILE_NAME = "image/banbengengxin_jindutiao1.png";
	/**
	 * These are static so LoadRes() can fill them before any instance exists; each stays null when
	 * its file is not found or cannot be read.
	 */
	static Bitmap mBm;
	static Bitmap mBmProgFg;
	static Bitmap mBmProgBg;
	/**
	 * Both handlers are built when the activity is constructed, so the runnables posted to them
	 * run on the activity's main thread, where views may be touched.
	 */
	private Handler myHandler=new Handler();
	private AnimationDrawable m_bg_animation;
	private ImageView m_bg_image_view;
	
	Handler handler=new Handler();
	
	/**
	 * startNext posts this two seconds after launching the game activity, so this screen closes
	 * only after the next one has been started.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			try {
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Reschedules itself every 10000 ms, even when there is no tips manager; only removeCallbacks
	 * in onDestroy ends the chain. An empty tip hides the line instead of showing a bare "Tips:".
	 */
	Runnable tipsRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				if(mTipsManager != null){
					String tip = mTipsManager.getNextTips();
					String tipsStr = "Tips:"+tip;
					if(TextUtils.isEmpty(tip)){
						mTextTips.setVisibility(View.GONE);
					}else{
						mTextTips.setVisibility(View.VISIBLE);
						mTextTips.setText(tipsStr);
					}
				}
				handler.postDelayed(this, 10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	
	/**
	 * The worker thread only posts to myHandler, so the animation is driven on the main thread.
	 * Stopping it first when it is running makes start() replay it from the first frame, and
	 * setOneShot(false) keeps it looping.
	 */
	private void startAnim_Lalian(){
		new Thread(){
			public void run() {
				super.run();
				myHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(m_bg_animation.isRunning())
							m_bg_animation.stop();
						m_bg_animation.start();
						m_bg_animation.setOneShot(false);
					}
				});
			};
		}.start();
	}
	
	/**
	 * Posts the stop through myHandler just as the start is posted, so both calls reach the
	 * drawable on the main thread.
	 */
	private void stopAnim_Lalian(){
		new Thread(){
			public void run() {
				super.run();
				myHandler.post(new Runnable() {
					
					@Override
					public void run() {
						m_bg_animation.stop();
						m_bg_image_view.clearAnimation();
						m_bg_image_view.destroyDrawingCache();
					}
				});
			};
		}.start();
	}
	
	//加载文件完成
	boolean mbAssetsUnzipFinish;
	//游戏进程初始化完成
	boolean mbInitFinish;

	private LoadingTipsManager mTipsManager;
	
	XMProgressBar mProgressBarLoading;
	TextView mTextViewLoading;
	String mStrLoading;
	TextView mTextViewCount;
	TextView mTextViewLeft;
	
	private TextView mTextTips; 
	
	/**
	 * mDownloadCount counts the filled slots. mCurrentDownload is the 1-based number of the active
	 * slot, so the slot index is mCurrentDownload-1, and it is 0 before any download starts.
	 */
	private int mDownloadCount;
	private int mCurrentDownload;
	private DownloadAction [] mDownLoadAction;
	private Handler mMessageHandler;
	
	/**
	 * Set by exit() so that a failure reported after that point does not open another dialog.
	 */
	private boolean mbExiting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me =this;
		setContentView(R.layout.xm_upgrade);
		
		WebView webView=(WebView) findViewById(R.id.webView1);
		webView.setBackgroundColor(0);
		
		mProgressBarLoading = (XMProgressBar) findViewById(R.id.progressBar);
		mTextTips = (TextView)findViewById(R.id.textView_tips);
		mTextViewLoading = (TextView) findViewById(R.id.text_loading);
		mTextViewCount = (TextView) findViewById(R.id.text_count);
		mTextViewLeft = (TextView) findViewById(R.id.textView_left);
		
		// These stay hidden until a download actually starts, so a run with nothing to upgrade
		// never shows them.
		mTextViewLoading.setVisibility(View.INVISIBLE);
		mTextViewCount.setVisibility(View.INVISIBLE);
		mProgressBarLoading.setVisibility(View.INVISIBLE);

		m_bg_image_view = (ImageView)findViewById(R.id.image_view);
		m_bg_animation = (AnimationDrawable) m_bg_image_view.getDrawable();
	
		reLayout();
		
		mTipsManager = new LoadingTipsManager();
		
		// Keeps the layout's original label as the prefix for the percentage text, read here
		// before the message handler overwrites it.
		mStrLoading = (String) mTextViewLoading.getText();
		if(mBmProgFg != null && mBmProgBg != null){
			mProgressBarLoading.setBackground(mBmProgBg);
			mProgressBarLoading.setForeground(mBmProgFg);
		}
		
		if(mBm != null){
			startAnim_Lalian();
		}
		
		// One slot for each possible download. checkUpgrade fills them in order starting at index
		// 0, and exit() ends every slot, filled or not.
		mDownLoadAction = new DownloadAction[DownloadAction.DOWNLOAD_MAX];
		for(int i = 0; i< mDownLoadAction.length; i++){
			mDownLoadAction[i] = new DownloadAction();
		}
		
		getMessageHandler();
		
		checkUpgrade();
		
		startTips();
		
	}

	/**
	 * Places the loading text at 800/1080 of the screen height. For example, 1080 px gives a
	 * margin of 800, and 720 px gives 576000/1080 = 533. A height of 672 is treated as 720, so it
	 * also gets 533 instead of 497.
	 */
	private void reLayout(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		if(672 == screenHeight)
			screenHeight = 720;
		
		LayoutParams paras = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final int base = 1080;
		int marginTop = screenHeight *800/base;
		paras.topMargin = marginTop;
		paras.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mTextViewLoading.setLayoutParams(paras);
		
	}

	
	/**
	 * Returns true whether or not any of the three bitmaps was found.
	 */
	public static boolean LoadRes(){
		mBm = LoadRes(FILE_NAME);
		mBmProgFg = LoadRes(PROGRESS_FG_FILE_NAME);
		mBmProgBg = LoadRes(PROGRESS_BG_FILE_NAME);
		
		return true;
	}
	
	/**
	 * Returns null when the file is found nowhere, when decoding fails, or when opening the asset
	 * throws IOException.
	 */
	public static Bitmap LoadRes(String res){
		Bitmap bm = null;
		
		int nPlace = LoadingManager.getFilePlace(res);
		Log.d(TAG, "need " + res);
		Log.d(TAG, "m_Place="+ nPlace);
		if(nPlace == LoadingManager.FIND_NULL){
		}else if(nPlace == LoadingManager.FIND_IN_DOWNLOAD){
			bm = BitmapFactory.decodeFile(UpgradeUtils.getDownloadResRoot()+File.separator+res);
		}else if(nPlace == LoadingManager.FIND_IN_ASSETS){
			final AssetManager am = TexasApplication.getInstance().getResources().getAssets();
			 InputStream is;
			try {
				is = am.open(res);
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return bm;
	}

	
	/**
	 * The finish is delayed and posted rather than called directly, so the game activity has
	 * started before this one goes away.
	 */
	private void startNext(){
		LoadingManager.startCocos2dx(LogoXMActivity.this, XMTexas.class);
		handler.postDelayed(runnable, 2000);
	}
	
	private void startTips(){
		handler.postDelayed(tipsRunnable, 500);
	}

	/**
	 * Created lazily on the calling thread (onCreate, so the main thread) and returned on later
	 * calls. Each message's what field holds one of DownloadAction's status codes. The FINISH and
	 * LOADING cases read the active slot through mCurrentDownload-1.
	 */
	private Handler getMessageHandler(){
		if(mMessageHandler == null){
			// Created once and shared by every download action.
			mMessageHandler = new Handler(){
	    		public void handleMessage(Message msg){
	    			Log.d(TAG, "handleMessageView " + msg.what);
	    			switch(msg.what){
	    			case DownloadAction.DOWNLOAD_SATATUS_NULL:
	    				mProgressBarLoading.setProgress(0);
	    				break;
	    				
	    			case DownloadAction.DOWNLOAD_SATATUS_ERR:
	    				//下载失败
						AlertDownloadFailed();
	    				break;
	    				
	    			case DownloadAction.DOWNLOAD_SATATUS_FINISH:
	    				//下载成功
	    				if(mDownLoadAction[mCurrentDownload-1].getCurrentDownloadType() == DownloadAction.DOWNLOAD_APK){
	    					
	    					// Five seconds later, without holding this handler's thread, exit() ends
	    					// the downloads and leaves.
	    					handler.postDelayed(new Runnable() {
	    						@Override
	    						public void run() {
	    							exit();
	    						}
	    					}, 5000);
	    			        
	    				}else{
	    					startDownloadNext();
	    				}
	    				break;
	    				
    				// Multiplies as a long before dividing so large files don't overflow. For
    				// example, 30,000,000 of 40,000,000 bytes gives 3,000,000,000/40,000,000 = 75,
    				// which an int product could not hold. A total of 0 shows 0% instead of
    				// dividing.
    				case DownloadAction.DOWNLOAD_SATATUS_LOADING:
    					// download progress update
	    				if(mDownLoadAction[mCurrentDownload-1].getTotalBytes()> 0){
	    					int progress = (int)(mDownLoadAction[mCurrentDownload-1].getLoadedBytes()*100L/mDownLoadAction[mCurrentDownload-1].getTotalBytes());
		    				mProgressBarLoading.setProgress(progress);
	    					mTextViewLoading.setText(mStrLoading + progress +"%");
	    					if(mDownloadCount > 1)
	    						mTextViewCount.setText(" " + mCurrentDownload+"/" + mDownloadCount);
	    					else
	    						mTextViewCount.setVisibility(View.INVISIBLE);
	    				}else{
	    					mProgressBarLoading.setProgress(0);
	    					mTextViewLoading.setText(mStrLoading + "0%");
	    					if(mDownloadCount > 1)
	    						mTextViewCount.setText(mCurrentDownload+"/" + mDownloadCount);
	    					else
	    						mTextViewCount.setVisibility(View.INVISIBLE);
	    				}
	    				
	    				// The left-hand label mirrors the count text, including the last value
	    				// written before the count was hidden.
	    				mTextViewLeft.setText(mTextViewCount.getText());
    					break;
	    			}
		    			
	    		}
	    	};
		}
		return mMessageHandler;
	}

	
	/**
	 * With no slots filled, it goes straight to the game. Otherwise it starts slot 0 and reveals
	 * the progress views, showing the "n/m" counter only when there is more than one download.
	 */
	private void startDownload(){
		
		if(mDownloadCount > 0){
			mCurrentDownload = 1;
			mDownLoadAction[mCurrentDownload-1].startDownload();
			
			mTextViewLoading.setVisibility(View.VISIBLE);
			mProgressBarLoading.setVisibility(View.VISIBLE);
			if(mDownloadCount > 1)
				mTextViewCount.setVisibility(View.VISIBLE);
		}else{
			startNext();
		}
	}
	
	/**
	 * Skips slots whose URL is null. For example, with a count of 3 and current 1, slot 2 is
	 * tried; if it has no URL, slot 3 is started. After the last slot the loop exits and startNext
	 * runs.
	 */
	private void startDownloadNext(){
		
		while(mDownloadCount > mCurrentDownload){
			mCurrentDownload += 1;
			if(mDownLoadAction[mCurrentDownload-1].getDownloadUrl() == null)
				continue;
			
			mDownLoadAction[mCurrentDownload-1].startDownload();
			
			mTextViewLoading.setVisibility(View.VISIBLE);
			mProgressBarLoading.setVisibility(View.VISIBLE);
			if(mDownloadCount > 1)
				mTextViewCount.setVisibility(View.VISIBLE);
			return;
		}
		
		startNext();
	}
	
	/**
	 * Queues downloads in a fixed order: APK, then the cocos2dx library, then resources, each at
	 * the next free index. Required and recommended APK upgrades are queued the same way. The
	 * CheckVersion results must be filled before this runs from onCreate.
	 */
	public void checkUpgrade(){
		if(CheckVersion.m_ApkUpGrade != null && CheckVersion.m_ApkUpGrade.m_shVersionCheckRes ==  CheckVersion.Err_HaveToUpgrade){
			Log.d(TAG, "update app must");
			Log.d(TAG, "apk url:"+CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			Log.d(TAG, "apk version:"+CheckVersion.m_ApkUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].init(me, getMessageHandler(), DownloadAction.DOWNLOAD_APK);
			mDownLoadAction[mDownloadCount].setDownloadVersion(CheckVersion.m_ApkUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].setDownloadUrl(CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			mDownloadCount += 1;
		}else if(CheckVersion.m_ApkUpGrade != null && CheckVersion.m_ApkUpGrade.m_shVersionCheckRes ==  CheckVersion.Err_RecommendToUpgrade){
			Log.d(TAG, "update app recommend");
			Log.d(TAG, "1apk url:"+CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			Log.d(TAG, "1apk version:"+CheckVersion.m_ApkUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].init(me, getMessageHandler(), DownloadAction.DOWNLOAD_APK);
			mDownLoadAction[mDownloadCount].setDownloadVersion(CheckVersion.m_ApkUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].setDownloadUrl(CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			mDownloadCount += 1;
		}
		
		if(CheckVersion.m_SoUpGrade.m_shVersionCheckRes == CheckVersion.Err_RecommendToUpgrade || CheckVersion.m_SoUpGrade.m_shVersionCheckRes == CheckVersion.Err_HaveToUpgrade){
			Log.d(TAG, "Update so ...");
			Log.d(TAG, "so url:" + CheckVersion.m_SoUpGrade.m_szDownloadURL);
			Log.d(TAG, "so version:" + CheckVersion.m_SoUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].init(me, getMessageHandler(), DownloadAction.DOWNLOAD_COCOS2DX_SO);
			mDownLoadAction[mDownloadCount].setDownloadVersion(CheckVersion.m_SoUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].setDownloadUrl(CheckVersion.m_SoUpGrade.m_szDownloadURL);
			mDownloadCount += 1;
		}
		
		if(CheckVersion.m_ResUpGrade.m_shVersionCheckRes == CheckVersion.Err_RecommendToUpgrade || CheckVersion.m_ResUpGrade.m_shVersionCheckRes == CheckVersion.Err_HaveToUpgrade){
			Log.d(TAG, "Update resource ...");
			Log.d(TAG, "res url:" + CheckVersion.m_ResUpGrade.m_szDownloadURL);
			Log.d(TAG, "res version:" + CheckVersion.m_ResUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].init(me, getMessageHandler(), DownloadAction.DOWNLOAD_RES);
			mDownLoadAction[mDownloadCount].setDownloadVersion(CheckVersion.m_ResUpGrade.m_uiTargetVersion);
			mDownLoadAction[mDownloadCount].setDownloadUrl(CheckVersion.m_ResUpGrade.m_szDownloadURL);
			mDownloadCount += 1;
		}
		
		startDownload();
	}
	
	/**
	 * Pressing OK leads to exit(). No dialog is shown once exiting has begun.
	 */
	private void AlertDownloadFailed() {
		if(!mbExiting){
	     new AlertDialog.Builder(this)
	     .setTitle(R.string.str_new_version_title)
	     .setMessage(R.string.str_download_fail)
	     .setPositiveButton(android.R.string.ok, new OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();
	             exit();
	         }
	     })
	     .show();
		}

	}
	
	/**
	 * Only OK leaves. Cancel just closes the dialog, so downloads and tips keep running.
	 */
	private void showExitGameAlert(){
		   new AlertDialog.Builder(this)
	        .setTitle(R.string.str_tip)
	        .setMessage(R.string.str_exit_tip)
	        .setPositiveButton(android.R.string.ok, new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                exit();
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .show();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home show the exit prompt and go no further. Other keys are passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){						
			showExitGameAlert();
		}else
			return super.onKeyDown(keyCode, event);
		
		return true;
	}
	
	/**
	 * Ends every slot, including any that were never started. It then blocks the calling thread
	 * for one second before LoadingManager.exit().
	 */
	public void exit(){
		mbExiting = true;
		for(int i = 0; i< mDownLoadAction.length; i++){
			mDownLoadAction[i].endDownload();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		LoadingManager.exit();
	}
	/**
	 * Pairs with MobclickAgent.onResume so the analytics library can time each visible session.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    /**
     * Clears the static pointer, stops the tips chain and stops the animation before the
     * superclass finishes destroying the activity.
     */
    @Override  
    protected void onDestroy() {  
        me = null;  
        handler.removeCallbacks(tipsRunnable);
        stopAnim_Lalian();
        super.onDestroy(); 
    }

}
