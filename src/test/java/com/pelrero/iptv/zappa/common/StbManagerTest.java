/*
 * Feeds StbManager discover replies directly, with no network, and checks which replies add a box,
 * when a known box's data is parsed again, and how a box that went out of reach comes back.
 */
package com.pelrero.iptv.zappa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrero.iptv.zappa.common.model.StbAdapter;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StbManager's handling of discover replies from new, known and out-of-reach boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class StbManagerTest {
	private final StbManager manager = IptvApplication.getInjector().getInstance(StbManager.class);

	/**
	 * Builds a reply with the mac, seq 0 and the given key-value pairs; keyValues must have an
	 * even length, or the loop reads past its end.
	 */
	private static HashMap<String, String> reply(String mac, String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		map.put("mac", mac);
		map.put("seq", "0");
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Test
	public void newBoxNeedsCodeAndModel() {
		// First argument 128 with only an id, then 129 with id and box, add nothing; 128 with both
		// adds the box to the manager and to the adapter.
		manager.discoverReply(128, 0, reply("AA", "id", "7"));
		assertNull(manager.getStb("AA"));
		manager.discoverReply(129, 0, reply("AA", "id", "7", "box", "M"));
		assertNull(manager.getStb("AA"));
		manager.discoverReply(128, 0, reply("AA", "id", "7", "box", "M"));
		assertTrue(manager.isVisible("AA"));
		assertEquals(1, IptvApplication.getInjector().getInstance(StbAdapter.class).get().size());
	}

	@Test
	public void boxWithAGuiVersionOfOnePartIsFound() {
		manager.discoverReply(128, 0, reply("AA", "id", "7", "box", "M", "gui", "7"));
		assertTrue(manager.isVisible("AA"));
	}

	@Test
	public void knownBoxIsReparsedOnlyAfterAWhile() {
		manager.discoverReply(128, 0, reply("AA", "id", "7", "box", "M"));
		manager.discoverReply(128, 0, reply("AA", "id", "8", "box", "M"));
		assertEquals("7", manager.getStb("AA").getData().getCode());
		// Only once lastSeen is set 30 seconds back does the same reply replace code 7 with 8.
		manager.getStb("AA").getData().setLastSeen(System.currentTimeMillis() - 30000);
		manager.discoverReply(128, 0, reply("AA", "id", "8", "box", "M"));
		assertEquals("8", manager.getStb("AA").getData().getCode());
	}

	@Test
	public void boxOutOfReachComesBackInRange() {
		manager.discoverReply(128, 0, reply("AA", "id", "7", "box", "M"));
		// reset keeps the box known but out of reach; its next reply makes it visible at once and
		// takes the new code.
		manager.reset();
		assertFalse(manager.isVisible("AA"));
		assertEquals(1, manager.getNoOfStbsOutOfReach());
		manager.discoverReply(128, 0, reply("AA", "id", "9", "box", "M"));
		assertTrue(manager.isVisible("AA"));
		assertEquals(0, manager.getNoOfStbsOutOfReach());
		assertEquals("9", manager.getStb("AA").getData().getCode());
	}
}
