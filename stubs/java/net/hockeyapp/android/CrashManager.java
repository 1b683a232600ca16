/*
 * Stand-in for the crash-report service's CrashManager. The service is not part of this project
 * and is not rebuilt: register only notes that it was asked for.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
	public static void register(Context context, String appId) {
		android.util.Log.d("net.hockeyapp.android.CrashManager", "register " + appId);
	}
}
