/*
 * Stand-in for the TV app's plugin log proxy, which no registry serves: writes to the Android log.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;

public class TvLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
