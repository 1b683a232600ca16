package com.pelrero.iptv.zappa.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.event.AppVisibleEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells whether any screen of the app is showing. Every screen reports its resume and pause; a
 * pause counts as INACTIVE only when no screen resumes within LEAVE_DELAY, so moving from one
 * screen to the next keeps the app ACTIVE. Each change is published as an AppVisibleEvent.
 */
@Singleton
public class AppVisibleSensor {

	private static final String TAG = "com.pelrero.iptv.zappa.common.AppVisibleSensor";
	private static final int LEAVE_DELAY = 1000;

	/**
	 * UNKNOWN is the state before the first screen reports.
	 */
	public enum State {
		UNKNOWN, ACTIVE, INACTIVE
	}

	private EventBroker eventBroker;
	private State state = State.UNKNOWN;
	private Timer leaveTimer;

	@Inject
	public AppVisibleSensor(EventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	public State getState() {
		return state;
	}

	public synchronized void activityVisible(boolean visible) {
		if (leaveTimer != null) {
			leaveTimer.cancel();
			leaveTimer = null;
		}
		if (visible) {
			setState(State.ACTIVE);
		} else {
			final Timer timer = new Timer();
			leaveTimer = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (AppVisibleSensor.this) {
						// A resume since the pause cancelled this timer and took its place.
						if (leaveTimer == timer) {
							leaveTimer = null;
							setState(State.INACTIVE);
						}
					}
					timer.cancel();
				}
			}, LEAVE_DELAY);
		}
	}

	private void setState(State newState) {
		if (newState != state) {
			Log.d(TAG, "state " + state + " -> " + newState);
			state = newState;
			eventBroker.publish(new AppVisibleEvent(newState), true);
		}
	}
}
