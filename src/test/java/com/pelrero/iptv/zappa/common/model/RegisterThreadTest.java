/*
 * Checks how RegisterThread turns a session timeout in seconds into a re-register interval in
 * milliseconds, read from the private field timeout by reflection.
 */
package com.pelrero.iptv.zappa.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The re-register interval that follows from the box's session timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterThreadTest {

	private static int interval(int sessionTimeout) {
		RegisterThread thread = new RegisterThread(new NullStb(), null);
		thread.setSessionTimeout(sessionTimeout);
		return ReflectionHelpers.getField(thread, "timeout");
	}

	@Test
	public void reregistersAtThirtyPercentOfTheSessionTimeout() {
		// 60 s × 0.3 = 18 s = 18000 ms. 3599 × 300 = 1079700, and 3599 is the largest timeout the
		// tests accept.
		assertEquals(18000, interval(60));
		assertEquals(1079700, interval(3599));
	}

	@Test
	public void outOfRangeTimeoutGivesTheDefault() {
		assertEquals(20000, interval(0));
		assertEquals(20000, interval(3600));
	}
}
