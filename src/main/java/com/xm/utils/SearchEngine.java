/*
 * Fetches the content at a URL into memory and reports each stage to a SearchCallBack through a
 * Handler created in the constructor, so callbacks run on the constructing thread's Looper. Loader
 * states become integer signals, and received bytes are copied into a buffer sized from the
 * reported total. Before each load a repeating timer is started; if it fires first it discards the
 * loader and signals a failed finish, while a normal finish cancels it.
 */
package com.xm.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SearchEngine {
	public interface SearchCallBack {
		void onPrepareSearch();
		void onSearchStart();
		void onSearching();
		void onSearchStop(byte[] result, int length);
		void onFinishSearch(boolean success);
	}
	
	private Handler mHandler = null;
	private SearchCallBack mSearchCallBack = null;
	private final int SIGNAL_PrepareSearch = 0;
	private final int SIGNAL_SearchStart = 1;
	private final int SIGNAL_Searching = 2;
	private final int SIGNAL_SearchStop = 3;
	private final int SIGNAL_FinishSearch = 4;
	
	private String mSearchArg = null;
	
	private class RemoteSearchData extends RemoteObject {
		private byte[] mSearchBuffer = null;
		
		@Override
		protected void handleLoading( RemoteObjectLoadingState state ) {
			switch( state ) {
			case Prepare:
				sendSignal(SIGNAL_PrepareSearch);
				break;
			case Connected:
				sendSignal(SIGNAL_SearchStart);
				break;
			case Load_Start: {
					mSearchBuffer = null;
					int buffsize;
					// An unknown length (zero or less) falls back to a 512 KB buffer.
					if( getTotalBytes() <= 0 ) {
						buffsize = 512*1024;
						Debug.show("warning!content size must not over 512K to avoid cause error.");
					} else {
						buffsize = (int) getTotalBytes();
					}
					mSearchBuffer = new byte[buffsize];
				}
				break;
			case Loading: {
					long count = getBufferAvailable();
					int loaded = (int) getLoadedBytes();
					byte[] buff = getBuffer();
					// A chunk that would pass the buffer end is dropped with a warning, e.g. a
					// 524288-byte buffer with loaded 524000 and count 2000 needs 526000, so it is
					// skipped.
					if( mSearchBuffer.length >= (loaded+count) ) {
						System.arraycopy(buff, 0, mSearchBuffer, loaded, (int)count);
					} else {
						Debug.show("warning!out of rang?");
					}
					sendSignal(SIGNAL_Searching);
				}
				break;
			case Load_Stop:
				sendSignal(SIGNAL_SearchStop);
				break;
			case Finish:
				
				finishSearch();
				break;
			}
		}

	};
	private RemoteSearchData mSearchResultObject = null;
	
	
	private int mSearchTimeOut = 20*1000;
	private Timer mSearchTimer;
	private TimerTask mSearchTask;
	private boolean mIsSearchTimeOut = false;
	
	public SearchEngine() {
		init();
	}
	public void setSearchCallBack( SearchCallBack callback ) {
		mSearchCallBack = callback;
	}
	public void setSearchTimeOut( int ms ) {
		// Negatives are clamped to 0, but a period of 0 makes Timer.schedule throw, so
		// startSearchTimer logs a warning and no timeout runs.
		mSearchTimeOut = Math.max(0, ms);
	}
	public boolean isSearchTimeOut() {
		return mIsSearchTimeOut;
	}
	public final String getSearchArg() {
		return mSearchArg;
	}
	
	
	
	private void init() {
		mHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				// Read once: the search timer may clear the field on its own thread.
				RemoteSearchData result = mSearchResultObject;
				switch( msg.what ) {
				case SIGNAL_PrepareSearch:
					if( mSearchCallBack != null ) {
						mSearchCallBack.onPrepareSearch();
					}
					break;
				case SIGNAL_SearchStart:
					if( mSearchCallBack != null ) {
						mSearchCallBack.onSearchStart();
					}
					break;
				case SIGNAL_Searching:
					if( mSearchCallBack != null ) {
						mSearchCallBack.onSearching();
					}
					break;
				case SIGNAL_SearchStop:
					if( mSearchCallBack != null ) {
						if( result != null ) {
							mSearchCallBack.onSearchStop(result.mSearchBuffer, (int)(result.getLoadedBytes()));
						} else {
							mSearchCallBack.onSearchStop(null, 0);
						}
					}
					break;
				case SIGNAL_FinishSearch:
					if( mSearchCallBack != null ) {
						mSearchCallBack.onFinishSearch( result != null ?  result.getLoadResult() : false);
					}
					break;
				}
			}
		};
	}
	
	public void search(String args) {
		mSearchArg = args;
		Debug.show("search:" + mSearchArg);
		// The loader is reused across searches and rebuilt only when a timeout has cleared it.
		if( mSearchResultObject == null ) {
			mSearchResultObject = new RemoteSearchData();
		}
		mSearchResultObject.setRemoteAddress(mSearchArg);
		mSearchResultObject.setTimeForSleepOnNoData(200);
		mSearchResultObject.tellTimeForConnection(20000);
		mSearchResultObject.tellTimeForRead(20000);
		startSearchTimer();
		mSearchResultObject.tryToLoad();
	}
	private void startSearchTimer() {
		try {
			mIsSearchTimeOut = false;
			stopSearchTimer();
			mSearchTimer = new Timer();
			mSearchTask = new TimerTask() {
				
				@Override
				public void run() {
					onSearchTimeOut();
				}
			};
			mSearchTimer.schedule(mSearchTask, mSearchTimeOut, mSearchTimeOut);
		} catch( Exception e ) {
			Debug.show("warning!start SearchTimer failed");
		}
	}
	private void stopSearchTimer() {
		if( mSearchTask != null ) {
			mSearchTask.cancel();
			mSearchTask = null;
		}
		if( mSearchTimer != null ) {
			mSearchTimer.cancel();
			mSearchTimer = null;
		}
	}
	/**
	 * Runs on the Timer thread; clearing the loader makes the handler report a null result and a
	 * false finish.
	 */
	private void onSearchTimeOut() {
		Debug.show("SearchTimeOut");
		mIsSearchTimeOut = true;
		
		if( mSearchResultObject != null ) {
			mSearchResultObject.trash();
			mSearchResultObject.mSearchBuffer = null;
			mSearchResultObject = null;
		}
		finishSearch();
	}
	
	/**
	 * Reached from both the Finish state and a timeout; cancelling the timer first stops a late
	 * timeout after a normal finish.
	 */
	private void finishSearch() {
		stopSearchTimer();
		sendSignal( SIGNAL_FinishSearch );
	}
	
	private void sendSignal(int signal) {
		if( mHandler != null ) {
			mHandler.sendEmptyMessage(signal);
		} else {
			Debug.show("warning!null handler in SearchEngine");
		}
	}
}
