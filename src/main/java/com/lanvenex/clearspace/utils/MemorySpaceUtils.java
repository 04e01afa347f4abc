/*
 * Reads the size and free space of the internal data partition and of the external storage, in
 * bytes, from the file systems through StatFs. An external storage that is not mounted counts as
 * 0 bytes.
 */
package com.lanvenex.clearspace.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemorySpaceUtils {

	public static long readInternal_total() {
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}

	public static long readInternal_avail() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	public static long getSDTotalSize() {
		File sdDir = getSDDir();
		return null == sdDir ? 0 : new StatFs(sdDir.getPath()).getTotalBytes();
	}

	public static long getSDAvailableSize() {
		File sdDir = getSDDir();
		return null == sdDir ? 0 : new StatFs(sdDir.getPath()).getAvailableBytes();
	}

	// 外部存储未挂载时返回 null
	private static File getSDDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory();
	}
}
