/*
 * Signs a parameter map and posts it to the Alipay gateway as a form. Non-empty parameters other
 * than sign and sign_type are sorted by name and joined unencoded into a string, which is hashed
 * with MD5 together with AlipayConfig.key. The parameters are then sent URL-encoded, with the hex
 * signature and sign_type appended. Settings are read from AlipayConfig's statics at each call,
 * and the reply body comes back as text.
 */
package com.xm.third.alipay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AlipaySubmit {

	/**
	 * Signs the parameters, posts them to AlipayConfig.gateway in AlipayConfig.input_charset and
	 * returns the reply's text. The two file arguments are unused by this request.
	 */
	public static String buildRequest(String strParaFileName, String strFilePath, Map<String, String> sParaTemp) throws Exception {
		String charset = AlipayConfig.input_charset;
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, String> entry : sParaTemp.entrySet()) {
			// Null or empty values, and any sign or sign_type key in any letter case, stay out of
			// both the signed string and the body.
			if (entry.getValue() != null && entry.getValue().length() > 0
					&& !entry.getKey().equalsIgnoreCase("sign") && !entry.getKey().equalsIgnoreCase("sign_type")) {
				keys.add(entry.getKey());
			}
		}
		// Sorting fixes the signed order: {b=2, a=1} signs as a=1&b=2 whatever order the map
		// iterates in.
		Collections.sort(keys);
		StringBuilder prestr = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (String key : keys) {
			// prestr joins raw values with no trailing &, while body keeps a trailing & so the
			// sign field can be appended straight after it.
			prestr.append(prestr.length() > 0 ? "&" : "").append(key).append('=').append(sParaTemp.get(key));
			body.append(key).append('=').append(URLEncoder.encode(sParaTemp.get(key), charset)).append('&');
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest((prestr + AlipayConfig.key).getBytes(charset));
		// Signum 1 reads the digest as unsigned, and %032x keeps leading zeros, so the signature
		// is always 32 hex digits.
		String sign = String.format("%032x", new BigInteger(1, digest));
		body.append("sign=").append(sign).append("&sign_type=MD5");

		HttpURLConnection connection = (HttpURLConnection) new URL(AlipayConfig.gateway).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(charset));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return reply.toString(charset);
		} finally {
			connection.disconnect();
		}
	}
}
