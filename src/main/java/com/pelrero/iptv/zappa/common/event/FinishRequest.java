/*
 * Event under EventId.FinishRequest with no data; get always returns true.
 */
package com.pelrero.iptv.zappa.common.event;

public class FinishRequest implements IEvent<Boolean> {

	@Override
	public Boolean get() {
		return true;
	}
	
	@Override
	public EventId getId() {
		return EventId.FinishRequest;
	}

}
