/*
 * Requests an offline Alipay QR code for an order and reports the outcome through
 * ThirdSdk.ThirdSdkPayResult. ThirdPay fills the alipay.acquire.precreate parameters and passes
 * them to AlipaySubmit.buildRequest. It parses the XML reply with PayInfoHandler into the shared
 * static payInfo, then getPayInfo maps that object to a result. A result of 1, with the small QR
 * image URL and fee, is sent only for is_success "T" with result_code "SUCCESS". A missing reply
 * or a failed parse reports 0 with the order id.
 */
package com.xm.third.alipay;

import com.xm.third.ThirdSdk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ThirdZhifuBaoPay {
	
	static ArrayList<PayInfo> payInfoList;
	static PayInfo payInfo = null;
	
	static Random r = new Random();

	public static void ThirdPay(String notifyUrl,String payFee,String productName, String exData) {
		// Reset so a previous call's reply is never reused. It stays null if the request or parse
		// fails, which triggers the failure report below.
		payInfo = null;
		//把请求参数打包成数组
		Map<String, String> sParaTemp = new HashMap<String, String>();
		//接口名称
		sParaTemp.put("service", "alipay.acquire.precreate");
		sParaTemp.put("partner", AlipayConfig.partner);
		//字符集
		sParaTemp.put("_input_charset", AlipayConfig.input_charset);
		//签名方式
		sParaTemp.put("sign_type", "MD5");
		//通知地址
		sParaTemp.put("notify_url", notifyUrl);
		//证书交互标志位
		sParaTemp.put("alipay_ca_request", "2");
		//外部交易单号
		sParaTemp.put("out_trade_no", exData);
		//商品标题
		sParaTemp.put("subject", productName);
		//产品码
		sParaTemp.put("product_code", "QR_CODE_OFFLINE");
		//交易金额
		sParaTemp.put("total_fee", payFee);
		//卖家支付宝用卖家partner
		sParaTemp.put("seller_id", AlipayConfig.partner);
		
        //生成签名二维码
		String sHtmlText = "";
		try {
				// If buildRequest throws, sHtmlText stays empty and parsing is skipped.
				sHtmlText = AlipaySubmit.buildRequest("","",sParaTemp);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		if (sHtmlText.length() > 0) {
			//取得支付码
			payInfoXmlParser(sHtmlText);
			
			if (payInfo != null) {
				//UI交互
				getPayInfo();
			}
		}
		// Reached with null only when no reply was obtained or parsing failed; failure is then
		// reported with the original order id and an empty path and fee.
		if (payInfo == null) {
			ThirdSdk.ThirdSdkPayResult(0, "", "", exData);
		}
	}
	
	private static void payInfoXmlParser(String sInfo) {
		SAXParserFactory  factory = null;
		SAXParser  parser = null;
		PayInfoHandler saxHandler = null;
		
		InputStream payInfoStream = null;
		
		try {
			payInfoStream = StringTOInputStream(sInfo);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (payInfoStream != null) {
			try {
				parser = factory.newSAXParser();
				saxHandler = new PayInfoHandler();
				parser.parse(payInfoStream, saxHandler);
					
				// Assigned only when parsing finishes; a parse exception leaves payInfo null.
				payInfo = saxHandler.getPayInfo( );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs a non-null payInfo. "F" reports 0. "T" with "SUCCESS" reports 1 with the small picture
	 * URL and fee. "T" with any other code reports 0 with the fee. Any is_success other than T or
	 * F reports nothing.
	 */
	public static  void getPayInfo() {
		String is_success = payInfo.getIsSuccess();
		String result_code = payInfo.getResultCode();
		String pic_small = payInfo.getPicSmall();
		String out_trade_no = payInfo.getOutTradeNo();
		String fee = payInfo.getPayFee();
		
		if (is_success.equalsIgnoreCase("F")) {
			
			ThirdSdk.ThirdSdkPayResult(0, "", "", out_trade_no);
		}
		else if (is_success.equalsIgnoreCase("T")) {
			if (result_code.equalsIgnoreCase("SUCCESS")) {
				
				ThirdSdk.ThirdSdkPayResult(1, pic_small, fee, out_trade_no);
			}
			else if (result_code.equalsIgnoreCase("FAIL")) {
				
				ThirdSdk.ThirdSdkPayResult(0, "", fee, out_trade_no);
			}
			else {
				
				ThirdSdk.ThirdSdkPayResult(0, "", fee, out_trade_no);
			}
		}
	}
	
	public static InputStream StringTOInputStream(String in)throws Exception{   
	    
	    // The string is encoded as UTF-8 bytes; getBytes with a charset name can throw
	    // UnsupportedEncodingException, so the method declares a checked exception.
	    return new ByteArrayInputStream(in.getBytes("UTF-8"));
	}
}
