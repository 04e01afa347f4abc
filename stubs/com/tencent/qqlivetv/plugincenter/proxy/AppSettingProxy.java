/*
 * Stand-in for the TV app's settings proxy, which no registry serves. Common configs are the host
 * application's stored settings, kept in its SharedPreferences file PREFS_NAME; the application is
 * the host process's own.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class AppSettingProxy {
	public static final String PREFS_NAME = "common_config";

	private static final AppSettingProxy sInstance = new AppSettingProxy();

	public static AppSettingProxy getInstance() {
		return sInstance;
	}

	public String getCommonConfig(String key) {
		return getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public Application getApplication() {
		return ActivityThread.currentApplication();
	}
}
