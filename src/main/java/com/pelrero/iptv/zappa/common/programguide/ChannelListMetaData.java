package com.pelrero.iptv.zappa.common.programguide;

import java.util.ArrayList;

/**
 * One cached channel list: when it was stored, the selector it belongs to and its channel ids.
 */
public class ChannelListMetaData {
	long updated;
	String id;
	ArrayList<Integer> channels;

	public ChannelListMetaData(long updated, String id, ArrayList<Integer> channels) {
		this.updated = updated;
		this.id = id;
		this.channels = channels;
	}

	public long getUpdated() {
		return updated;
	}

	public String getId() {
		return id;
	}

	public ArrayList<Integer> getChannels() {
		return channels;
	}
}
