/*
 * Stand-in for the TV app's common log, which no registry serves: writes to the Android log.
 */
package com.lanvenex.utils.log;

import android.util.Log;

public class TVCommonLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
