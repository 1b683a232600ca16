/*
 * Signal-only event under EventId.ModifiedEvent; get returns null.
 */
package com.pelrero.iptv.zappa.common.event;

public class ModifiedEvent implements IEvent<Object> {

	@Override
	public Object get() {
		return null;
	}
	
	@Override
	public EventId getId() {
		return EventId.ModifiedEvent;
	}

}
