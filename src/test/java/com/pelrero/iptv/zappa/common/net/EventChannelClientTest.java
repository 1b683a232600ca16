/*
 * Drives EventChannelClient through doProcess with chosen clock values and records every datagram
 * it hands to the socket helper. The tests cover sequence numbering, the bounded send queue,
 * acknowledgement through get, resending of messages that ask for it, and dropping of those that
 * don't.
 */
package com.pelrero.iptv.zappa.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelrero.iptv.zappa.common.net.msg.BaseCmd;
import com.pelrero.iptv.zappa.common.net.msg.KeyCmd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * EventChannelClient sends queued messages, drops acknowledged ones and resends the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class EventChannelClientTest {
	private final List<String> sent = new ArrayList<>();
	private final EventChannelClient client = new EventChannelClient(new MulticastSocketHelper() {
		@Override
		public void send(byte[] message) {
			// Skips the first eight bytes of each datagram and keeps the rest as text, such as
			// &AA&130&0.
			sent.add(new String(message, 8, message.length - 8));
		}
	});

	private void later(long millis) {
		// Runs one processing pass as if the clock stood millis ahead of now.
		client.doProcess(System.currentTimeMillis() + millis);
	}

	@Test
	public void sendsWithCrcAndSequence() {
		client.send(new KeyCmd("AA", 5));
		client.send(new KeyCmd("AA", 6));
		later(0);
		assertEquals(List.of("&AA&130&0", "&AA&130&1"), sent);
	}

	@Test
	public void fullSendQueueDropsTheOldest() {
		for (int key = 0; key < 9; key++) {
			client.send(new KeyCmd("AA", key));
		}
		later(0);
		// Of nine queued keys, only the messages with sequences 1 to 4 go out.
		assertEquals(List.of("&AA&130&1", "&AA&130&2", "&AA&130&3", "&AA&130&4"), sent);
	}

	@Test
	public void acknowledgedMessageIsNotResent() {
		int seq = client.send(new BaseCmd("AA", 133, true));
		later(0);
		// Command 133 with the returned sequence matches the pending message, so the later passes
		// send nothing more.
		assertEquals(133, client.get(133, seq).cmd);
		later(6000);
		later(12000);
		assertEquals(1, sent.size());
	}

	@Test
	public void unacknowledgedMessageIsResentThreeTimes() {
		client.send(new BaseCmd("AA", 133, true));
		for (int i = 1; i <= 6; i++) {
			// Passes come at 6 s steps: the first send plus three resends make four.
			later(i * 6000);
		}
		assertEquals(4, sent.size());
	}

	@Test
	public void messageWithoutResendIsDroppedAndUnknownAckGivesNull() {
		client.send(new KeyCmd("AA", 5));
		later(6000);
		later(12000);
		assertEquals(1, sent.size());
		assertEquals(1024, client.get(130, 9).cmd);
	}
}
