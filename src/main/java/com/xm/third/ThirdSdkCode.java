/*
 * Holds the concrete SDK hooks that ThirdSdk forwards to; only payment does any work here.
 * thirdSdkPay takes the Alipay route. It builds a JSON summary of the current order from
 * XMTexas.s_PaymentContent and stores it in XMTexas.sUserInfoJsonMsg. It then calls
 * ThirdZhifuBaoPay.ThirdPay with the order's price, a subject and the order id.
 */
package com.xm.third;

import android.util.Log;

import com.xm.texasholdem.mibox.XMTexas;
import com.xm.third.alipay.ThirdZhifuBaoPay;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdSdkCode {
	public static ThirdSdkCode s_ThirdSdkCode = new ThirdSdkCode();
	
	public static void OnApplicationCreate(String appid,String appkey,String secretkey)
	{
		
	}
	
	public static void OnCocos2dxActivityCreate()
	{
		
	}
	
	public static void Eixt()
	{
	}
	
	public static void initThirdData()
	{
		
	}
	
	public static void thirdSdkLogin()
	{
		
	}
	
	public static void thirdSdkLogout()
	{
		
	}
	
	public static void thirdSdkPay()
	{
		thirdSdkPayByAliPay();
	}
	
	public static void thirdSdkPayByAliPay()
	{
		// Cleared first, so if building the JSON throws, the shared field is left empty rather
		// than holding the previous order.
		XMTexas.sUserInfoJsonMsg = "";
		String sNameprice = XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSNAME_IDX].trim();
		String uid = "";
		try 
		{
			JSONObject personInfo = new JSONObject();
			personInfo.put("game_type", XMTexas.s_PaymentContent[XMTexas.UserInfo_APPID_IDX].trim());
			personInfo.put("uid", (XMTexas.s_PaymentContent[XMTexas.UserInfo_UID].trim() + uid));
			personInfo.put("order_id", XMTexas.s_PaymentContent[XMTexas.UserInfo_ORDERID_IDX].trim());
			personInfo.put("fee", XMTexas.s_PaymentContent[XMTexas.UserInfo_PRICE_IDX].trim());
			personInfo.put("product_type", XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSID_IDX].trim());
			personInfo.put("product_num", XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSNUM_IDX].trim());
			XMTexas.sUserInfoJsonMsg = personInfo.toString().trim();
		} 
		catch (JSONException ex) 
		{
			// A JSON error becomes unchecked and ends the payment before ThirdPay is reached, so
			// no pay result is reported.
			throw new RuntimeException(ex);
		}
	
		// Integer division drops any remainder; for example, a price of "650" becomes 6 and "99"
		// becomes 0. Unlike the other fields, this one is not trimmed, so parseInt needs the
		// stored text to be free of spaces.
		int ximiprice = Integer.parseInt(XMTexas.s_PaymentContent[XMTexas.UserInfo_PRICE_IDX])/100;
		Log.i("", "XMDdz.sUserInfoJsonMsg  = " + XMTexas.sUserInfoJsonMsg);
		// The subject is the goods count joined directly to the goods name, so "10" and "chips"
		// give "10chips". The order id becomes out_trade_no, which comes back in the pay result.
		ThirdZhifuBaoPay.ThirdPay("http://api.payment.example/texas/payauth/zhifubaopay", ""+ximiprice, XMTexas.s_PaymentContent[XMTexas.UserInfo_GOODSNUM_IDX].trim()+sNameprice, XMTexas.s_PaymentContent[XMTexas.UserInfo_ORDERID_IDX].trim());
	}
	
	public static void thirdSdkGameCenter()
	{
		
	}
	
	public static void thirdSdkShare()
	{
		
	}
}
