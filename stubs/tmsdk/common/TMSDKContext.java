/*
 * Stand-in for the TMSDK clean SDK's context, which no registry serves. init asks the config
 * callback for its settings from the SDK's defaults and keeps them in the app's files folder
 * (tmsdk/config.properties); a server address in them is only recorded, since no rule server is
 * called here. Init fails when the settings can't be kept.
 */
package tmsdk.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TMSDKContext {
	private static final String TAG = "TMSDK";

	private static Context sCurrentContext;
	private static Context sApplicationContext;
	private static boolean sLogEnable;
	private static volatile boolean sInitialized;

	public static void setCurrentContext(Context context) {
		sCurrentContext = context;
	}

	public static void setTMSDKLogEnable(boolean enable) {
		sLogEnable = enable;
	}

	public static boolean init(Context context, Class<?> secureService, ITMSApplicaionConfig config) {
		Map<String, String> defaults = new HashMap<String, String>();
		defaults.put("use_ip_list", "true");
		Properties settings = new Properties();
		settings.putAll(config.config(defaults));
		Context appContext = context.getApplicationContext();
		File dir = new File(appContext.getFilesDir(), "tmsdk");
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("can't create " + dir);
			}
			try (OutputStream out = new FileOutputStream(new File(dir, "config.properties"))) {
				settings.store(out, null);
			}
		} catch (IOException e) {
			log("init failed: " + e.getMessage());
			return false;
		}
		log("init, tcp_server_address=" + settings.getProperty("tcp_server_address"));
		sApplicationContext = appContext;
		sInitialized = true;
		return true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static Context getApplicationContext() {
		return sApplicationContext;
	}

	public static void log(String msg) {
		if (sLogEnable) {
			Log.i(TAG, msg);
		}
	}
}
