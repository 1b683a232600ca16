/*
 * Carries one IStb under EventId.SelectedStbEvent; StbSelector publishes it asynchronously with
 * its current selection.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.model.IStb;

public class SelectedStbEvent implements IEvent<IStb> {

	IStb stb;
	public SelectedStbEvent(IStb stb) {
		this.stb = stb;
	}
	
	@Override
	public IStb get() {
		return stb;
	}

	@Override
	public EventId getId() {
		return EventId.SelectedStbEvent;
	}
	
}
