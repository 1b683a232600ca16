/*
 * Routing keys: EventBroker keeps one handler per constant, matched against each event's getId.
 */
package com.pelrero.iptv.zappa.common.event;

public enum EventId {
	StbUpdatedEvent, SelectedStbEvent, StbDiscovererEvent, OnlineEvent, 
	NowPlayingEvent, ModifiedEvent, FinishRequest, AppVisibleEvent, ProgramGuideUpdated, ChannelListUpdated, 
	StbOnlineEvent, ProgramGuideFetched, Debug
}
