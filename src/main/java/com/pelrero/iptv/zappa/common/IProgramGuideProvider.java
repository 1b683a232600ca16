package com.pelrero.iptv.zappa.common;

/**
 * A source of channel lists and program guides; answers arrive later through the consumer.
 */
public interface IProgramGuideProvider {

	String getId();

	boolean needConnectivity();

	boolean getChannelList(IProgramGuideConsumer callback);

	boolean getProgramGuide(String channels, IProgramGuideConsumer callback);
}
