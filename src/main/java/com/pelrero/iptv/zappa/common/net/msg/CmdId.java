package com.pelrero.iptv.zappa.common.net.msg;

public class CmdId {

    public static final int MIN_ID = 128;
    public static final int MAX_ID = 137;

	/**
	 * Ping/pong.
	 */
	public static final int DISCOVER_ID = 128;

	/**
	 * 	Ping/pong with body.
	 */
	public static final int REGISTER_ID = 129;

    /**
	 * 	Key info.
	 */
	public static final int KEY_ID = 130;

    /**
	 * 	Channel info.
	 */
	public static final int CHANNEL_ID = 131;

    /**
	 * 	Channel list info.
	 */
	public static final int CHANNEL_LIST_ID = 132;

    /**
	 * 	Now playing info.
	 */
	public static final int NOW_PLAYING_ID = 133;

    /**
	 * 	State info.
	 */
	public static final int STATE_ID = 134;

    /**
	 * 	Standby on/off.
	 */
	public static final int STANDBY_ID = 135;

    /**
	 * 	EPG info.
	 */
	public static final int EPG_ID = 136;

    /**
	 * 	Message.
	 */
	public static final int MSG_ID = 137;

    /**
	 * 	NULL.
	 */
	public static final int NULL_ID = 1024;

}
