/*
 * Runs the loading screen: it asks a version server whether the app, its native library or its
 * resources need upgrading, then starts the game, opens the download screen or exits. onCreate
 * sends a request encoded by the native CheckVersion library over a SocketClient. The reply
 * arrives in ReceivDataFinishCallBack, and a failure in SocketErro; both hand their results to the
 * main-thread Handler as numbered messages (99 to 104). checkUpgradeNeed reads the static results
 * held in CheckVersion, and its dialogs change the APK result and run it again. A separate
 * repeating runnable drives the unzip progress bar and, when it finishes, posts message 99.
 */
package com.xm.texasholdem.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.xm.texasholdem.mibox.TexasApplication;
import com.xm.texasholdem.mibox.XMTexas;
import com.xm.texasholdem.shafa.R;
import com.xm.utils.Utils;
import com.xm.version.CheckVersion;
import com.xm.version.CheckVersionCallBack;
import com.xm.version.Nets;
import com.xm.version.SocketClient;

import java.util.Vector;

/**
 * Passes itself to SocketClient as the callback, so the socket code reports replies and errors
 * back to this activity.
 */
public class MainActivity extends Activity implements CheckVersionCallBack {

	SocketClient pXmSocket;
	CheckVersion chv;

	ProgressBar mProgressBarLoading;
	TextView mTextViewLoading;
	TextView mTextViewPercent;
	private Handler mMessageHandler;
	String mStrLoading;

	/**
	 * Holds the live instance and is cleared in onDestroy; message 104 passes it to
	 * LoadingManager.showMaintain.
	 */
	static Activity me;
	protected static final String TAG = "MainActivity";

	// 记录当前是否有新安装包可以使用
	private boolean bIsApkNeedUpgrade = false;
	private boolean bIsRecommendApk = false;

	boolean mbAssetsUnzipFinish;
	boolean mbInitFinish;

	static {
		// Runs when the class is first initialized, so the native library is loaded before
		// onCreate calls any CheckVersion JNI method.
		System.loadLibrary("CheckVersion");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		setContentView(R.layout.loading_activity);
		mProgressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);

		mTextViewLoading = (TextView) findViewById(R.id.textViewURL);
		mTextViewPercent = (TextView) findViewById(R.id.textViewLoading);
		mTextViewPercent.setVisibility(View.INVISIBLE);
		mProgressBarLoading.setVisibility(View.INVISIBLE);
		// Keeps the layout's original text once, so each progress tick shows that prefix plus the
		// count and never appends to a previous percentage.
		mStrLoading = (String) mTextViewLoading.getText();

		// Creates the handler here on the main thread, because a no-argument Handler binds to the
		// looper of the thread that creates it. Later calls from other threads reuse this
		// instance.
		getMessageHandler();

		LoadingManager.init(TexasApplication.getInstance());
		// 联网获取版本信息
		sendCheckVersion();
	}

	@Override
	protected void onDestroy() {
		me = null;
		super.onDestroy();
	}

	/**
	 * Delay in milliseconds between progress ticks.
	 */
	int UNZIP_TIMER = 450;
	int count;

	Handler handlerUnzip = new Handler();
	Runnable runnableUnzip = new Runnable() {
		public void run() {
			try {
				// Before init the bar gains 1 per tick, so 100 ticks at 450 ms take 45 s. After
				// init it gains 10 per tick, so a bar at 0 reaches 100 in about 4.5 s.
				if (mbInitFinish) {
					count += 10;
				} else {
					count++;
				}

				Log.d(TAG, "count=" + count);
				// Clamps overshoot, so 95 + 10 = 105 becomes 100. Later ticks keep adding and
				// clamping, so the value stays at 100.
				count = count > 100 ? 100 : count;
				mProgressBarLoading.post(new Runnable() {
					public void run() {
						mProgressBarLoading.setProgress(count);
					}
				});

				mTextViewLoading.post(new Runnable() {
					public void run() {
						mTextViewLoading.setText(mStrLoading + count + "%");
					}
				});

				// Keeps ticking while below 100 or while assets are still unzipping, so the bar
				// can rest at 100 until unzipping ends.
				if (count < 100 || UpgradeUtils.ismIsAssetsInUnziping()) {
					handlerUnzip.postDelayed(runnableUnzip, UNZIP_TIMER);
				} else {
					// Sets the flag before posting 99, because case 99 checks it.
					mbAssetsUnzipFinish = true;
					getMessageHandler().sendMessage(
							getMessageHandler().obtainMessage(99, 0, 0));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private void startUnzipPregress() {
		mProgressBarLoading.setVisibility(View.VISIBLE);
		mProgressBarLoading.setProgress(0);
		handlerUnzip.postDelayed(runnableUnzip, UNZIP_TIMER);
	}

	/**
	 * Created lazily but first called in onCreate, which fixes it to the main looper.
	 */
	private Handler getMessageHandler() {
		if (mMessageHandler == null) {
			mMessageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					Log.d(TAG, "handleMessageView " + msg.what);
					switch (msg.what) {
					case 99:
						Log.d(TAG, "mbAssetsUnzipFinish " + mbAssetsUnzipFinish);
						Log.d(TAG, "mbInitFinish " + mbInitFinish);
						// Resends the version check only when both the unzip and init flags are
						// set; otherwise message 99 does nothing.
						if (mbAssetsUnzipFinish && mbInitFinish) {
							sendCheckVersion();
						}
						break;
					case 100:
						checkUpgradeNeed();
						break;
					case 101:
						AlertNetwrokFailed();
						break;
					case 102:
						AlertMaintainLayer();
						break;
					case 103:
						startUnzipPregress();
						break;
					case 104:
						// 服务器正在维护中
						LoadingManager.showMaintain(me,
								MaintainActivity.class);
						break;
					}
				}
			};
		}
		return mMessageHandler;
	}

	/**
	 * A socket is created only when the native decode returns true; on false nothing is sent and
	 * no message follows.
	 */
	private void sendCheckVersion() {
		chv = new CheckVersion();
		boolean isCode = chv.DecodeCheckVersionJNI();
		if (isCode) {
			pXmSocket = new SocketClient(this);
			// Queued before the thread starts: a first pass with nothing sent counts as a timeout.
			pXmSocket.SendMsg(CheckVersion.nets.data, CheckVersion.nets.length);
			pXmSocket.StartThread();
		}
	}

	@Override
	public void ReceivDataFinishCallBack() {
		// Handles only the first received packet. The thread is stopped and the socket closed
		// before decoding, and the return inside the loop means it runs at most once. An empty
		// vector does nothing.
		Vector<Nets> recVec = pXmSocket.GetRecVec();
		while (!recVec.isEmpty()) {
			Nets tempNets = recVec.firstElement();
			pXmSocket.StopThread();
			pXmSocket.CloseSocket();
			System.out.println("receiv data length = " + tempNets.length);
			chv.SetDecodeNotifyCheckVerJNI(tempNets.data, tempNets.length);
			// A result of -1 marks server maintenance and goes to message 102; any other value
			// goes to 100 for the upgrade decision.
			if (chv.GetIsUpGrade() == -1) {
				// 服务器正在维护中
				getMessageHandler().sendMessage(
						getMessageHandler().obtainMessage(102, 0, 0));
			} else {
				getMessageHandler().sendMessage(
						getMessageHandler().obtainMessage(100, 0, 0));
			}
			return;
		}
	}

	/**
	 * Checks in priority order: mandatory APK, recommended APK, native library, resources, and
	 * otherwise the game starts. For example, a recommended APK with an empty URL opens the store
	 * choice; choosing continue sets the APK result to 0 and reruns this method, which falls
	 * through to the library and resource checks.
	 */
	public void checkUpgradeNeed() {
		boolean bNeedUpgrade = false;
		if (null != CheckVersion.m_ApkUpGrade
				&& CheckVersion.m_ApkUpGrade.m_shVersionCheckRes == CheckVersion.Err_HaveToUpgrade) {
			Log.d(TAG, "update app must");
			Log.d(TAG, "apk url:" + CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			Log.d(TAG,
					"apk version:" + CheckVersion.m_ApkUpGrade.m_uiTargetVersion);

			// With no download URL, a mandatory upgrade can only point to the app store, and both
			// ways out of that dialog exit.
			if (CheckVersion.m_ApkUpGrade.m_szDownloadURL.length() == 0) {
				AlertDownloadInStore();
			} else {
				bIsApkNeedUpgrade = true;
				bNeedUpgrade = true;
			}
		} else if (null != CheckVersion.m_ApkUpGrade
				&& CheckVersion.m_ApkUpGrade.m_shVersionCheckRes == CheckVersion.Err_RecommendToUpgrade) {
			Log.d(TAG, "update app recommend");
			Log.d(TAG, "1apk url:" + CheckVersion.m_ApkUpGrade.m_szDownloadURL);
			Log.d(TAG,
					"1apk version:" + CheckVersion.m_ApkUpGrade.m_uiTargetVersion);

			if (CheckVersion.m_ApkUpGrade.m_szDownloadURL.length() == 0) {
				AlertDownloadInStoreForChose();
			} else {
				AlertDownloadChose();
			}
		} else if (CheckVersion.m_SoUpGrade.m_shVersionCheckRes == CheckVersion.Err_RecommendToUpgrade
				|| CheckVersion.m_SoUpGrade.m_shVersionCheckRes == CheckVersion.Err_HaveToUpgrade) {
			bNeedUpgrade = true;
		} else if (CheckVersion.m_ResUpGrade.m_shVersionCheckRes == CheckVersion.Err_RecommendToUpgrade
				|| CheckVersion.m_ResUpGrade.m_shVersionCheckRes == CheckVersion.Err_HaveToUpgrade) {
			bNeedUpgrade = true;
		} else {
			// Starts the game, then finishes this activity 2 s later through runnable.
			LoadingManager.startCocos2dx(this, XMTexas.class);
			handler.postDelayed(runnable, 2000);
		}
		if (bNeedUpgrade) {
			// Only APK downloads ask about Wi-Fi. bIsApkNeedUpgrade is set only by the mandatory
			// branch when the URL is not empty.
			if (bIsApkNeedUpgrade && !Utils.isWifiConnect()) {
				AlertDownloadWifiChose();
			} else {
				startDownload();
			}
		}
		return;
	}

	/**
	 * Sets the APK result to 0. The continue and cancel handlers call this before rerunning
	 * checkUpgradeNeed.
	 */
	void setNoNeedApkUpgrade() {
		CheckVersion.m_ApkUpGrade.m_shVersionCheckRes = 0;
	}

	/**
	 * Promotes a recommended APK to mandatory. AlertDownloadChose appears only when the URL is not
	 * empty, so the rerun takes the mandatory branch and sets bIsApkNeedUpgrade.
	 */
	void setApkUpgrade() {
		CheckVersion.m_ApkUpGrade.m_shVersionCheckRes = CheckVersion.Err_HaveToUpgrade;
	}

	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				MainActivity.this.finish();
			} catch (Exception ex){
				ex.printStackTrace();
			}

		}
	};

	/**
	 * Calls LogoXMActivity.LoadRes before that activity starts, then finishes this screen after 2
	 * s.
	 */
	private void startDownload() {
		LogoXMActivity.LoadRes();
		Intent intent = new Intent(this, LogoXMActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		handler.postDelayed(runnable, 2000);
	}

	public void SocketErro(int iErro) {
		// Only negative codes count as failure; zero and positive values are ignored.
		if (iErro < 0) {
			getMessageHandler().sendMessage(
					getMessageHandler().obtainMessage(101, 0, 0));
		}
	}

	/**
	 * 开始解压, 显示进度条
	 */
	public void startUnzip() {
		// Clearing the flag first keeps message 99 from passing before the new bar completes;
		// message 103 starts the bar on the main thread.
		mbAssetsUnzipFinish = false;
		getMessageHandler()
				.sendMessage(getMessageHandler().obtainMessage(103, 0, 0));
	}

	/**
	 * 本地已有解压包
	 */
	public void noNeedUnzip() {
		mbAssetsUnzipFinish = true;
	}

	private void AlertMaintainLayer() {
		// Skipped once exit() has begun. Both the OK button and cancel exit.
		if (!mbExiting) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.str_maintain1)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							exit();
						}
					})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									exit();
								}
							}).show();
		}
	}

	private void AlertNetwrokFailed() {

		if (!mbExiting) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.str_error)
					.setMessage(R.string.str_net_error)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							exit();
						}
					})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									exit();
								}
							}).show();
		}

	}

	private void AlertDownloadInStore() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_new_version_title)
				.setMessage(R.string.str_new_apk_in_store)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						exit();
					}
				})
				.setPositiveButton(R.string.str_download_in_app_store,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								exit();
							}
						}).show();
	}

	private void AlertDownloadInStoreForChose() {
		// The store button exits; continue and cancel drop the APK result and rerun the check.
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_new_version_title)
				.setMessage(R.string.str_new_apk_in_store_for_chose)
				.setPositiveButton(R.string.str_download_in_app_store,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								exit();
							}
						})
				.setNegativeButton(R.string.str_continue,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setNoNeedApkUpgrade();
								checkUpgradeNeed();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setNoNeedApkUpgrade();
						checkUpgradeNeed();
					}
				}).show();
	}

	private void AlertDownloadChose() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_new_version_title)
				.setMessage(R.string.str_new_apk_for_chose)
				.setPositiveButton(R.string.str_download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Remembers that the user accepted a recommended APK, so declining
								// the Wi-Fi prompt later continues instead of exiting.
								bIsRecommendApk = true;
								setApkUpgrade();
								checkUpgradeNeed();
							}
						})
				.setNegativeButton(R.string.str_continue,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setNoNeedApkUpgrade();
								checkUpgradeNeed();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setNoNeedApkUpgrade();
						checkUpgradeNeed();
					}
				}).show();
	}

	private void AlertDownloadWifiChose() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_new_version_title)
				.setMessage(R.string.str_wifi_download)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startDownload();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// For a recommended APK, declining falls back to the remaining
								// checks; for a mandatory one it exits.
								if (bIsRecommendApk) {
									setNoNeedApkUpgrade();
									checkUpgradeNeed();
								} else {
									exit();
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (bIsRecommendApk) {
							setNoNeedApkUpgrade();
							checkUpgradeNeed();
						} else {
							exit();
						}
					}
				}).show();
	}

	private void showExitGameAlert() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_tip)
				.setMessage(
						UpgradeUtils.ismIsAssetsInUnziping() ? R.string.str_exit_tip
								: R.string.str_exit_tip1)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								exit();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home are consumed and open the exit confirmation instead of leaving directly.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			showExitGameAlert();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean mbExiting;

	public void exit() {

		// Set before LoadingManager.exit so the network and maintenance alerts are not shown
		// afterwards.
		mbExiting = true;
		LoadingManager.exit();
	}

	protected void onPause() {
		super.onPause();
		// Analytics session pause, paired with onResume below.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
