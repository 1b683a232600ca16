/*
 * Checks ProgramGuideHandler and ProgramGuide. It covers parsing guides from the box format, with
 * times in seconds, and from the REST format, with times in milliseconds. It also covers picking
 * the ongoing and next program, keeping or replacing guides by changeset, finding obsolete and
 * unknown channels, and purging programs that have ended. One test wires ChannelListHandler and
 * ProgramGuideFetchService to a provider that records which channel ids it is asked for.
 */
package com.pelrero.iptv.zappa.common.programguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IProgramGuideProvider;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.model.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Guide parsing, ongoing and next program, and the purge of past programs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
	private static final long NOW = System.currentTimeMillis() / 1000;
	private final ProgramGuideHandler handler = new ProgramGuideHandler(null);

	/**
	 * Builds one box-format channel. Each program runs 1800 s, its id is its start, and its title
	 * is P plus its offset from NOW, so NOW + 1200 gives P1200.
	 */
	private static String stbChannel(int id, long... starts) {
		StringBuilder programs = new StringBuilder();
		for (long start : starts) {
			programs.append(programs.length() > 0 ? "," : "").append("{\"id\":" + start + ",\"title\":\"P" + (start - NOW) + "\",\"startTime\":" + start + ",\"endTime\":" + (start + 1800) + "}");
		}
		return "{\"id\":" + id + ",\"programs\":{\"programs\":[" + programs + "]}}";
	}

	/**
	 * Builds a REST program whose start and stop are used in milliseconds as given.
	 */
	private static Program program(long start, long stop) throws Exception {
		return new Program(new JSONObject("{\"id\":1,\"name\":\"p\",\"startTime\":" + start + ",\"endTime\":" + stop + "}"), Program.Source.REST);
	}

	@Test
	public void parsesStbGuideInSeconds() {
		assertEquals(3, (int) handler.parseProgramGuide(stbChannel(3, NOW - 600, NOW + 1200), 1));
		ProgramGuide guide = handler.get(3);
		assertEquals(ProgramGuide.ProgramStatus.Ok, guide.getStatus());
		assertEquals((NOW - 600) * 1000, guide.getProgram(ProgramGuide.Which.Ongoing).getStart());
		assertEquals("P1200", guide.getProgram(ProgramGuide.Which.Next).getName());
		// The next update is the end of the ongoing program: NOW − 600 + 1800 seconds, expressed
		// in ms.
		assertEquals((NOW - 600 + 1800) * 1000, guide.getNextUpdate());
	}

	@Test
	public void guideWithOneProgramIsEmptyFromStartAndSameChangesetIsKept() {
		handler.parseProgramGuide(stbChannel(3, NOW), 1);
		assertEquals(ProgramGuide.ProgramStatus.EmptyFromStart, handler.get(3).getStatus());
		// The changeset is still 1, so the stored guide is kept even though it now has two
		// programs.
		handler.parseProgramGuide(stbChannel(3, NOW, NOW + 1800), 1);
		assertEquals(ProgramGuide.ProgramStatus.EmptyFromStart, handler.get(3).getStatus());
		// Empty input yields -1, and an unknown channel gives a guide with id -1 rather than null.
		assertEquals(-1, (int) handler.parseProgramGuide("", 1));
		assertEquals(-1, handler.get(99).getId());
	}

	@Test
	public void programWithoutATitleIsLeftOut() {
		// Removes the title of the program at NOW, which leaves only one valid program.
		handler.parseProgramGuide(stbChannel(3, NOW, NOW + 1800).replace("\"title\":\"P0\",", ""), 1);
		assertEquals(ProgramGuide.ProgramStatus.EmptyFromStart, handler.get(3).getStatus());
		assertNull(handler.get(3).getProgram(ProgramGuide.Which.Ongoing));
	}

	@Test
	public void parsesRestGuideInMilliseconds() throws Exception {
		handler.parseProgramGuide(new JSONObject("{\"liveChannels\":[{\"id\":2,\"programs\":{\"programs\":["
				+ "{\"id\":1,\"name\":\"A\",\"startTime\":1000,\"endTime\":2000},{\"id\":2,\"name\":\"B\",\"startTime\":2000,\"endTime\":3000}]}}]}"), 1);
		// REST times stay as given, with no factor of 1000.
		assertEquals(1000, handler.get(2).getProgram(ProgramGuide.Which.Ongoing).getStart());
		assertEquals("B", handler.get(2).getProgram(ProgramGuide.Which.Next).getName());
		assertEquals(1, handler.get(2).getChangeset());
	}

	@Test
	public void changedChannelListAsksTheProviderForTheObsoleteGuide() {
		ChannelListHandler channels = new ChannelListHandler();
		HashMap<String, String> list = new HashMap<>();
		list.put("id", "1,2");
		list.put("name", "A,B");
		channels.updateChannelList(list, "box");
		channels.setSelector("box");
		ProgramGuideHandler guides = new ProgramGuideHandler(channels);
		ProgramGuideFetchService service = new ProgramGuideFetchService(channels, IptvApplication.getInjector().getInstance(EventBroker.class), guides);
		List<String> asked = new ArrayList<>();
		service.setProgramGuideProvider(new IProgramGuideProvider() {
			public String getId() {
				return "box";
			}

			public boolean needConnectivity() {
				return false;
			}

			public boolean getChannelList(IProgramGuideConsumer callback) {
				return false;
			}

			public boolean getProgramGuide(String channelIds, IProgramGuideConsumer callback) {
				asked.add(channelIds);
				return true;
			}
		});
		service.startService(false);
		service.programGuide(stbChannel(1, NOW), "box", 1);
		service.programGuide(stbChannel(2, NOW), "box", 2);
		service.stopService();
		// Reparses channel 2 straight into the handler under changeset 5, after the service has
		// stopped.
		guides.parseProgramGuide(stbChannel(2, NOW, NOW + 1800), 5);
		// On restart, only channel 2 is asked for again.
		assertTrue(service.startService(true));
		service.stopService();
		assertEquals(List.of("1,2", "2"), asked);
	}

	@Test
	public void obsoleteAndNotKnownChannels() {
		handler.parseProgramGuide(stbChannel(1, NOW, NOW + 1800), 1);
		handler.parseProgramGuide(stbChannel(2, NOW, NOW + 1800), 2);
		// Marks channel 3 as incomplete for changeset 2.
		handler.setIncomplete(2, new HashSet<>(Arrays.asList(3)));
		ArrayList<Integer> channels = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 0));
		// Against changeset 2, only channel 1, parsed at changeset 1, is obsolete. Channel 3 is
		// the only one whose state is not known.
		assertEquals(new HashSet<>(Arrays.asList(1)), handler.getObsoleteChangeset(channels, 2));
		assertEquals(new HashSet<>(Arrays.asList(3)), handler.getStateNotKnown(channels));
	}

	@Test
	public void upcomingProgramIsNextButNotOngoing() throws Exception {
		long now = System.currentTimeMillis();
		ProgramGuide guide = new ProgramGuide(1, new ArrayList<>(Arrays.asList(program(now + 1000, now + 2000), program(now + 2000, now + 3000))), 1);
		// The first program starts a second from now, so it is not yet ongoing.
		assertNull(guide.getProgram(ProgramGuide.Which.Ongoing));
		assertEquals(now + 1000, guide.getProgram(ProgramGuide.Which.Next).getStart());
	}

	@Test
	public void purgeDropsStoppedProgramsUntilEmpty() throws Exception {
		long now = System.currentTimeMillis();
		ProgramGuide guide = new ProgramGuide(1, new ArrayList<>(Arrays.asList(program(now - 3000, now - 2000), program(now - 2000, now + 1000))), 1);
		// The first program ended 2000 ms ago, so it is dropped and the second becomes ongoing.
		assertTrue(guide.purgeEpg(now));
		assertEquals(now - 2000, guide.getProgram(ProgramGuide.Which.Ongoing).getStart());
		// Nothing more has ended, so the second purge reports no change.
		assertFalse(guide.purgeEpg(now));
		// At now + 2000, the last program, ending at now + 1000, is dropped too, and the guide
		// counts as expired.
		assertTrue(guide.purgeEpg(now + 2000));
		assertTrue(guide.hasExpired());
	}
}
