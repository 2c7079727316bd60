package com.xm.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * An HTTP GET that runs on its own thread and reports each step to handleLoading, in the order
 * of RemoteObjectLoadingState. A load that fails before it connects goes from Prepare to Finish.
 */
public abstract class RemoteObject {
	public enum RemoteObjectLoadingState {
		Prepare, Connected, Load_Start, Loading, Load_Stop, Finish
	}

	protected abstract void handleLoading(RemoteObjectLoadingState state);

	private String mRemoteAddress;
	private boolean mAllowCompress = true;
	private int mTimeForConnection = 10000;
	private int mTimeForRead = 10000;
	private int mTimeForNoDataWait = 0;
	private int mTimeForSleepOnNoData = 100;
	private long mStartPosition = 0;

	private final byte[] mBuffer = new byte[8192];
	private int mBufferAvailable;
	private volatile long mLoadedBytes;
	private volatile long mTotalBytes;
	private volatile boolean mError;
	private volatile boolean mResult;
	private volatile boolean mCancel;
	private volatile boolean mTrashed;
	private volatile HttpURLConnection mConnection;

	public void setRemoteAddress(String url) {
		mRemoteAddress = url;
	}

	/** false asks the server for no compression. */
	public void tellAllowCompress(boolean allow) {
		mAllowCompress = allow;
	}

	public void tellTimeForConnection(int ms) {
		mTimeForConnection = ms;
	}

	public void tellTimeForRead(int ms) {
		mTimeForRead = ms;
	}

	/** The load fails when no data comes for this long. */
	public void setTimeForNoDataWait(int ms) {
		mTimeForNoDataWait = ms;
	}

	/** The pause between reads that found no data. */
	public void setTimeForSleepOnNoData(int ms) {
		mTimeForSleepOnNoData = ms;
	}

	/** Resumes at this byte: the request asks for the rest of the file with a Range header. */
	public void tellStartPosition(long position) {
		mStartPosition = position;
	}

	public long getStartPosition() {
		return mStartPosition;
	}

	/** The bytes read for the current Loading call; getBufferAvailable() of them count. */
	public byte[] getBuffer() {
		return mBuffer;
	}

	public long getBufferAvailable() {
		return mBufferAvailable;
	}

	/** Bytes loaded before the current Loading call, counted from the start of the file. */
	public long getLoadedBytes() {
		return mLoadedBytes;
	}

	/** The whole file's size, or 0 or less when the server does not say. */
	public long getTotalBytes() {
		return mTotalBytes;
	}

	public boolean isErrorInLoading() {
		return mError || mCancel;
	}

	public boolean getLoadResult() {
		return mResult && !mCancel;
	}

	/** Starts the load on its own thread and returns at once. */
	public void tryToLoad() {
		if (mTrashed) {
			return;
		}
		mCancel = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, "RemoteObject").start();
	}

	public void cancelLoading() {
		mCancel = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/** Stops the load for good: no further state is reported. */
	public void trash() {
		mTrashed = true;
		cancelLoading();
	}

	private void report(RemoteObjectLoadingState state) {
		if (!mTrashed) {
			handleLoading(state);
		}
	}

	private void load() {
		mError = false;
		mResult = false;
		mTotalBytes = 0;
		mLoadedBytes = mStartPosition;
		boolean started = false;
		report(RemoteObjectLoadingState.Prepare);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mRemoteAddress).openConnection();
			mConnection = connection;
			connection.setConnectTimeout(mTimeForConnection);
			connection.setReadTimeout(mTimeForRead);
			if (!mAllowCompress) {
				connection.setRequestProperty("Accept-Encoding", "identity");
			}
			if (mStartPosition > 0) {
				connection.setRequestProperty("Range", "bytes=" + mStartPosition + "-");
			}
			int code = connection.getResponseCode();
			int expected = mStartPosition > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
			if (code != expected) {
				throw new IOException("HTTP " + code + " from " + mRemoteAddress);
			}
			report(RemoteObjectLoadingState.Connected);
			long length = connection.getContentLengthLong();
			mTotalBytes = length > 0 ? mStartPosition + length : length;
			InputStream in = connection.getInputStream();
			started = true;
			report(RemoteObjectLoadingState.Load_Start);
			long lastData = System.currentTimeMillis();
			while (!mCancel) {
				int count;
				try {
					count = in.read(mBuffer);
				} catch (SocketTimeoutException e) {
					count = 0;
				}
				if (count < 0) {
					mResult = mTotalBytes <= 0 || mLoadedBytes == mTotalBytes;
					mError = !mResult;
					break;
				}
				if (count == 0) {
					if (System.currentTimeMillis() - lastData >= mTimeForNoDataWait) {
						throw new IOException("no data for " + mTimeForNoDataWait + " ms");
					}
					Thread.sleep(mTimeForSleepOnNoData);
					continue;
				}
				lastData = System.currentTimeMillis();
				mBufferAvailable = count;
				report(RemoteObjectLoadingState.Loading);
				mLoadedBytes += count;
			}
		} catch (Exception e) {
			Debug.show("load failed: " + e);
			mError = true;
		}
		if (started) {
			report(RemoteObjectLoadingState.Load_Stop);
		}
		HttpURLConnection connection = mConnection;
		mConnection = null;
		if (connection != null) {
			connection.disconnect();
		}
		report(RemoteObjectLoadingState.Finish);
	}
}
