/*
 * Wraps a StbDiscoverer.DiscovererState for EventId.StbDiscovererEvent; get returns the state
 * given to the constructor, unchanged and possibly null.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.StbDiscoverer;

public class StbDiscovererEvent implements IEvent<StbDiscoverer.DiscovererState> {
	
	StbDiscoverer.DiscovererState state;

	@Override
	public StbDiscoverer.DiscovererState get() {
		return state;
	}
	
	public StbDiscovererEvent(StbDiscoverer.DiscovererState state) {
		this.state = state;
	}

	@Override
	public EventId getId() {
		return EventId.StbDiscovererEvent;
	}

}
