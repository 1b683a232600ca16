/*
 * Carries the fetchResult flag passed to the constructor, boxed by get, under
 * EventId.ProgramGuideFetched.
 */
package com.pelrero.iptv.zappa.common.event;

public class ProgramGuideFetchedEvent implements IEvent<Boolean> {
	boolean fetchResult;

	public ProgramGuideFetchedEvent(boolean fetchResult) {
		this.fetchResult = fetchResult;
	}

	@Override
	public Boolean get() {
		return fetchResult;
	}

	@Override
	public EventId getId() {
		return EventId.ProgramGuideFetched;
	}

}
