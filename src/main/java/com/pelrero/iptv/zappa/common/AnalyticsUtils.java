package com.pelrero.iptv.zappa.common;

import android.content.Context;

/**
 * Page views and events for analytics. The analytics service is not part of the app, so what is
 * asked to be tracked is written to the log.
 */
public class AnalyticsUtils {

	private static final String TAG = "com.pelrero.iptv.zappa.common.AnalyticsUtils";
	private static AnalyticsUtils instance;

	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsUtils();
		}
		return instance;
	}

	public void trackPageView(String page) {
		Log.d(TAG, "trackPageView " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
	}
}
