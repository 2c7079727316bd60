/*
 * Exposes the game's third-party SDK entry points as static calls. It reads channel settings from
 * the application's string resources and forwards lifecycle, login, logout, pay and exit calls to
 * ThirdSdkCode. Payment code calls ThirdSdkPayResult to report the outcome. That method combines
 * the result with the pay type, goods id and goods count held in XMTexas.s_PaymentContent and
 * sends them to the Cocos2dx side, then resumes the engine.
 */
package com.xm.third;

import com.xm.texasholdem.mibox.TexasApplication;
import com.xm.texasholdem.mibox.XMTexas;
import com.xm.texasholdem.shafa.R;

import org.cocos2dx.lib.Cocos2dxMessages;

public class ThirdSdk {
	public static String getChannelId()
	{
		return TexasApplication.getInstance().getString(R.string.channel_id);
	}
	
	public static String getChannelName()
	{
		return TexasApplication.getInstance().getString(R.string.channel_name);
	}
	
	/**
	 * The three private getters supply the app id, app key and secret key, which are used only
	 * when OnApplicationCreate forwards them.
	 */
	private static String getChannelAppId()
	{
		return TexasApplication.getInstance().getString(R.string.channel_appid);
	}
	
	private static String getChannelAppKey()
	{
		return TexasApplication.getInstance().getString(R.string.channel_appkey);
	}
	
	private static String getChannelSecretKey()
	{
		return TexasApplication.getInstance().getString(R.string.channel_secretkey);
	}
	
	public static String getModel()
	{
		return TexasApplication.getInstance().getString(R.string.ximihudongmodel);
	}
	
	public static void OnApplicationCreate()
	{
		ThirdSdkCode.OnApplicationCreate(getChannelAppId(),getChannelAppKey(),getChannelSecretKey());
	}
	
	public static void OnCocos2dxActivityCreate()
	{
		ThirdSdkCode.OnCocos2dxActivityCreate();
	}
	
	public static void initThirdData()
	{
	}
	
	public static void thirdSdkLogin()
	{
		ThirdSdkCode.thirdSdkLogin();
	}
	
	public static void thirdSdkLogout()
	{
		ThirdSdkCode.thirdSdkLogout();
	}
	
	public static void thirdSdkPay()
	{
		ThirdSdkCode.thirdSdkPay();
	}
	
	/**
	 * Callers send the ordinal rather than the constant, so the codes passed on are SUCCESS 0,
	 * CANCEL 1 and FAILED 2.
	 */
	public enum PAY_CODE
	{
		CODE_SUCCESS,
		CODE_CANCEL,
		CODE_FAILED,
	}
	
	/**
	 * An iResult of 1 reports CODE_SUCCESS (0); any other value, such as the 0 sent by
	 * ThirdZhifuBaoPay, reports CODE_FAILED (2). The pay type, goods id and goods count fields are
	 * trimmed and parsed with Integer.parseInt, so a non-numeric entry throws
	 * NumberFormatException before any message is sent.
	 */
	public static void ThirdSdkPayResult(int iResult,String path,String fee,String orderid)
	{
		if (iResult == 1) 
		{
			Cocos2dxMessages.SendMessageToNativePay(PAY_CODE.CODE_SUCCESS.ordinal(),Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_PAYTYPE_IDX].trim()),orderid,path,fee,Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSID_IDX].trim()),Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSNUM_IDX].trim()));
		}
		else
		{
			Cocos2dxMessages.SendMessageToNativePay(PAY_CODE.CODE_FAILED.ordinal(),Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_PAYTYPE_IDX].trim()),orderid,path,fee,Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSID_IDX].trim()),Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSNUM_IDX].trim()));
		}
		// Runs after either branch, so the engine resumes whether the payment succeeded or failed.
		Cocos2dxMessages.resumeCocos2dx();
	}
	
	public static void thirdSdkGameCenter()
	{
	}
	
	public static void thirdSdkShare()
	{
	}
	
	public static void thirdSdkEixt()
	{
		ThirdSdkCode.Eixt();
	}
}
