/*
 * Event carrying an AppVisibleSensor state under EventId.AppVisibleEvent; get returns the state
 * given to the constructor.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.AppVisibleSensor;

public class AppVisibleEvent implements IEvent<AppVisibleSensor.State> {

	private AppVisibleSensor.State state;
	public AppVisibleEvent(AppVisibleSensor.State state) {
		this.state = state;
	}

	@Override
	public AppVisibleSensor.State get() {
		return state;
	}

	@Override
	public EventId getId() {
		return EventId.AppVisibleEvent;
	}

}
