/*
 * Stand-in for the TV app's plugin framework base activity, which no registry serves. A plugin page
 * is a plain Activity here; when the host attaches a proxy activity, the plugin result goes to that
 * proxy, else to this activity. Back closes the page only after the plugin's own onBackPressed has
 * run, so a result set after super.onBackPressed() still reaches the caller.
 */
package com.tencent.qqlivetv.dynamicload.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qqlivetv.dynamicload.internal.DLPluginPackage;

public class DLBasePluginFragmentActivity extends Activity {
	private Activity mProxyActivity;

	public void attach(Activity proxyActivity, DLPluginPackage pluginPackage) {
		mProxyActivity = proxyActivity;
	}

	public void setPluginResult(int resultCode, Intent data) {
		(null != mProxyActivity ? mProxyActivity : this).setResult(resultCode, data);
	}

	@Override
	public void onBackPressed() {
		new Handler(Looper.getMainLooper()).post(this::finish);
	}
}
