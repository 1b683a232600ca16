/*
 * Stand-in for the update service's UpdateManager. The service is not part of this project and is
 * not rebuilt: register only notes that it was asked for.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
	public static void register(Activity activity, String appId) {
		android.util.Log.d("net.hockeyapp.android.UpdateManager", "register " + appId);
	}
}
