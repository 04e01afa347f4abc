/*
 * Stand-in for the privacy monitor's user-interaction hook, which no registry serves: records when
 * the user last touched the page.
 */
package com.tencent.qmethod.pandoraex.monitor;

import android.os.SystemClock;
import android.util.Log;

public class SilentCallMonitor {

	public static void onUserInteraction() {
		Log.d("SilentCallMonitor", "user interaction at " + SystemClock.uptimeMillis());
	}
}
