/*
 * Routes events to listeners by EventId. The constructor creates one EventHandler per EventId
 * constant; addListener and removeListener reach the handler for a given id, and publish looks up
 * the handler by the event's own getId. Delivery runs either on the caller's thread or on a new
 * thread per publish, and both paths go through the handler's lock, so at most one delivery per id
 * runs at a time.
 */
package com.pelrero.iptv.zappa.common.event;

import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class EventBroker {
	
	private final static String TAG = EventBroker.class.getName();
	
	private HashMap<EventId, EventHandler> eventHandlers;

	/**
	 * Runnable that hands one event to one handler; publish starts a new Thread with one of these
	 * for each asynchronous publish.
	 */
	class PublisherThread implements Runnable {

		IEvent event;
		EventHandler handler;

		public PublisherThread(IEvent event, EventHandler handler) {
			this.event = event;
			this.handler = handler;
		}

		@Override
		public void run() {
			handler.publish(event);
		}

	}

	/**
	 * Each publish iterates its own copy of the listeners, so adding or removing a listener while
	 * a publish is running applies from the next publish on.
	 */
	class EventHandler {
		private final static String TAG = "com.pelrero.iptv.zappa.common.event.EventHandler";

		Vector<IEventListener> listeners = new Vector<IEventListener>();

		private Lock lock = new ReentrantLock();

		public void addListener(IEventListener listener) {
			// Duplicates are skipped, so a listener registered twice is still called once per
			// publish.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public EventHandler() {
			super();
		}

		public void removeListener(IEventListener listener) {
			listeners.remove(listener);
		}

		public void publish(IEvent event) {
			// The lock serializes publishes on this handler, so asynchronous publishes for one id
			// deliver one at a time, in whatever order their threads take the lock.
			lock.lock();
			try {
				Iterator<IEventListener> iterator = ((Vector<IEventListener>) listeners.clone()).iterator();
				while (iterator.hasNext()) {
					IEventListener listener = iterator.next();
					Log.d(TAG, "Notifying: " + event + " | listener" + listener);
					listener.onEvent(event);
				}
			} catch (Exception e) {
				// Only logged; listeners after the one that threw do not receive this event.
				Log.e(TAG, "got exception", e);
			} finally {
				lock.unlock();
			}
		}
	}
	
	public EventBroker() {
		eventHandlers = new HashMap<EventId, EventHandler>();
		for (EventId id : EventId.values()) {
			eventHandlers.put(id, new EventHandler());
		}
	}

	public void addListener(IEventListener listener, EventId id) {
		Log.d(TAG, "Adding " + id + " |  listener " + listener);
		EventHandler handler = eventHandlers.get(id);
		handler.addListener(listener);
	}

	public void removeListener(IEventListener listener, EventId id) {
		Log.d(TAG, "Removing " + id + " |  listener " + listener);
		EventHandler handler = eventHandlers.get(id);
		handler.removeListener(listener);
	}

	/**
	 * Publish event. Platform event sources send their events through this method.
	 * 
	 * @param event
	 *            event object
	 */
	public void publish(IEvent event, boolean synchron) {
		EventHandler handler = eventHandlers.get(event.getId());
		if (handler != null) {
			if (synchron) {
				handler.publish(event);
			} else {
				new Thread(new PublisherThread(event, handler)).start();
			}
		} else {
			Log.e(TAG, "Handler is NULL");
		}
	}

}
