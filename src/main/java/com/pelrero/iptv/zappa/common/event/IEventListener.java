package com.pelrero.iptv.zappa.common.event;

/**
 * Implemented by classes that need events from some object.
 *
 */
public interface IEventListener {
	/**
	 * May be called on the publisher's thread or on a new thread, depending on
	 * EventBroker.publish.
	 */
	public void onEvent(IEvent<?> event);
}
