/*
 * Carries a Boolean under EventId.StbOnlineEvent; get returns it as given, so it may be null.
 */
package com.pelrero.iptv.zappa.common.event;

public class StbOnlineEvent implements IEvent<Boolean> {

	Boolean online;
	public StbOnlineEvent(Boolean online) {
		this.online = online;
	}

	@Override
	public Boolean get() {
		return online;
	}

	@Override
	public EventId getId() {
		return EventId.StbOnlineEvent;
	}
}
