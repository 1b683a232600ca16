/*
 * What a set-top box is currently playing, built from defaults or from a string map of fields. The
 * map constructor parses the numbers, turns start and stop from seconds into milliseconds, and for
 * non-linear programs moves the channel into subChannel. getProgramType maps the type string to a
 * ProgramType and caches it, and getImageIndex caches an icon index derived from that. invalidate
 * restores the defaults, which also clears both caches.
 */
package com.pelrero.iptv.zappa.common.model;

import com.pelrero.iptv.zappa.common.Log;

import java.util.HashMap;

public class NowPlaying
{
	private static final String TAG = NowPlaying.class.getCanonicalName();

	public NowPlaying()
	{
		init();
	}

	
	/**
	 * init is not called here, so the remaining fields keep their Java defaults (null strings and
	 * times, channel 0), and because programType is Multicast, getProgramType returns it without
	 * reading type.
	 */
	public NowPlaying(Program program)
	{
		programType = ProgramType.Multicast;
	}
	
	public NowPlaying(HashMap<String, String> properties)
	{
		init();

		try {
			if (properties.containsKey("rand")) {
				String value = properties.get("rand");
				// The rand key supplies the id, which otherwise stays null since init never sets
				// it.
				id = Long.parseLong(value);
			}

			if (properties.containsKey("type")) {
				type = properties.get("type");
			}

			if (properties.containsKey("title")) {
				title = properties.get("title");
			}

			if (properties.containsKey("channel")) {
				String value = properties.get("channel");
				if (value.length() > 0) {
					channel = Integer.parseInt(value);
				} else {
					// An empty channel string gives -1, the same as unset.
					channel = -1;
				}
			}
			if (properties.containsKey("start")) {
				String value = properties.get("start");
				// Seconds to milliseconds, e.g. "1325446200" becomes 1325446200000.
				start = Long.parseLong(value) * 1000;
			}

			if (properties.containsKey("stop")) {
				String value = properties.get("stop");
				stop = Long.parseLong(value) * 1000;
			}

			// For example, type "vod" with channel "5" leaves subChannel 5 and channel 0. A
			// missing type maps to None, which is also treated as non-linear.
			if (!isLinearProgram()) {
				subChannel = channel;
				channel = 0;
			}

			Log.d(TAG, "Title=" + title + " Type=" + type + " Channel=" + channel + " Subchannel" + subChannel + " Start=" + start + " Stop=" + stop);
		} catch (NumberFormatException e) {
			// A bad number stops parsing at that field; fields parsed earlier keep their values
			// and the rest keep the init defaults.
			Log.e(TAG, "Got exception", e);
		}
	}

	/**
	 * -1 marks a value as unset, and Undefined makes getProgramType derive the type again on its
	 * next call.
	 */
	private void init()
	{
		type = "";
		title = "";
		channel = -1;
		subChannel = -1;
		start = -1L;
		stop = -1L;
		programType = ProgramType.Undefined;
		imageIndex = -1;
	}


	public boolean isLinearProgram()
	{
		return getProgramType() == ProgramType.Multicast;
	}


	@Override
	public String toString()
	{
		return "Type: " + type + " Title:" + title + " Channel: " + channel;
	}


	public void invalidate()
	{
		init();
	}


	/**
	 * True until the current time is more than 30000 ms past stop. With stop at -1 it never
	 * holds.
	 */
	public boolean isOngoing()
	{
		boolean result = false;
		try {
			if ((stop + 30000) > System.currentTimeMillis())
				result = true;
			else
				result = false;
		} catch (Exception e) {

		}
		return result;
	}


	/**
	 * The comparisons are exact and case-sensitive, and anything unmatched, including "", becomes
	 * None and is cached. No type string maps to pvr.
	 */
	public ProgramType getProgramType()
	{
		if (programType == ProgramType.Undefined) {
			if (type.compareTo("multicast") == 0) {
				programType = ProgramType.Multicast;
			} else if (type.compareTo("npvr") == 0) {
				programType = ProgramType.npvr;
			} else if (type.compareTo("vod") == 0) {
				programType = ProgramType.Vod;
			} else if (type.compareTo("svod") == 0) {
				programType = ProgramType.Svod;
			} else if (type.compareTo("ppv") == 0) {
				programType = ProgramType.ppv;
			} else if (type.compareTo("timeshift") == 0) {
				programType = ProgramType.timeshift;
			} else if (type.compareTo("unicast") == 0) {
				programType = ProgramType.unicast;
			} else if (type.compareTo("play") == 0) {
				programType = ProgramType.play;
			} else if (type.compareTo("startover") == 0) {
				programType = ProgramType.startover;
			} else if (type.compareTo("npvr") == 0) {
				programType = ProgramType.npvr;
			} else {
				programType = ProgramType.None;
			}
		}
		return programType;
	}


	/**
	 * npvr and pvr give 0, ppv gives 1, play, startover and Svod give 2, and Vod gives 3. Any
	 * other type leaves -1, so it is worked out again on each call.
	 */
	public int getImageIndex()
	{
		if (imageIndex == -1) {
			ProgramType pt = getProgramType();
			if (pt == ProgramType.npvr || pt == ProgramType.pvr) {
				imageIndex = 0;
			} else if (pt == ProgramType.ppv) {
				imageIndex = 1;
			} else if (pt == ProgramType.play || pt == ProgramType.startover || pt == ProgramType.Svod) {
				imageIndex = 2;
			} else if (pt == ProgramType.Vod) {
				imageIndex = 3;
			}
		}
		return imageIndex;
	}


	public String getTitle()
	{
		return title;
	}


	public int getChannel()
	{
		return channel;
	}


	public int getSubChannel()
	{
		return subChannel;
	}


	public Long getStart()
	{
		return start;
	}


	public Long getStop()
	{
		return stop;
	}


	public String getType()
	{
		return type;
	}


	public Long getId()
	{
		return id;
	}

	protected String type;
	private Long id;
	protected String title;
	/**
	 * Milliseconds, or -1 when unset.
	 */
	protected Long start;
	protected Long stop;
	protected int channel;
	protected int subChannel;
	protected ProgramType programType = ProgramType.Undefined;
	private int imageIndex;

}
