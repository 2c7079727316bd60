/*
 * Downloads one file over HTTP through a RemoteObject subclass into a temporary file, resuming a
 * partial one when the stored version matches, then either installs it as an APK or unzips it into
 * a resource directory. Callers run init, setDownloadType and setDownloadVersion, then
 * startDownload, and poll getDownloadStatus and the byte counters; all state is static and shared.
 * Completion arrives at a lazily built Handler as message 2, which starts the install or a
 * background unzip that ends by saving a listing of extracted files. checkResValid compares the
 * MD5 of a fresh listing with that of the saved one.
 */
package com.xm.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xm.third.ThirdSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ResDownloader {
	private static String TAG = "ResDownloader";
	public static Context mContext = null;
	private static ResDownloaderSub mDownloadSub = null;
	private static Handler mMessageHandler = null;
	
	/**
	 * Values reported by getDownloadStatus: NULL before a start or after endDownload, LOADING
	 * while bytes arrive, UNZIPING from a good download until install or unzip ends, then FINISH
	 * or ERR.
	 */
	private static int DOWNLOAD_SATATUS_NULL = 0;
	private static int DOWNLOAD_SATATUS_LOADING = 1;
	private static int DOWNLOAD_SATATUS_UNZIPING = 2;
	private static int DOWNLOAD_SATATUS_FINISH = 3;
	private static int DOWNLOAD_SATATUS_ERR = 4;
	private static int mDownloadStatus = DOWNLOAD_SATATUS_NULL;
	
	private static int DOWNLOAD_APK = 1;
	private static int DOWNLOAD_RES = 2;
	private static int mCurrentDownloadType = 0;
	private static int mCurrentDownloadVersion = 0;
	private static String DOWNLOAD_TAG = "DownloadingVer";
	private static String mDownloadUrl = "http://downloads.example/game_resources.zip";
	private static String RES_SAVE_NAME = "/ximitexas.tmp";
	private static String RES_DIR = "/ximitexas_res";
	
	
	public static void init(Context context) {
		mContext = context;
	}
	
	/**
	 * A bundled FullResource asset makes the download unnecessary; otherwise the extracted files
	 * must still match the listing saved after the last unzip.
	 */
	public static boolean checkResValid() {
		boolean res = ResDownloader.isFileExists("FullResource");
		if (true == res) {
			return true;
		}
		res = ResDownloader.isFileListComplete();
		return res;
	}
	
	/**
	 * Returns false with no side effects when no type is set; the loader reads the saved version
	 * in its constructor, so setDownloadVersion must come first.
	 */
	public static boolean startDownload(String url) {
		if (mCurrentDownloadType == 0) {
			Log.d(TAG, "set mCurrentDownloadType first!");
			return false;
		}
		Log.d(TAG, "mCurrentDownloadType=" + Integer.toString(mCurrentDownloadType));
		Log.d(TAG, "url=" + url);
		mDownloadUrl = url;
		mDownloadStatus = DOWNLOAD_SATATUS_LOADING;
		mDownloadSub = new ResDownloaderSub( ResDownloader.getDownloadResName(), mDownloadUrl);
		mDownloadSub.tryToLoad();
		Log.i(TAG, "getMessageHandler() = " + getMessageHandler());
		mDownloadSub.setMessageHandler(ResDownloader.getMessageHandler());
		return true;
	}
	
	/**
	 * Status resets only when a loader existed, so a call with none leaves FINISH or ERR in place.
	 */
	public static boolean endDownload() {
		if (mDownloadSub != null) {
			mDownloadSub.cancelLoading();
			mDownloadSub = null;
			mDownloadStatus = DOWNLOAD_SATATUS_NULL;
		}
		return true;
	}
	
	public static int getLoadedBytes() {
		return mDownloadSub == null ? 0 : (int)mDownloadSub.getLoadedBytes();
	}
	
	public static int getTotalBytes() {
		return mDownloadSub == null ? 0 : (int)mDownloadSub.getTotalBytes();
	}
	
	public static int getDownloadStatus() {
		return mDownloadStatus;
	}
	
	/**
	 * Channel id empty or "0" uses the plain directory; any other id is appended, e.g. id "12"
	 * gives root + RES_DIR + "12", so each channel keeps its own files.
	 */
	public static String getDownloadResRoot() {
		String channel_id = ThirdSdk.getChannelId();
		if (channel_id.length() == 0) {
			return ResDownloader.getStorageRoot() + RES_DIR;
		}
		if (channel_id.equals("0")) {
			return ResDownloader.getStorageRoot() + RES_DIR;
		}
		return ResDownloader.getStorageRoot() + RES_DIR + channel_id;
	}
	
	public static String getDownloadResName() {
		String channel_id = ThirdSdk.getChannelId();
		if (channel_id.length() == 0) {
			return ResDownloader.getStorageRoot() + RES_SAVE_NAME;
		}
		if (channel_id.equals("0")) {
			return ResDownloader.getStorageRoot() + RES_SAVE_NAME;
		}
		return ResDownloader.getStorageRoot() + RES_SAVE_NAME + channel_id;
	}
	
	/**
	 * Writes chunks to the temp path and reports to the outer handler as message 0 (prepare), 1
	 * (progress) or 2 (finish, arg1 1 only when the temp file was renamed into place).
	 */
	private static class ResDownloaderSub extends RemoteObject {
		private long mLastSendMessageTime;
		private RandomAccessFile mTempRAF;
		private String mLocalPath; 
		private Handler mMessageHandler;
		/**
		 * The start position is the resumable temp length, so the request continues where the last
		 * run stopped.
		 */
		public ResDownloaderSub(String dst, String url) {
			mLocalPath = dst;
			long lastLength = initDownloadedLength();
			Log.d(TAG, "lastLength=" + Long.toString(lastLength));
			setRemoteAddress(url);
			tellAllowCompress(false);
			tellTimeForRead(3000);
			tellTimeForConnection(3000);
			tellStartPosition(lastLength);
		}
		
		private String getTemp() {
			return mLocalPath + ".tmp";
		}
		public String getLocalFile() {
			return mLocalPath;
		}
		private void saveVersion() {
			// Key joins tag and type, e.g. type 2 gives DownloadingVer2, so APK and resource
			// versions are tracked apart; the commit persists it at once.
			String key = DOWNLOAD_TAG + Integer.toString(mCurrentDownloadType);
			SaveManager.getInstance().updateData(key, mCurrentDownloadVersion);
			SaveManager.getInstance().writeDataToFile();
		}
		// Resumes a partial download only when the saved version matches the current one
		private long initDownloadedLength() {
			long restoreLength = 0;
			String key = DOWNLOAD_TAG + Integer.toString(mCurrentDownloadType);
			int lastVer = SaveManager.getInstance().getData(key, 0);
			Log.d(TAG, "mCurrentDownloadVersion=" + Integer.toString(mCurrentDownloadVersion) + " last=" + Integer.toString(lastVer));
			// Example: saved 3 and current 3 resume from the temp file's length; current 4 deletes
			// the temp file, stores 4 and starts from 0.
			if (mCurrentDownloadVersion == lastVer) {
				restoreLength = ResDownloader.getFileLength(getTemp());
			} else {
				ResDownloader.rmFile(getTemp());
				saveVersion();
			}
			return restoreLength;
		}
		
		@Override
		protected void handleLoading(RemoteObjectLoadingState state) {
			switch( state ) {
				case Prepare:
					notifyMessage(0, 0, 0);
					try {
						// Mode rw creates the file if absent and keeps existing bytes; seeking to
						// the start position makes new chunks follow the resumed part.
						mTempRAF = new RandomAccessFile(getTemp(), "rw");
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
					if (mTempRAF != null) {
						 long count = getBufferAvailable();
						 byte[] buff = getBuffer();
						 try {
							mTempRAF.write(buff, 0, (int) count);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					long now = System.currentTimeMillis();
					// Progress is sent at most once per 500 ms; mLastSendMessageTime starts at 0,
					// so the first chunk always sends one.
					if (now - mLastSendMessageTime > 500) {
						mLastSendMessageTime = now;
						notifyMessage(1, 0, 0);
					}
				break;
				
				case Load_Stop:
					notifyMessage(1, 0, 0);
					if (mTempRAF != null) {
						try {
							// A file pointer that differs from the loader's byte count means
							// writes were lost, so the load is cancelled instead of keeping a file
							// with a gap.
							if (mTempRAF.getFilePointer() != getLoadedBytes()) {
								cancelLoading();
							}
						} catch (IOException e) {
							cancelLoading();
							e.printStackTrace();
						}
					}
				break;
				
				case Finish:
					boolean fileok = false;
					if (mTempRAF != null) {
						try {
							mTempRAF.close();
							File tmp = new File(getTemp());
							// A failed load discards the partial file; a good one is renamed to
							// the final path, and only a successful rename reports success.
							if (getLoadResult() == false) {
								tmp.delete();
							} else {
								File target = new File(mLocalPath);
								fileok = tmp.renameTo(target);
							}
						} catch (IOException e) {
								e.printStackTrace();
						}
					}
					notifyMessage(2, fileok == true ? 1 : 0, 0);
				break;
			}
		}
		
		private void notifyMessage(int what, int arg1, int arg2) {
			if (mMessageHandler != null) {
				mMessageHandler.sendMessage(mMessageHandler.obtainMessage(what, arg1, arg2));
			}
		}
		
		public void setMessageHandler(Handler handler) {
			mMessageHandler = handler;
		}
		
	}
	
	/**
	 * Built on first use with the calling thread's Looper, which that thread must have; every
	 * message is logged but only message 2 is acted on.
	 */
	private static Handler getMessageHandler( ) {
		if( mMessageHandler == null ) {
			mMessageHandler = new Handler() {
				@Override public void handleMessage(Message msg) {
					Log.d(TAG, "hanlde msg " + Integer.toString(msg.what));
					switch (msg.what) {
						case 2: {
							if (msg.arg1 == 1) {
								mDownloadStatus = DOWNLOAD_SATATUS_UNZIPING;
								if (mCurrentDownloadType == DOWNLOAD_APK) {
									try {
										ResDownloader.chmod(mDownloadSub.getLocalFile());
									} catch (IOException e) {
										Log.d(TAG, e.toString());
									}
									Utils.installApk(mDownloadSub.getLocalFile(), mContext);
									mDownloadStatus = DOWNLOAD_SATATUS_FINISH;
								} else {
									// Unzip runs off the handler thread; status stays UNZIPING
									// until any exception sets ERR, or the listing is written and
									// FINISH is set.
									Thread newThread = new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												XZip.UnZipFolder(mDownloadSub.getLocalFile(), ResDownloader.getDownloadResRoot());
											} catch (Exception e) {
												Log.d(TAG, e.toString());
												mDownloadStatus = DOWNLOAD_SATATUS_ERR;
												return;
											}
											saveFileList();
											mDownloadStatus = DOWNLOAD_SATATUS_FINISH;
										}
									});
									
									newThread.start();
								}
							} else {
								mDownloadStatus = DOWNLOAD_SATATUS_ERR;
							}
							break;
						}
					}
				}
			};
		}
		return mMessageHandler;
	}
	
	static void chmod(String filename) throws IOException {
        String cmd = "chmod 777 " + filename;
        Runtime runtime = Runtime.getRuntime();
        runtime.exec(cmd);
    }
	
	private static boolean isFileExists(String file) {
		boolean res = false;
		try {
			mContext.getResources().getAssets().open(file).close();
			res = true;
		} catch (Exception ex) {
		}
		return res;
	}
	
	/**
	 * Lists every file under the resource root except the listing itself and writes the list's
	 * toString form, e.g. [a, b]; returns false on I/O failure.
	 */
	public static boolean saveFileList() {
		ArrayList<String> filelist = new ArrayList<String>();
		ResDownloader.refreshFileList(filelist, ResDownloader.getDownloadResRoot());
		String writeFileName = ResDownloader.getDownloadResRoot() + "/filedesc.txt";
		filelist.remove(writeFileName);
		
		File writeFile = new File(writeFileName);
		boolean res = false;
		
		try {
			writeFile.createNewFile();
			FileWriter writer = new FileWriter(writeFile);
			writer.write(filelist.toString());
			writer.close();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private static boolean isFileListComplete() {
		String writeFileName = ResDownloader.getDownloadResRoot() + "/filedesc.txt";
		File savedFile = new File(writeFileName);
		boolean res = false;
		if (!savedFile.exists()) {
			return res;
		}
		ArrayList<String> filelist = new ArrayList<String>();
		ResDownloader.refreshFileList(filelist, ResDownloader.getDownloadResRoot());
		filelist.remove(writeFileName);
		String fileString = filelist.toString();
		// The listing is hashed as a string and the saved file as bytes; both use the default
		// charset, so equal text gives equal digests.
		if (ResDownloader.getStringMD5(fileString).equals(ResDownloader.getFileMD5(savedFile))) {
			res = true;
		}
		return res;
	}
	
	private static void refreshFileList(ArrayList<String> filelist, String strPath) {
		   File dir = new File(strPath);
		   File[] files = dir.listFiles();
		   
		   if (files == null)
		    return;
		   for (int i = 0; i < files.length; i++) {
		    if (files[i].isDirectory()) {
		     refreshFileList(filelist, files[i].getAbsolutePath());
		    } else {
		     filelist.add(files[i].getAbsolutePath());
		    }
		   }
	}
	
	/**
	 * Returns null for a non-file or a read error; BigInteger drops leading zero hex digits, the
	 * same format getStringMD5 produces.
	 */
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
	 * Prefers mounted, writable external storage, else the app's internal files directory, so
	 * paths follow whichever is available at call time.
	 */
	private static String getStorageRoot() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if( sdCardExist ) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		String root;
		if (sdDir != null && sdDir.canWrite()) {
			root = sdDir.getAbsolutePath();
		} else {
			root = mContext.getFilesDir().getAbsolutePath();
		}
		Log.d(TAG, root);
		return root;
	}
	
	private static long getFileLength(String file_path) {
		File file = new File(file_path);
		long res = 0;
		if( file.exists() && file.isFile() ) {
			res = file.length();
		}
		return res;
	}
	
	private static void rmFile(String file_path) {
		File file = new File(file_path);
		if( file.exists() && file.isFile() ) {
			file.delete();
		}
	}
	
	public static void setDownloadType(int type) {
		mCurrentDownloadType = type;
	}
	
	/**
	 * The version decides whether a leftover temp file is resumed or deleted, so it must be set
	 * before startDownload.
	 */
	public static void setDownloadVersion(int ver) {
		mCurrentDownloadVersion = ver;
	}
	
}
