/*
 * Downloads one file of a given type (APK, resource archive or native library archive) into a temp
 * file, then post-processes it: the APK is installed and archives are unpacked on a worker thread.
 * Progress and results travel as status codes through handleMessage to notifyMessage2View, which
 * records the status and forwards it to the Handler. A partial download can resume when the
 * version saved under SaveManager matches the current one. Type, URL and version must be set
 * before startDownload, because the ResDownloaderSub constructor reads them to choose the resume
 * offset.
 */
package com.xm.texasholdem.loading;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.xm.utils.RemoteObject;
import com.xm.utils.SaveManager;
import com.xm.utils.Utils;
import com.xm.utils.XZip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadAction {

	public Context mContext;
	private Handler mMessageHandler;

	private static String TAG = "DownloadAction"; 

	/**
	 * These status codes also serve as the Handler message "what" values.
	 */
	public static final int DOWNLOAD_SATATUS_NULL = 0;
	public static final int DOWNLOAD_SATATUS_LOADING = 1;
	public static final int DOWNLOAD_SATATUS_UNZIPING = 2;
	public static final int DOWNLOAD_SATATUS_FINISH = 3;
	public static final int DOWNLOAD_SATATUS_ERR = 4;

	/**
	 * Download type codes; type 0 means not set, and startDownload refuses to run.
	 */
	public static int DOWNLOAD_APK = 1;
	public static int DOWNLOAD_RES = 2;
	public static int DOWNLOAD_COCOS2DX_SO = 3;
	public static int DOWNLOAD_MAX = DOWNLOAD_COCOS2DX_SO;

	/**
	 * Prefix of the SaveManager key, e.g. "DownloadingVer2" for resources, which holds the version
	 * that the partial temp file belongs to.
	 */
	private static String DOWNLOAD_TAG = "DownloadingVer" ;

	private ResDownloaderSub mDownloadSub;
	private int mDownloadStatus = DOWNLOAD_SATATUS_NULL;
	private int mCurrentDownloadType = 0;
	private int mCurrentDownloadVersion = 0;

	private String mDownloadUrl;

	public void init(Context context, Handler handle, int type){
		mContext = context;	
		mMessageHandler = handle;
		mCurrentDownloadType = type;
	}

	public boolean startDownload(){
		// Only the type is checked; the URL is passed on as it is, even if null.
		if (mCurrentDownloadType == 0) {
			Log.d(TAG, "set mCurrentDownloadType first!");
			return false;
		}
		Log.d(TAG, "mCurrentDownloadType="+mCurrentDownloadType);	
		Log.d(TAG, "url="+mDownloadUrl);	


		mDownloadStatus = DOWNLOAD_SATATUS_LOADING;
		// The constructor computes the resume offset before tryToLoad starts the transfer.
		mDownloadSub = new ResDownloaderSub(UpgradeUtils.getDownloadTempName(mCurrentDownloadType), mDownloadUrl);
		mDownloadSub.tryToLoad();
		
		return true;
	}

	public boolean endDownload(){
		// Status is reset to NULL only when a download object exists to cancel.
		if (mDownloadSub != null) {
			mDownloadSub.cancelLoading();
			mDownloadSub = null;
			mDownloadStatus = DOWNLOAD_SATATUS_NULL;
		}
		return true;
	}

	public int getLoadedBytes(){
		// Before startDownload, or after endDownload, the loaded and total byte counts read as 0.
		return mDownloadSub == null ? 0 : (int) mDownloadSub.getLoadedBytes();
	}

	public int getTotalBytes(){
		return mDownloadSub == null ? 0 : (int) mDownloadSub.getTotalBytes();
	}

	public int getDownloadStatus(){
		return mDownloadStatus;
	}

	/**
	 * NULL, LOADING and ERR are only forwarded to the view; FINISH also starts post-processing
	 * chosen by type. UNZIPING never arrives here and is sent only from the worker threads.
	 */
	public void handleMessage(int msg) {
	    Log.d(TAG, "handleMessage " + msg);
		switch (msg) {
		case DOWNLOAD_SATATUS_NULL:
			notifyMessage2View(DOWNLOAD_SATATUS_NULL);
			break;
		case DOWNLOAD_SATATUS_LOADING:
			notifyMessage2View(DOWNLOAD_SATATUS_LOADING);
			break;
		case DOWNLOAD_SATATUS_FINISH:
			// 下载完成后先保存下来，进行解压缩。
			if (mCurrentDownloadType == DOWNLOAD_APK){

				try {
					// A chmod failure is only logged, and the install is still attempted.
					UpgradeUtils.chmod(mDownloadSub.getLocalFile());
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
				Utils.installApk(mDownloadSub.getLocalFile(), mContext);

				notifyMessage2View(DOWNLOAD_SATATUS_FINISH);
			}else if(mCurrentDownloadType == DOWNLOAD_RES){
				// Unpacking runs on its own thread, so the download callback that delivered FINISH
				// returns at once.
				Thread newThread = new Thread (new  Runnable() {

					@Override
					public void run() {							
							try {
								// 修改消息状态，便于界面显示
								notifyMessage2View(DOWNLOAD_SATATUS_UNZIPING);

								// 执行解压缩文件
								XZip.UnZipFolder(mDownloadSub.getLocalFile(), UpgradeUtils.getDownloadResRoot());
							} catch (Exception e) {
								Log.d(TAG, e.toString());
								// On unpack failure the archive is deleted and ERR reported, and
								// the file list is not saved.
								UpgradeUtils.rmFile(mDownloadSub.getLocalFile());
								notifyMessage2View(DOWNLOAD_SATATUS_ERR);
								return;
							}

							// 完成下载和解压缩后保存当前资源的版本号和文件清单列表。
							UpgradeUtils.saveFileList();
							// 删除下载的临时文件
							UpgradeUtils.rmFile(mDownloadSub.getLocalFile());

							notifyMessage2View(DOWNLOAD_SATATUS_FINISH);
					}
				}); 
				newThread.start();
			}else{
				// Every type other than APK and RES takes this branch, which unpacks into the
				// native library root.
				Thread newThread = new Thread (new  Runnable() {
					@Override
					public void run() {
						try {
							// 修改消息状态，便于界面显示
							notifyMessage2View(DOWNLOAD_SATATUS_UNZIPING);

							// 执行解压缩文件
							XZip.UnZipFolder(mDownloadSub.getLocalFile(), UpgradeUtils.getSoLibRoot());

						} catch (Exception e) {
							Log.d(TAG, e.toString());
							UpgradeUtils.rmFile(mDownloadSub.getLocalFile());
							notifyMessage2View(DOWNLOAD_SATATUS_ERR);
							return;
						}

						// The temp archive is deleted whether or not makeLibFile succeeds, and the
						// version is reset only on success.
						if (true == UpgradeUtils.makeLibFile(UpgradeUtils.getSoLibPath())){
							// 完成下载和解压缩后保存当前so库的版本号和文件清单列表。
							UpgradeUtils.resetDlLibVersion();													
							// 修改消息状态，便于界面显示
							notifyMessage2View(DOWNLOAD_SATATUS_FINISH);
						} else{
							// 修改消息状态，便于界面显示
							notifyMessage2View(DOWNLOAD_SATATUS_ERR);
						}
						
						// 删除下载的临时文件
						UpgradeUtils.rmFile(mDownloadSub.getLocalFile());						
					}
				}); 
				newThread.start();
			}
			break;

		case DOWNLOAD_SATATUS_ERR:
			notifyMessage2View(DOWNLOAD_SATATUS_ERR);
			break;
		}
	}

	private void notifyMessage2View(final int what){
		// The status is stored before the message is sent, so getDownloadStatus is correct even
		// without a Handler; arg1 and arg2 are always 0.
		mDownloadStatus = what;
		if (mMessageHandler != null) {
			mMessageHandler.sendMessage(mMessageHandler.obtainMessage(what, 0, 0));
		}
	}

	public void setDownloadType(int value) {
		mCurrentDownloadType = value;
	}

	public void setDownloadVersion(int value) {
		mCurrentDownloadVersion = value;
	}	

	public void setDownloadUrl(String value){
		mDownloadUrl = value;
	}
	
	public String getDownloadUrl(){
		return mDownloadUrl;
	}
	
	public int getCurrentDownloadType() {
		return mCurrentDownloadType;
	}

	/**
	 * Streams the remote data into "<localPath>.tmp" with a RandomAccessFile and renames it to the
	 * final path once the load succeeds.
	 */
	private class ResDownloaderSub extends RemoteObject{

		private RandomAccessFile mTempRAF;
		private String mLocalPath;	
		private long mLastSendMessageTime;
		
		public ResDownloaderSub(final String saveTo, final String downloadFrom)
		{
			mLocalPath = saveTo;
			// Must run before tellStartPosition, and it depends on mCurrentDownloadType and
			// mCurrentDownloadVersion being set already.
			long lastLength = initDownloadedLength(); 
			Log.d(TAG, "lastLength="+lastLength);
			
			setRemoteAddress(downloadFrom);
			tellAllowCompress(false);
			tellTimeForRead(3000);
			tellTimeForConnection(3000);
			setTimeForNoDataWait(20000);

			tellStartPosition(lastLength);
		}
		
		private String getTemp(){
			return mLocalPath + ".tmp";
		}
		
		public String getLocalFile(){
			return mLocalPath;
		}
		
		private void saveVersion(){
			String key = DOWNLOAD_TAG + Integer.toString(mCurrentDownloadType);
			SaveManager.getInstance().updateData(key, mCurrentDownloadVersion);
			SaveManager.getInstance().writeDataToFile();			
		}
		
		private long initDownloadedLength(){
			String key = DOWNLOAD_TAG + Integer.toString(mCurrentDownloadType);
			int lastVer = SaveManager.getInstance().getData(key, 0);
			Log.d(TAG, "mCurrentDownloadVersion=" + mCurrentDownloadVersion + " last=" + lastVer);
			// Example: saved version 5 and current version 5 means resuming from the temp file's
			// length. With saved 4 and current 5, the temp file is deleted, 5 is saved, and the
			// download starts from 0.
			if (mCurrentDownloadVersion == lastVer){
				return UpgradeUtils.getFileLength(getTemp());
			}else{
				UpgradeUtils.rmFile(getTemp());
				saveVersion();
			}
			return 0;
		}

		@Override
		protected void handleLoading(RemoteObjectLoadingState state) {
			switch (state) {
			case Prepare:
				DownloadAction.this.handleMessage(DOWNLOAD_SATATUS_NULL);			
				try {
					// Mode "rw" creates the file if it is absent. If opening fails, mTempRAF stays
					// null, incoming data is dropped, and Finish reports ERR.
					mTempRAF = new RandomAccessFile(getTemp(), "rw");					

					// Seeking to the resume offset appends new bytes after the ones already on
					// disk.
					if (getStartPosition() != 0) {
						try {
							mTempRAF.seek(getStartPosition());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case Loading:
				if(mTempRAF != null){
					final long count = getBufferAvailable();
					final byte[] buff = this.getBuffer();
					try {
						// Only the first count bytes of the shared buffer hold new data.
						mTempRAF.write(buff, 0, (int) count);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				//发消息给界面，以更新界面显示
				final long now = System.currentTimeMillis();
				// Limits progress messages to one per 500 ms, however often chunks arrive.
				if (now - mLastSendMessageTime > 500) {
					mLastSendMessageTime = now;
					DownloadAction.this.handleMessage(DOWNLOAD_SATATUS_LOADING);
				}
				break;
			case Load_Stop:	
				DownloadAction.this.handleMessage(DOWNLOAD_SATATUS_LOADING);
				if (mTempRAF != null) {
					boolean cancel = false;
					try {
						// The file pointer should equal the bytes loaded so far; a mismatch or an
						// I/O error means the file is out of step, so the load is cancelled.
						if (mTempRAF.getFilePointer() != this.getLoadedBytes()) {	
							cancel = true;

						}
					} catch (IOException e) {
						cancel = true;
						e.printStackTrace();
					}
					if (cancel) {
						cancelLoading();
					}
				}	
				break;
			case Finish:	
				// Success needs no load error and an open temp file. The rename to the final path
				// runs only when getLoadResult is also true, and a failed rename turns the result
				// into ERR.
				boolean result = !this.isErrorInLoading() && mTempRAF != null;
				if (mTempRAF != null) {
					try {
						mTempRAF.close();
						File temp = new File(getTemp());
						if (result && this.getLoadResult()) {
							File local = new File(mLocalPath);						
							result = temp.renameTo(local);						
						}
					} catch (IOException e) {
						result = false;
						e.printStackTrace();
					}
				}	
				if (result) {	
					DownloadAction.this.handleMessage(DOWNLOAD_SATATUS_FINISH);
				}else {
					DownloadAction.this.handleMessage(DOWNLOAD_SATATUS_ERR);			
				}
				break;
			}
		}

	}	
}
