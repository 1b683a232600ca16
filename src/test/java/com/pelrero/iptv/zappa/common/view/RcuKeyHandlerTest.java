package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;

import com.pelrero.iptv.zappa.common.model.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The key map of raw/rcu_keys: every key is read, and screen points are scaled back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RcuKeyHandlerTest {
	private final RcuKeyHandler handler = new RcuKeyHandler(RuntimeEnvironment.getApplication());

	@Test
	public void readsEveryKeyOfTheMap() {
		assertEquals(32, handler.getKeys().size());
	}

	@Test
	public void screenPointsAreScaledBackToTheReferenceRemote() {
		handler.setScale(1.5f);
		// ok lies at 190..289 x 670..729 in the 480 px wide reference
		assertEquals(Key.OK, handler.getKey(300, 1010).getValue());
		assertEquals(Key.OK, handler.getKey(434, 1005).getValue());
		assertEquals(-1, handler.getKey(300, 1100).getValue());
		handler.setScale(0.5f);
		assertEquals(Key.OK, handler.getKey(100, 340).getValue());
		assertEquals(100, handler.getKey(200, 30).getValue());
	}
}
