package com.pelrero.iptv.zappa.common;

import com.pelrero.iptv.zappa.common.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app from its manifest on a Wi-Fi device, launched from its launcher
 * screen and left to run for a while (-Dseconds, 12 by default); then the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host host = new Host();
		Host.wifi(true);
		host.start(SplashActivity.class);
		host.run(Long.getLong("seconds", 12) * 1000);
		System.out.println("\n---- screen ----\n" + host.screen() + "----------------");
	}
}
