package com.pelrero.iptv.zappa.common.model;

/**
 * A channel: its number, name and icon resource (-1 when the icon comes from the icon service).
 */
public class Channel {
	private String name;
	private long id;
	private int iconResource;

	public Channel(String name, long id, int iconResource) {
		this.name = name;
		this.id = id;
		this.iconResource = iconResource;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public int getIconResource() {
		return iconResource;
	}
}
