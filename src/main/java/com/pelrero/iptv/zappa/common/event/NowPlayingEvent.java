/*
 * Event carrying a NowPlaying value under EventId.NowPlayingEvent; get returns the instance the
 * constructor received, including null.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.model.NowPlaying;

public class NowPlayingEvent implements IEvent<NowPlaying> {

	private NowPlaying nowPlaying;

	public NowPlayingEvent(NowPlaying nowPlaying) {
		this.nowPlaying = nowPlaying;
	}

	@Override
	public NowPlaying get() {
		return nowPlaying;
	}
	
	@Override
	public EventId getId() {
		return EventId.NowPlayingEvent;
	}

}
