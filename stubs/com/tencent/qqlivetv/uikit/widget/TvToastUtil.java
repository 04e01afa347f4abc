/*
 * Stand-in for the TV app's toast helper, which no registry serves: shows the toast, logging
 * instead of failing when it can't be shown.
 */
package com.tencent.qqlivetv.uikit.widget;

import android.util.Log;
import android.widget.Toast;

public class TvToastUtil {

	public static void safeShow(Toast toast) {
		try {
			toast.show();
		} catch (RuntimeException e) {
			Log.w("TvToastUtil", "toast not shown: " + e.getMessage());
		}
	}
}
