/*
 * Bridges messages between the game and Java code: GetMessageFromNativeHandle maps an integer type
 * code to XMTexas actions, and the Send wrappers forward Java values to private native functions.
 * Before a login or a payment request it switches the Cocos2dx GL view to render only on request
 * through pauseCocos2dx, and resumeCocos2dx restores continuous rendering. The constructor only
 * stores a Context in a static field shared by all instances.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.xm.texasholdem.mibox.XMTexas;

public class Cocos2dxMessages {
	public static Context mContext = null;

	public Cocos2dxMessages(Context context) {
		mContext = context;
	}

	/**
	 * Type 0 initialises the SDK, 1 starts login, 5 starts payment with content as its argument,
	 * 12 to 16 and every type from 50 up are ignored, and every other type is forwarded; for
	 * example type 7 reaches sendMessageFromJni and type 13 does nothing.
	 */
	public static void GetMessageFromNativeHandle(int type, String content) {
		Log.i("", "type = " + type);
		Log.i("XMDdzActivity", "content = " + content);

		if (type == 0) {
			XMTexas.initSdkMessage();
		} else if (type == 1) {
			// bIsPay is set before the call so that XMTexas can tell a login flow from a payment
			// flow.
			XMTexas.bIsPay = false;
			pauseCocos2dx();
			XMTexas.login();
		}
		else if (type == 5) {
			XMTexas.bIsPay = true;
			pauseCocos2dx();
			XMTexas.payFee(content);
		} else if (type == 12
				|| type == 13 || type == 14 || type == 15 || type == 16) {
		} else if (type >= 50) {

		} else {
			XMTexas.sendMessageFromJni(type, content);
		}
	}

	// type:分享文字还是图片 shareChannelId:弹框点击了哪个按钮 content:文字内容 urlImg:若是图片，图片路径
	// url：分享成功跳转页面链接
	public static void GetMessageFromNativeHandleShare(int type,
			int shareChannelId, String content, String urlImg, String url) {
	}

	/**
	 * Public wrappers around the private native functions; each passes its arguments through
	 * unchanged.
	 */
	public static void SendMessgesS(int type, String content) {
		SendMessageToNativeS(type, content);
	}

	public static void SendMessageLogin(String uid, String session,
			int iAccountType) {
		SendMessageToNativeLogin(uid, session, iAccountType);
	}

	public static void SendMessgesI(int type, int content) {
		SendMessageToNativeI(type, content);
	}

	public static void SendMessageShareS(int shareChannelId, int isShare,
			int shareResult) {
		SendMessageToNativeShare(shareChannelId, isShare, shareResult);
	}

	// 暂停cocos进程，并设置cocos状态为不自动刷新
	public static void pauseCocos2dx() {
		Log.i("Cocos2dxGLSurfaceView", "pauseCocos2dx");
		// With RENDERMODE_WHEN_DIRTY, frames are drawn only when a render is requested, which
		// pauses the game view; this needs getInstance to return an existing view.
		Cocos2dxGLSurfaceView.getInstance().setRenderMode(
				GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	// 继续cocos进程，设置cocos状态为自动刷新
	public static void resumeCocos2dx() {
		Log.i("Cocos2dxGLSurfaceView", "resumeCocos2dx");
		// Reverses pauseCocos2dx by drawing frames continuously again.
		Cocos2dxGLSurfaceView.getInstance().setRenderMode(
				GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	// 注册Native的全局函数
	public static native void SendMessageToNativePay(int type, int paytype,
			String params1, String params2, String params3, int params4,
			int params5);

	private static native void SendMessageToNativeS(int type, String content);

	private static native void SendMessageToNativeShare(int shareChannelId,
			int isShare, int shareResult);

	private static native void SendMessageToNativeLogin(String uid,
			String session, int iAccountType);

	private static native void SendMessageToNativeI(int type, int content);
}
