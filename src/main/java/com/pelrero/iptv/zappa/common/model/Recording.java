/*
 * Holds a recording's title, its channel and an ongoing flag, which starts false.
 */
package com.pelrero.iptv.zappa.common.model;

public class Recording
{
	public String title="";
	boolean ongoing = false;
	public Channel channel;
}
