/*
 * Checks that external storage is mounted, creates a file under a directory there and returns its
 * Uri, and empties a directory tree.
 */
package cn.garredex.driver.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 在外部存储下创建目录和文件,返回文件的Uri
	 */
	public static Uri getUriByFileDirAndFileName(String dir, String name) throws IOException {
		File directory = new File(Environment.getExternalStorageDirectory(), dir);
		// An existing directory or file is reused; only a failed creation raises IOException.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		File file = new File(directory, name);
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * 删除目录下的所有文件和子目录
	 */
	public static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Children are emptied first because a directory deletes only when empty; the
				// given directory itself is kept.
				deleteFiles(file);
				file.delete();
			}
		}
	}
}
