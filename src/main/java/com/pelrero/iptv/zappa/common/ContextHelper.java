package com.pelrero.iptv.zappa.common;

import android.content.Context;

import com.google.inject.Singleton;

/**
 * Hands the application context to classes that are built by the injector.
 */
@Singleton
public class ContextHelper {

	public Context getContext() {
		return IptvApplication.instance().getApplicationContext();
	}
}
