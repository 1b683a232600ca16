/*
 * Carries one State step under EventId.ProgramGuideUpdated; get returns it as given.
 */
package com.pelrero.iptv.zappa.common.event;

public class ProgramGuideUpdatedEvent implements IEvent<ProgramGuideUpdatedEvent.State> {
	State state;
	
	public ProgramGuideUpdatedEvent(State state) {
		this.state = state;
	}
	
	public static enum State {Start, First, Middle, Last}

	/**
	 * True only for State.Last; Start, First and Middle all give false.
	 */
	public boolean fetchDone() {
		return state == State.Last;
	}
	
	@Override
	public State get() {
		return state;
	}

	@Override
	public EventId getId() {
		return EventId.ProgramGuideUpdated;
	}

}
