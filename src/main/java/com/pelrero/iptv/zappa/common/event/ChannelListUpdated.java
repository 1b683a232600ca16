/*
 * Signal-only event under EventId.ChannelListUpdated; get always returns null.
 */
package com.pelrero.iptv.zappa.common.event;

public class ChannelListUpdated implements IEvent<Integer> {

	@Override
	public Integer get() {
		return null;
	}

	@Override
	public EventId getId() {
		return EventId.ChannelListUpdated;
	}

}
