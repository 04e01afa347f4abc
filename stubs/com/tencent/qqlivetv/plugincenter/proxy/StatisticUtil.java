/*
 * Stand-in for the TV app's statistics proxy, which no registry serves. Page and element ids and
 * element params are kept per page and view; each report writes what it would send to the Android
 * log under the tag StatisticUtil instead of sending it.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class StatisticUtil {
	private static final String TAG = "StatisticUtil";
	private static final Map<View, String> sElementIds = new WeakHashMap<>();
	private static final Map<View, Map<String, String>> sElementParams = new WeakHashMap<>();

	public static void setPageId(Object page, String pageId) {
		Log.i(TAG, "page " + page.getClass().getSimpleName() + " pgid=" + pageId);
	}

	public static void setElementId(View view, String elementId) {
		sElementIds.put(view, elementId);
	}

	public static void setElementParams(View view, Map<String, String> params) {
		sElementParams.put(view, params);
	}

	/**
	 * The element id and params kept on the view, tagged with the event key.
	 */
	public static Map<String, String> getViewParams(String eventKey, View view) {
		Map<String, String> params = new HashMap<>();
		if (sElementParams.containsKey(view)) {
			params.putAll(sElementParams.get(view));
		}
		params.put("eid", sElementIds.get(view));
		params.put("event_key", eventKey);
		return params;
	}

	public static void reportClickEvent(View view, Map<String, String> params) {
		Log.i(TAG, "click " + params);
	}

	/**
	 * Reports, after delayMillis, the exposure of each element that is on screen then.
	 */
	public static void traverseExposure(int delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			for (Map.Entry<View, String> element : sElementIds.entrySet()) {
				if (element.getKey().isShown()) {
					Log.i(TAG, "exposure eid=" + element.getValue());
				}
			}
		}, delayMillis);
	}

	public static void reportUAStream(String pageName, String pageType, String pageId, String moduleId,
			String moduleType, String itemId, String eventName, Properties properties, String jumpTo,
			String action, String extra) {
		Log.i(TAG, "ua page=" + pageName + " event=" + eventName + " action=" + action + " " + properties);
	}

	public static void reportCustomEvent(String eventName, Properties properties) {
		Log.i(TAG, "custom event=" + eventName + " " + properties);
	}
}
