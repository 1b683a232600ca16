/*
 * Checks that a listener may remove itself from EventBroker while it handles an event. The next
 * listener still hears that event, and the second publish reaches only the remaining listener,
 * which gives leaving, next, next.
 */
package com.pelrero.iptv.zappa.common.event;

import static org.junit.Assert.assertEquals;

import com.pelrero.iptv.zappa.common.IptvApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The broker hands each event to every listener of its id.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBrokerTest {

	@Test
	public void aListenerThatLeavesOnTheEventLetsTheNextOneHearIt() {
		EventBroker broker = IptvApplication.getInjector().getInstance(EventBroker.class);
		List<String> heard = new ArrayList<>();
		broker.addListener(new IEventListener() {
			@Override
			public void onEvent(IEvent<?> event) {
				heard.add("leaving");
				// Removes itself while the first event is being dispatched, before the second
				// listener has run.
				broker.removeListener(this, EventId.Debug);
			}
		}, EventId.Debug);
		broker.addListener(event -> heard.add("next"), EventId.Debug);
		broker.publish(new DebugEvent(), true);
		broker.publish(new DebugEvent(), true);
		assertEquals(List.of("leaving", "next", "next"), heard);
	}
}
