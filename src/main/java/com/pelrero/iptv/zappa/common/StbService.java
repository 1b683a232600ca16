/*
 * Android service whose onBind returns null, so clients cannot bind to it.
 */
package com.pelrero.iptv.zappa.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StbService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
