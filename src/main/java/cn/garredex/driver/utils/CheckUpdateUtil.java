/*
 * Shows a non-cancelable dialog announcing a new version from an AppVersionInfo. Both buttons
 * finish the calling activity, and the download button first opens the download address with
 * ACTION_VIEW.
 */
package cn.garredex.driver.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.garredex.driver.bean.AppVersionInfo;
import cn.garredex.driver.net.ServerConnection;

public class CheckUpdateUtil {

	/**
	 * 提示新版本:下载(在浏览器中打开下载地址)或暂不更新,两者都结束当前界面
	 */
	public static void showUpdateDialog(final Activity activity, final AppVersionInfo info) {
		// A null version name leaves the title as just its label.
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + (info.getVersionName() == null ? "" : info.getVersionName()))
				.setMessage(info.getUpdateContent())
				.setCancelable(false)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty or null download address falls back to the fixed apkDownUri of
						// ServerConnection.
						String url = StringUtils.isEmpty(info.getDownloadUrl()) ? ServerConnection.apkDownUri
								: info.getDownloadUrl();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						activity.finish();
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}
}
