/*
 * Reports a change to one IStb under EventId.StbUpdatedEvent: get returns the What kind and getStb
 * the IStb, both as passed to the constructor.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.model.IStb;

public class StbUpdatedEvent implements IEvent<StbUpdatedEvent.What> {
	
	public StbUpdatedEvent(What what, IStb stb) {
		this.what = what;
		this.stb = stb;
	}

	public static enum What {Reachable, Modified, Added, Removed, None, NowPlaying, PowerState, Recorder}
	What what;
	IStb stb;
	
	@Override
	public What get() {
		return what;
	}

	public IStb getStb() {
		return stb;
	}

	@Override
	public EventId getId() {
		return EventId.StbUpdatedEvent;
	}
	
}
