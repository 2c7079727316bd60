/*
 * Keeps upgrade-check state in static fields: a shared Nets buffer set through SetBytes, the last
 * result code from SetUpGradeResult, and three STServerUpgradeInfo records for apk, resource and
 * so upgrades, each built from a byte array whose first length bytes are decoded as UTF-8.
 * GetIsUpGrade reads the stored result code, and two native methods hand message bytes to JNI for
 * decoding. A CheckVersion must be constructed before either SetBytes runs, because the
 * constructor creates the static nets object that both write into.
 */
package com.xm.version;

import java.io.UnsupportedEncodingException;

public class CheckVersion {
	/**
	 * Stays -1 until SetUpGradeResult stores a code; GetIsUpGrade compares it with
	 * Err_GwNotifyMsg.
	 */
	public static int m_shResultID = -1;
	public static int Err_RecommendToUpgrade = 89;
	public static int Err_HaveToUpgrade = 90;
	public final int Err_GwNotifyMsg = 114;
	public static Nets nets;
	public static STServerUpgradeInfo m_ApkUpGrade;
	public static STServerUpgradeInfo m_ResUpGrade;
	public static STServerUpgradeInfo m_SoUpGrade;

	public CheckVersion() {
		// Replaces the static nets on every construction, so all instances share the most recently
		// created holder.
		nets = new Nets();
	}

	/**
	 * Stores the array reference and length into the shared nets and returns "true" in every case;
	 * throws NullPointerException if no CheckVersion has been constructed.
	 */
	public static String SetBytes(byte[] bytes, int length) {
		nets.data = bytes;
		nets.length = length;
		System.out.println("xxx");
		System.out.println("check version send bytes length = " + length);
		return "true";
	}

	/**
	 * Updates only the length and keeps whatever data array was stored before.
	 */
	public static String SetBytes(int length) {
		nets.length = length;
		System.out.println("check version send bytes length = " + length);
		return "";
	}

	public static void SetUpGradeResult(int shResultID) {
		m_shResultID = shResultID;
		System.out.println("upgrade resultID = " + shResultID);
	}

	/**
	 * Yields -1 only when the stored code equals Err_GwNotifyMsg (114), otherwise 0; for example a
	 * stored 90 (Err_HaveToUpgrade) still gives 0.
	 */
	public int GetIsUpGrade() {
		int upGrade = 0;
		if (m_shResultID == Err_GwNotifyMsg) {
			upGrade = -1;
		}
		return upGrade;
	}

	/**
	 * 设置Apk更新结构体
	 */
	public static void SetApkUpGrage(int shVersionCheckRes, int uiTargetVersion, byte[] url, int length) {
		String s_url = null;
		try {
			// Only the first length bytes of url are decoded; a length above url.length makes
			// arraycopy throw, and zero or a negative length gives an empty URL.
			if (length > 0) {
				byte[] temp = new byte[length];
				System.arraycopy(url, 0, temp, 0, length);
				s_url = new String(temp, "UTF-8");
			} else {
				s_url = "";
			}
			System.out.println("s_url = " + s_url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_ApkUpGrade = new STServerUpgradeInfo(shVersionCheckRes, uiTargetVersion, s_url);
	}
	
	/**
	 * 设置Res更新结构体
	 */
	public static void SetResUpGrage(int shVersionCheckRes, int uiTargetVersion, byte[] url, int length) {
		String s_url = null;
		try {
			if (length > 0) {
				byte[] temp = new byte[length];
				System.arraycopy(url, 0, temp, 0, length);
				s_url = new String(temp, "UTF-8");
			} else {
				s_url = "";
			}
			System.out.println("s_url = " + s_url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_ResUpGrade = new STServerUpgradeInfo(shVersionCheckRes, uiTargetVersion, s_url);
	}
	
	/**
	 * Decodes the URL the same way as SetApkUpGrage and stores the record in m_SoUpGrade.
	 */
	public static void SetSoUpGrage(int shVersionCheckSo, int uiTargetVersion, byte[] url, int length) {
		String s_url = null;
		try {
			if (length > 0) {
				byte[] temp = new byte[length];
				System.arraycopy(url, 0, temp, 0, length);
				s_url = new String(temp, "UTF-8");
			} else {
				s_url = "";
			}
			System.out.println("s_url = " + s_url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_SoUpGrade = new STServerUpgradeInfo(shVersionCheckSo, uiTargetVersion, s_url);
	}

	/**
	 * 把连接下发的消息交给JNI解析
	 * 
	 * @param byBytes
	 *            消息Bytes
	 * @param iLen
	 *            消息长度
	 * @return int
	 */
	public native int SetDecodeNotifyCheckVerJNI(byte[] byBytes, int iLen);

	/**
	 * 调用JNI解析消息
	 * 
	 * @return boolean
	 */
	public native boolean DecodeCheckVersionJNI();

}
