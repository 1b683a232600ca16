package com.pelrero.iptv.zappa.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.pelrero.iptv.zappa.common.net.DebugServer;
import com.pelrero.iptv.zappa.common.net.HttpServer;
import com.pelrero.iptv.zappa.common.view.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application. It owns the injector that every class reaches through getInjector(), reads
 * the settings in raw resource "properties", and starts the servers the set-top boxes call.
 */
public class IptvApplication extends Application {

	private static final String TAG = "com.pelrero.iptv.zappa.common.IptvApplication";

	public enum Country {
		se, other
	}

	private static IptvApplication instance;
	private static Injector injector;
	private static boolean firstLaunch = true;

	public Country country = Country.other;
	private Properties properties;

	public static IptvApplication instance() {
		return instance;
	}

	public static Injector getInjector() {
		return injector;
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static void setFirstLaunch(boolean value) {
		firstLaunch = value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		firstLaunch = true;
		properties = new Properties();
		InputStream in = getResources().openRawResource(R.raw.properties);
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to read properties", e);
		}
		try {
			country = Country.valueOf(properties.getProperty("country", "other"));
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Unknown country, using " + country);
		}
		injector = Guice.createInjector();
		injector.getInstance(HttpServer.class).startService();
		// The debug server runs from its constructor while debug logging is on.
		injector.getInstance(DebugServer.class);
	}

	public Properties getProperties() {
		return properties;
	}

	public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0);
	}

	/**
	 * Ends the process after asking the system to start the app again shortly, so that it comes
	 * back from cleared state.
	 */
	public void requestRestart() {
		Log.d(TAG, "requestRestart");
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
		Process.killProcess(Process.myPid());
	}
}
