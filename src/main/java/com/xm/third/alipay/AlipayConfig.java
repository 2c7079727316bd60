package com.xm.third.alipay;

/**
 * Merchant settings for the Alipay gateway. No merchant account ships with the code: partner and
 * key are empty until the build sets them. The system property alipay.gateway points the gateway
 * elsewhere (runs and tests point it at the billing stand-in on this machine).
 */
public class AlipayConfig {
	public static String partner = "";
	public static String key = "";
	public static String input_charset = "utf-8";
	public static String gateway = System.getProperty("alipay.gateway", "https://mapi.alipay.com/gateway.do");
}
