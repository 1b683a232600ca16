package com.pelrero.iptv.zappa.common;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Receives channel lists and program guides from an IProgramGuideProvider.
 */
public interface IProgramGuideConsumer {

	void channelList(String[] id, String[] name, String provider);

	void channelList(HashMap<String, String> map, String provider);

	void programGuide(String data, String provider, int seq);

	void programGuide(JSONObject epg);
}
