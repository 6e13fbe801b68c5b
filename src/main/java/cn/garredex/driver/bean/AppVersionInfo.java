package cn.garredex.driver.bean;

/** A newer app version offered by the update check. */
public class AppVersionInfo {
	private int versionCode;
	private String versionName;
	private String updateContent;
	private String downloadUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
