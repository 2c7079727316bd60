package com.xm.version;

/**
 * The gateway's answer for one part (apk, so or res): the check result, the version to
 * upgrade to and where to download it.
 */
public class STServerUpgradeInfo {
	public int m_shVersionCheckRes;
	public int m_uiTargetVersion;
	public String m_szDownloadURL;

	public STServerUpgradeInfo(int checkResult, int targetVersion, String url) {
		m_shVersionCheckRes = checkResult;
		m_uiTargetVersion = targetVersion;
		m_szDownloadURL = url;
	}
}
