/*
 * Checks ProgramGuideSessionMetaData. start() takes the channels to fetch and hands them out in
 * batches, channelReceived counts arrivals, and retry allows a limited number of new attempts. A
 * session that gets no answers calls the callback given to its constructor.
 */
package com.pelrero.iptv.zappa.common.programguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A fetch session: batches of pending channels, the count of those received, retry and timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideSessionMetaDataTest {
	/**
	 * The constructor's callback opens this latch, so a test can wait for the timeout.
	 */
	private final CountDownLatch timedOut = new CountDownLatch(1);
	private final ProgramGuideSessionMetaData session = new ProgramGuideSessionMetaData(new HashSet<Integer>(), timedOut::countDown);

	private static Set<Integer> channels(int count) {
		Set<Integer> result = new HashSet<>();
		for (int i = 1; i <= count; i++) {
			result.add(i);
		}
		return result;
	}

	@Test
	public void asksInBatchesOfTwentyAndIsDoneWhenAllArrived() {
		session.start(channels(25));
		// Of 25 channels, the first batch lists 20 ids.
		assertEquals(20, session.getPendingChannels().split(",").length);
		assertEquals(1, session.channelReceived(1));
		// A repeated channel is not counted again and returns -1.
		assertEquals(-1, session.channelReceived(1));
		for (int i = 2; i <= 25; i++) {
			session.channelReceived(i);
		}
		assertEquals(ProgramGuideSessionMetaData.State.Done, session.getState());
		assertEquals("", session.getPendingChannels());
		assertFalse(session.fetchNeeded());
	}

	@Test
	public void retriesTwiceWhileChannelsArePending() {
		session.start(channels(2));
		assertTrue(session.retry());
		assertTrue(session.retry());
		assertFalse(session.retry());
		session.stop();
	}

	@Test
	public void sessionWithoutAnswersTimesOut() throws Exception {
		session.start(channels(2));
		// Waits up to 20 s for the session's own timeout, since no channel is ever received.
		assertTrue(timedOut.await(20, TimeUnit.SECONDS));
		assertEquals(ProgramGuideSessionMetaData.State.Incomplete, session.getState());
		assertTrue(session.isIncomplete());
	}
}
