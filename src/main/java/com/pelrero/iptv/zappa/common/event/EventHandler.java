/*
 * Listener list without locking or duplicate checks; fire calls each listener in turn.
 */
package com.pelrero.iptv.zappa.common.event;

import com.pelrero.iptv.zappa.common.Log;

import java.util.Iterator;
import java.util.Vector;

public class EventHandler {
	
	private final static String TAG = EventHandler.class.getName();
	
	Vector<IEventListener> listeners = new Vector<IEventListener>();
	
	public void addListener(IEventListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IEventListener listener) {
		listeners.remove(listener);
	}
	
	
	public void fire(IEvent event) {
		try {
			// Iterates the live Vector; changing the list during fire throws
			// ConcurrentModificationException, caught below, and later listeners then miss the
			// event.
			Iterator<IEventListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				IEventListener listener = iterator.next();
				listener.onEvent(event);
			}
		} catch (Exception e) {
			Log.e(TAG, "got exception", e);
		}
	}
}
