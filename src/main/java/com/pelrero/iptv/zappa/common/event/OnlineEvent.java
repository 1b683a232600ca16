/*
 * Wraps an OnlineSensor state for publishing under EventId.OnlineEvent; get returns the
 * constructor's state unchanged.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.OnlineSensor;

public class OnlineEvent implements IEvent<OnlineSensor.State> {
	
	OnlineSensor.State state;
	public OnlineEvent(OnlineSensor.State state) {
		this.state = state;
	}

	@Override
	public OnlineSensor.State get() {
		return state;
	}

	@Override
	public EventId getId() {
		return EventId.OnlineEvent;
	}
}
