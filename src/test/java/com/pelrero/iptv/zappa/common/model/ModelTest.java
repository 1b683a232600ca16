/*
 * Exercises the model classes on their own: StbData built from key/value reply maps, User loading
 * and reporting its stored properties, and DataStorageSQlite saving, reloading and deleting
 * StbData rows. User, the storage and the adapter come from the application's injector. StbData is
 * built directly from maps made by map().
 */
package com.pelrero.iptv.zappa.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrero.iptv.zappa.common.IptvApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StbData's reply parsing, User's stored properties and DataStorageSQlite's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * Turns alternating keys and values into a map, so map("id", "7") gives {id=7}. An odd number
	 * of arguments throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, String> map(String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Test
	public void replyKeysMapToTheBoxFields() {
		StbData data = new StbData(map("mac", "AA", "id", "7", "box", "M", "gui", "6_1_0", "image", "2", "plugin", "3"));
		assertEquals("AA", data.getAddress());
		assertEquals("7", data.getCode());
		assertEquals("M", data.getDescription());
		assertEquals("3", data.getSoftware(StbData.Software.Plugin));
		// Resets the changed flag, so the next two parses show that only a differing value sets
		// it.
		data.clearChanged();
		data.parseStbReply(map("id", "7"));
		assertFalse(data.getChanged());
		data.parseStbReply(map("id", "8"));
		assertTrue(data.getChanged());
	}

	@Test
	public void oldGuiReportsStandbyInverted() {
		assertTrue(new StbData(map("mac", "AA", "gui", "6_0_4")).isInvertedStandby());
		assertFalse(new StbData(map("mac", "AA", "gui", "6_0_5")).isInvertedStandby());
		// A gui part that isn't a number does not count as old.
		assertFalse(new StbData(map("mac", "AA", "gui", "6_x_1")).isInvertedStandby());
	}

	@Test
	public void userPropertiesRoundTripAndOutOfRangeFallsBack() {
		User user = IptvApplication.getInjector().getInstance(User.class);
		Map<String, String> stored = map("name", "Phone", "avatar", "3", "remote", "1", "first_use", "false", "demo_mode", "true", "install_version", "5");
		user.setProperties(stored);
		assertEquals(stored, user.getProperties());
		assertEquals("image/app3.png", user.getAvatarIcon());
		assertFalse(user.hasChanged());
		// Avatar 8 is expected to fall back to index 0.
		user.setProperties(map("avatar", "8", "remote", "2"));
		assertEquals(0, user.getSelectedAvatarIndex());
		assertEquals(User.RCU_LILAC_SKIN, user.getSelectedSkinIndex());
	}

	@Test
	public void storageInsertsUpdatesAndReloadsRows() {
		DataStorageSQlite storage = IptvApplication.getInjector().getInstance(DataStorageSQlite.class);
		StbAdapter adapter = IptvApplication.getInjector().getInstance(StbAdapter.class);
		StbData data = new StbData(map("mac", "AA", "id", "7", "box", "M"));
		// The first update inserts the row and gives data an id above zero.
		storage.update(data);
		assertTrue(data.getId() > 0);
		data.setDescription("Living room");
		// With the id set, this update rewrites the same row instead of adding one, so three
		// updates leave two rows.
		storage.update(data);
		storage.update(new StbData(map("mac", "BB", "id", "8", "box", "M")));
		ArrayList<StbData> rows = storage.get(adapter);
		assertEquals(2, rows.size());
		// Rows come back in insertion order, so index 0 is the AA box with its new description.
		assertEquals("Living room", rows.get(0).getDescription());
		assertEquals(data.getId(), rows.get(0).getId());
		storage.delete(rows.get(1));
		assertEquals(1, storage.get(adapter).size());
	}
}
