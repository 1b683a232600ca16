package com.pelrero.iptv.zappa.common.event;

/**
 * Events can serve different purposes. A state change in a socket layer could be published as a event to trigger the
 * GUI.
 */
public interface IEvent<T> {

	/**
	 * Return value. For now assume only one getter.
	 * @return T e.g. Status of online detection
	 */
	public T get();
	
	/**
	 * Enables the user to distinguish between multiple event types.
	 */
	public EventId getId();
}
