/*
 * Checks ChannelListHandler: parsing comma-separated id and name lists per selector, deciding when
 * a new list replaces the cached one, choosing which list the current selector shows, and tracking
 * an active channel that follows events on the application's broker. Every list here is stored
 * under the selector "box".
 */
package com.pelrero.iptv.zappa.common.programguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;
import com.pelrero.iptv.zappa.common.model.NowPlaying;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelListHandlerTest {
	private final ChannelListHandler handler = new ChannelListHandler();

	/**
	 * Sends ids and names as parallel comma-separated strings under selector box and returns
	 * whether the cache was updated.
	 */
	private boolean update(String ids, String names) {
		HashMap<String, String> map = new HashMap<>();
		map.put("id", ids);
		map.put("name", names);
		return handler.updateChannelList(map, "box");
	}

	@Test
	public void storesPositiveIdsAndChannelZero() {
		assertTrue(update("5,0,x,7,-1,9", "A,B,C,D,E,F"));
		handler.setSelector("box");
		// x and -1 are not kept, 0 comes last, and each id keeps the name at its position, so 7 is
		// D.
		assertEquals(Arrays.asList(5, 7, 0), handler.getChannelIdList());
		assertEquals("D", handler.get(7).getName());
	}

	@Test
	public void sameSizedListIsNoUpdateUntilItExpires() {
		update("1,2", "A,B");
		// This list is the same size as the cached one, so it is refused even though an id
		// differs.
		assertFalse(update("1,3", "A,C"));
		assertTrue(update("1,2,3", "A,B,C"));
		assertTrue(handler.hasValidChannelList("box"));
		HashMap<String, ChannelListMetaData> cache = ReflectionHelpers.getField(handler, "channelListCache");
		// Backdates the entry by seven hours through the private cache so that it counts as
		// expired.
		cache.get("box").updated -= 7 * 3600 * 1000;
		assertFalse(handler.hasValidChannelList("box"));
		assertTrue(update("1,2,3", "A,B,C"));
	}

	@Test
	public void unknownSelectorFallsBackToTheEmptyList() {
		assertTrue(handler.setSelector("other"));
		assertEquals(Arrays.asList(), handler.getChannelIdList());
	}

	@Test
	public void activeChannelFollowsNowPlayingAndIsClearedWhenTheBoxGoesOffline() {
		EventBroker broker = IptvApplication.getInjector().getInstance(EventBroker.class);
		HashMap<String, String> playing = new HashMap<>();
		playing.put("channel", "4");
		playing.put("type", "multicast");
		// The handler is made with new, yet it reacts to events published on the injector's
		// broker.
		broker.publish(new NowPlayingEvent(new NowPlaying(playing)), true);
		assertEquals(4, (int) handler.getActiveChannel());
		broker.publish(new StbOnlineEvent(false), true);
		assertEquals(-1, (int) handler.getActiveChannel());
	}
}
