/*
 * Signal-only event under EventId.Debug whose get returns null.
 */
package com.pelrero.iptv.zappa.common.event;

public class DebugEvent implements IEvent<Boolean> {

	@Override
	public Boolean get() {
		return null;
	}

	@Override
	public EventId getId() {
		return EventId.Debug;
	}

}
