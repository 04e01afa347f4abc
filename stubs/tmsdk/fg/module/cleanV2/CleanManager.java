/*
 * Stand-in for the TMSDK clean SDK's clean manager, which no registry serves. scanDisk walks the
 * external storage and sorts what it finds: APK files anywhere (kept unless the user picks them),
 * *.tmp and *.log files, Android/data/<package>/cache of an installed package, and
 * Android/data/<package> of a package that is not installed. SlowCleanRubbish deletes the
 * suggested paths on its own thread. The real SDK's rule server is not rebuilt: updateRule ends at
 * once.
 */
package tmsdk.fg.module.cleanV2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tmsdk.common.TMSDKContext;

public class CleanManager {
	public static final int ERROR_NOT_MOUNTED = 1;
	public static final int ERROR_UNREADABLE = 2;
	public static final int ERROR_DELETE = 3;

	private final Context mContext = TMSDKContext.getApplicationContext();
	private final Set<String> mKeptPackages = new HashSet<String>();
	private volatile boolean mCanceled;
	private int mScannedFiles;

	public void scanDisk(IScanTaskCallBack callBack, Set<String> tags) {
		mCanceled = false;
		mScannedFiles = 0;
		RubbishHolder holder = new RubbishHolder();
		File root = Environment.getExternalStorageDirectory();
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			callBack.onScanError(ERROR_NOT_MOUNTED, holder);
			return;
		}
		if (null == root || !root.isDirectory() || !root.canRead()) {
			callBack.onScanError(ERROR_UNREADABLE, holder);
			return;
		}
		callBack.onScanStarted();
		walk(root, root.getPath().length(), tags, holder, new HashMap<String, ApplicationInfo>(), callBack);
		if (mCanceled) {
			callBack.onScanCanceled(holder);
			return;
		}
		for (RubbishEntity entity : holder.all()) {
			callBack.onRubbishFound(entity);
		}
		callBack.onScanFinished(holder);
	}

	private void walk(File dir, int rootLength, Set<String> tags, RubbishHolder holder,
			Map<String, ApplicationInfo> installed, IScanTaskCallBack callBack) {
		File[] children = dir.listFiles();
		if (null == children) {
			return;
		}
		callBack.onDirectoryChange(dir.getPath(), mScannedFiles);
		for (File child : children) {
			if (mCanceled) {
				return;
			}
			// 相对存储根目录的路径，如 /android/obb
			String relative = child.getPath().substring(rootLength);
			if (child.isDirectory()) {
				if (!tags.contains(relative.toLowerCase(Locale.ROOT))) {
					walk(child, rootLength, tags, holder, installed, callBack);
				}
			} else {
				mScannedFiles++;
				sort(child, relative.substring(1).split("/"), rootLength, holder, installed);
			}
		}
	}

	private void sort(File file, String[] parts, int rootLength, RubbishHolder holder, Map<String, ApplicationInfo> installed) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		if (parts.length >= 4 && "android".equalsIgnoreCase(parts[0]) && "data".equalsIgnoreCase(parts[1])) {
			String pkg = parts[2];
			ApplicationInfo info = getInstalled(pkg, installed);
			if (null == info && !mKeptPackages.contains(pkg)) {
				String pkgDir = file.getPath().substring(0, rootLength) + "/" + parts[0] + "/" + parts[1] + "/" + pkg;
				entity(holder.getmUnInstallRubbishes(), pkg, RubbishEntity.TYPE_UNINSTALL, "卸载残余", pkg, true)
						.add(pkgDir, file.length());
				return;
			}
			if (null != info && parts.length >= 5 && "cache".equals(parts[3])) {
				String appName = mContext.getPackageManager().getApplicationLabel(info).toString();
				entity(holder.getmInstallRubbishes(), pkg, RubbishEntity.TYPE_INSTALL, "软件缓存", appName, true)
						.add(file.getPath(), file.length());
				return;
			}
		}
		if (name.endsWith(".apk")) {
			RubbishEntity apk = new RubbishEntity(RubbishEntity.TYPE_APK, "安装包", null, file.getName(), false);
			apk.add(file.getPath(), file.length());
			holder.getmApkRubbishes().add(apk);
		} else if (name.endsWith(".tmp") || name.endsWith(".log")) {
			String description = name.endsWith(".tmp") ? "临时文件" : "日志文件";
			entity(holder.getmSystemRubbishes(), description, RubbishEntity.TYPE_SYSTEM, description, null, true)
					.add(file.getPath(), file.length());
		}
	}

	private static RubbishEntity entity(Map<String, RubbishEntity> group, String key, int type, String description,
			String appName, boolean suggest) {
		RubbishEntity entity = group.get(key);
		if (null == entity) {
			String pkg = type == RubbishEntity.TYPE_SYSTEM ? null : key;
			entity = new RubbishEntity(type, description, pkg, appName, suggest);
			group.put(key, entity);
		}
		return entity;
	}

	private ApplicationInfo getInstalled(String pkg, Map<String, ApplicationInfo> installed) {
		if (!installed.containsKey(pkg)) {
			ApplicationInfo info = null;
			try {
				info = mContext.getPackageManager().getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				// 未安装
			}
			installed.put(pkg, info);
		}
		return installed.get(pkg);
	}

	public void SlowCleanRubbish(final RubbishHolder holder, final ICleanTaskCallBack callBack) {
		mCanceled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> paths = new ArrayList<String>();
				for (RubbishEntity entity : holder.all()) {
					if (entity.isSuggest()) {
						paths.addAll(entity.getRubbishKey());
					}
				}
				callBack.onCleanStarted();
				for (int i = 0; i < paths.size(); i++) {
					if (mCanceled) {
						callBack.onCleanCanceled();
						return;
					}
					File file = new File(paths.get(i));
					if (!delete(file)) {
						callBack.onCleanError(ERROR_DELETE);
						return;
					}
					callBack.onCleanProcessChange((i + 1) * 100 / paths.size(), paths.get(i));
				}
				callBack.onCleanFinished();
			}
		}, "TMSDK-clean").start();
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (null != children) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	public void delUninstallPkg(String pkg) {
		mKeptPackages.add(pkg);
	}

	public void updateRule(IUpdateCallBack callBack, long timeout) {
		callBack.updateEnd(0);
	}

	public void onDestroy() {
		mCanceled = true;
	}
}
