package com.pelrero.iptv.zappa.common;

import com.pelrero.iptv.zappa.common.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app from its manifest on a Wi-Fi device, launched from its launcher
 * screen and left to run for a while (-Dseconds, 12 by default); then the screen is printed.
 * -Dapp.<setting>=<value> overrides a setting of raw/properties; -Dpress=<view id>,... taps those
 * views one after the other, each followed by a while and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("app.")) {
				IptvApplication.instance().getProperties().setProperty(name.substring(4), System.getProperty(name));
			}
		}
		long millis = Long.getLong("seconds", 12) * 1000;
		Host host = new Host();
		Host.wifi(true);
		host.start(SplashActivity.class);
		host.run(millis);
		System.out.println("\n---- screen ----\n" + host.screen() + "----------------");
		for (String press : System.getProperty("press", "").split(",")) {
			if (press.length() > 0) {
				int id = host.current().getResources().getIdentifier(press, "id", host.current().getPackageName());
				host.current().findViewById(id).performClick();
				host.run(millis);
				System.out.println("\n---- " + press + " pressed ----\n" + host.screen() + "----------------");
			}
		}
	}
}
