package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.Log;

import java.util.Date;
import java.util.Set;

/**
 * Tracks one program guide fetch session: which channel ids are still pending, the retry budget
 * and a timer thread that ends the session when no packet arrives in time.
 */
public class ProgramGuideSessionMetaData {

	private static String TAG =  ProgramGuideSessionMetaData.class.getName();
	private static int BATCH_SIZE = 20;

	/**
	 * Fetch cycle anchor: a fetch is due once this much time has passed since changeset.
	 */
	private static final int FETCH_CYCLE = 2 * 3600 * 1000;  // 2 hours in millis

	public enum State { Incomplete, Active, Init, Done}

	private Boolean received = false; // if this is true a packet has been received
	private final Object receivedLock = new Object();
	private boolean notifyListener = false;
	private SessionTimerRunnable sessionTimerRunnable;
	private boolean isRunning = false;
	private Thread thread;

	private State state;


	// prio data
	private long changeset; // last update
	private Set<Integer> pending;
	private int rounds = 0;
	private int retryCounter;
	private int noOfUpdated;

	// giving feedback to the calling listener
	private IProgramGuideFetchSessionListener listener;


	public ProgramGuideSessionMetaData(Set<Integer> pending, IProgramGuideFetchSessionListener listener) {
		changeset = 0;
		this.pending = pending;
		this.listener  = listener;
		this.state = State.Init;
	}


	private void init() {

		// changeset is set only on the first start, so later starts and retries keep the original
		// fetch cycle anchor.
		if(changeset == 0)
			changeset = System.currentTimeMillis();

		// Allows at most two retry() calls per start().
		retryCounter = 2;

		state = State.Init;
		noOfUpdated  = 0;

		received = false;
	}

	/**
	 * Starts a fetch session for the given channels and starts the session timer.
	 */
	public void start(Set<Integer> pending) {

		init();

		this.pending = pending;


		// Number of batches, rounded up: 45 pending with a batch size of 20 gives 2 + 1 = 3.
		rounds = pending.size() / BATCH_SIZE + (( pending.size() % BATCH_SIZE )> 0?1:0);

		Log.d(TAG, "start()");

		this.state =  State.Active;
		startSessionTimer();
	}

	/**
	 * Re-arms the timer only while retries remain and channels are still pending; returns false
	 * otherwise and leaves the state unchanged.
	 */
	public boolean retry() {

		boolean currentlyWorking = retryCounter > 0 && !pending.isEmpty();
		if (currentlyWorking) {

			stopSessionTimer();

			retryCounter--;

			noOfUpdated = 0;
			received = false;

			Log.d(TAG, "retry()");
			this.state = State.Active;
			startSessionTimer();
		}
		return currentlyWorking;

	}

	public long getChangeset() {
		return changeset;
	}

	public int getNoOfUpdated() {
		return noOfUpdated;
	}

	public Set<Integer> getPending() {
		return pending;
	}

	/**
	 * Nothing is pending any more, as after a whole guide arrived in one answer.
	 */
	public void clearPending() {
		pending.clear();
	}

	public State getState() {
		return state;
	}

	/**
	 * @return The total number of finished channels fetched for this round, -1 if the channel was not pending.
	 */
	public int channelReceived(Integer channelId) {
		int round = -1;

		// Any packet, even for a channel that is not pending, counts as activity and keeps the
		// timer from timing out.
		synchronized(receivedLock) {
			received = true;
		}

		if(pending.contains(channelId)) {
			noOfUpdated ++ ;
			pending.remove(channelId);
			// The returned value is the count after this channel, so it is 1 for the first channel
			// received in a round.
			round = noOfUpdated;
			// Receiving the last pending channel ends the session as Done, which also stops the
			// timer loop.
			if(pending.isEmpty()) {
				stop();
			}
		}
		return round;
	}

	public boolean isActive() {
		return state == State.Active;
	}


	/**
	 * Based only on the pending set, not on the Incomplete state.
	 */
	public boolean isIncomplete() {
		return !pending.isEmpty();
	}


	/**
	 * Get a list of channels to ask for
	 * 
	 * @return a string with channel ids separated by comma or "" if no more channels exists in the batch
	 */
	public String getPendingChannels() {
		String channels = "";
		StringBuilder sb = new StringBuilder(512);
		int no = 0;
		synchronized (getPending()) {
			for(Integer id : pending) {
				sb.append(id);
				sb.append(",");
				no ++;
				if(no >= BATCH_SIZE) {
					break;
				}
			}
		}
		if(sb.length()>0) {
			// Decremented only when a non-empty batch is returned.
			rounds--;
			sb.deleteCharAt(sb.length()-1);
			channels = sb.toString();
		}
		return channels;
	}

	public void debug() {
		Log.d(TAG, "*** state=" + state);
		Log.d(TAG, "*** changeset=" + changeset);
		Log.d(TAG, "*** noOfUpdated=" + noOfUpdated);
		Log.d(TAG, "*** retryCounter="+ retryCounter);
	}

	public void stop(){
		this.state = State.Done;
		stopSessionTimer();
	}

	/**
	 * 
	 * @return 0 if we need to fetch from host, else the delay in millis.
	 */
	public long getNextFetchDelay(){
		Log.d(TAG, "getNextFetchDelay ");


		long now = System.currentTimeMillis();
		// If changeset was 30 minutes ago, delay = 2 h - 30 min = 5,400,000 ms. A value below zero
		// means the cycle is overdue and is clamped to 0.
		long delay = changeset + FETCH_CYCLE - now;

		if(delay < 0)
			delay = 0;

		Log.d(TAG, "getNextFetchDelay        now=" + now + " "+ new Date(now).toString());
		Log.d(TAG, "getNextFetchDelay  changeset=" + changeset + " "+ new Date(changeset).toString());
		Log.d(TAG, "getNextFetchDelay      delay=" + delay);
		Log.d(TAG, "getNextFetchDelay next fetch=" + new Date(changeset + FETCH_CYCLE).toString());

		return delay;
	}

	/**
	 * 
	 * @return true if it's time to update data from provider host, false if not it's time to fetch from offline storage.
	 */
	public boolean fetchNeeded(){
		boolean needed = getNextFetchDelay() > 0 ? false : true;

		Log.d(TAG, "fetchNeeded needed=" + needed);

		return needed;
	}



	private void stopSessionTimer() {
		if(sessionTimerRunnable != null) {
			sessionTimerRunnable.setRunning(false);
			// Interrupting the sleeping thread ends run() through InterruptedException, so
			// onTimeout is skipped.
			thread.interrupt();  // wake it up
		}
	}

	private void startSessionTimer() {
		if(sessionTimerRunnable != null && sessionTimerRunnable.isRunning()) {
			Log.d(TAG, "will NOT start timer");
		}
		else {
			sessionTimerRunnable = new SessionTimerRunnable();
			thread = new Thread(sessionTimerRunnable);
			thread.start();
		}
	}

	/**
	 * Used to restart the timer when a packet arrives
	 */
	public void gotChunk() {
		stopSessionTimer();
		startSessionTimer();
	}


	/**
	 * Times out the session if no channels arrive between two checks
	 */
	private final class SessionTimerRunnable implements Runnable {

		@Override
		public void run() {

			long id = System.currentTimeMillis();
			// isRunning belongs to the outer class, so every timer thread reads and writes the
			// same flag.
			isRunning = true;
			notifyListener = false;
			try{
				Log.d(TAG, "ENTER sup thread " + id);
				// Grace period before the first check, so the first reply has 10 s to arrive.
				Thread.sleep(10000);		// 10 sec

				while(state == State.Active && isRunning) {
					Thread.sleep(2000);		// 2 sec signal for received

					synchronized (receivedLock) {
						// Each 2 s check clears the flag. A check that finds no packet since the
						// previous one marks the session Incomplete.
						if(received) {
							received = false;
						}
						else {
							if(state == State.Active && isRunning) {
								state = State.Incomplete;
								isRunning = false;
								notifyListener = true;

							}
							else {
								Log.d(TAG, "state="+ state + " isRunning="+ isRunning+ " " + id);
							}
						}
					}
				}

				// The listener is called after the loop, outside the synchronized block.
				if(notifyListener)
					listener.onTimeout();

				Log.d(TAG, "EXIT sup thread " + id);
			}
			catch (InterruptedException iex) {
			}
			// A timer that gotChunk or retry has replaced leaves the flag to the new one.
			if (thread == Thread.currentThread())
				isRunning = false;
		}

		public void setRunning(boolean running) {
			isRunning = running;
		}

		public boolean isRunning() {
			return isRunning;
		}
	}
}
