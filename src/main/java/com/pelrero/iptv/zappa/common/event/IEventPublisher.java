package com.pelrero.iptv.zappa.common.event;

/**
 * Interface implemented by classes that offer event handling
 */
public interface IEventPublisher {
	/**
	 * Returns the standalone EventHandler, not the one nested in EventBroker.
	 */
	public EventHandler getEventHandler();
}
