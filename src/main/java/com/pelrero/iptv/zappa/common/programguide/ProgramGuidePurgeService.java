/*
 * Drops finished programs from every channel's guide. It then schedules itself to run again at the
 * earliest upcoming program start among channels whose guide is Ok. Each evaluation, from
 * startService or the timer thread, purges first and publishes one ProgramGuideUpdatedEvent if
 * anything was purged. It reschedules the single Timer when the computed time differs from the
 * stored one. stopService cancels the timer and clears the stored time.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.ProgramGuideUpdatedEvent;
import com.pelrero.iptv.zappa.common.model.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramGuidePurgeService {
	private static final String TAG = "com.pelrero.iptv.zappa.common.model.ProgramGuidePurgeService";

	/**
	 * Time in milliseconds of the scheduled evaluation; 0 after stop, -1 when the last evaluation
	 * found no upcoming start.
	 */
	private long nextProgramUpdate=0;
	private boolean isRunning = false;
	private ChannelListHandler channelsListHandler;
	private ProgramGuideHandler programGuideHandler;
	private Timer programUpdateTimer;
	private EventBroker eventBroker;

	public ProgramGuidePurgeService(ChannelListHandler channelsListHandler, ProgramGuideHandler programGuideHandler,EventBroker eventBroker) {
		Log.d(TAG, "Constructor called!!");
		this.channelsListHandler=channelsListHandler;
		this.programGuideHandler=programGuideHandler;
		this.eventBroker=eventBroker;
	}

	/**
	 * Every call evaluates, so guides that arrived since the last one are purged and timed too.
	 */
	public synchronized void startService() {
		Log.d(TAG, "Service started");
		isRunning=true;
		evaluateEpg(true);
	}

	public synchronized void stopService() {
		Log.d(TAG, "Service STOPPED");
		isRunning = false;
		// Reset to 0 so the next evaluation, which yields -1 or a start time, always differs and
		// reschedules.
		nextProgramUpdate=0;
		cancelProgramPurgeTimer();
	}

	/**
	 * At 10:00, Ok channels whose next programs start at 10:30 and 10:15 give 10:15, and starts at
	 * or before now are ignored. Channels without a stored guide get the shared empty guide;
	 * non-Ok guides only count as excluded.
	 */
	private synchronized boolean evaluateEpg(boolean notifyListeners) {
		boolean firstTime = true;
		boolean programPurged = false;
		int noOfExcluded=0;
		long now = System.currentTimeMillis();
		// Stays -1 when no Ok channel has a future next program, so startProgramPurgeTimer
		// schedules nothing.
		long newNextProgramUpdate = -1;
		HashSet<Integer> changed = new HashSet<Integer>();
		ArrayList<Integer> channels = channelsListHandler.getChannelIdList();
		for (Integer channel : channels) {
			ProgramGuide programGuide = programGuideHandler.get(channel);

			// Purge older programs
			if(programGuide.purgeEpg(now)){
				changed.add(channel);
				programPurged = true;
			}
			if (programGuide.getStatus() == ProgramGuide.ProgramStatus.Ok) {
				Program program = programGuide.getProgram(ProgramGuide.Which.Next);
				if (program!=null) {
					long tmp = program.getStart();
					if (tmp > now) {
						if (firstTime == true) {
							firstTime=false;
							newNextProgramUpdate = tmp;
							Log.d(TAG, "Next update: "+new Date(newNextProgramUpdate));
						} else if (tmp < newNextProgramUpdate) {
							newNextProgramUpdate = tmp;
							Log.d(TAG, "Next update: "+new Date(newNextProgramUpdate));
						}
					}
				}
			} else {
				noOfExcluded++;
			}
		}

		// Notify listeners
		if (programPurged && notifyListeners) {
			eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.Last),true);
		}

		// Setup timer if new updatetime is determined
		if (nextProgramUpdate!=newNextProgramUpdate) {
			nextProgramUpdate = newNextProgramUpdate;
			startProgramPurgeTimer();
		} else {
			Log.d(TAG, "Purge timer NOT started!"+new Date(nextProgramUpdate));
		}
		Log.d(TAG, "Done epg evaluation. Program purged: " + programPurged + " no of channels: " + channels.size() + " changed:" + changed.size() + " next update:" + new Date(nextProgramUpdate) + " excluded:"+ noOfExcluded);
		return programPurged;
	}



	// TIMER HANDLING
	private void startProgramPurgeTimer() {
		cancelProgramPurgeTimer();
		// Nothing is scheduled after stopService or when no upcoming start was found, but the
		// previous timer is cancelled either way.
		if (isRunning && nextProgramUpdate>0) {
			Date expires = new Date(nextProgramUpdate);
			Log.d(TAG, "startProgramUpdateTimer purg timer started, expires = "+ expires.toString());
			programUpdateTimer = new Timer();
			// Runs on the timer's own thread and calls the synchronized evaluateEpg, which
			// schedules the following run.
			programUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d(TAG,"Program update timer fires!");
					evaluateEpg(true);
				}
			}, expires);

		}else {
			Log.d(TAG, "startProgramUpdateTimer IGNORING. isRunning="+ isRunning);
		}	
	}

	private void cancelProgramPurgeTimer() {	
		if (programUpdateTimer != null) {
			programUpdateTimer.cancel();
		}		
	}

	public void debug() {
		Log.d(TAG,"*** nextProgramUpdate="+new Date(nextProgramUpdate));
		Log.d(TAG,"*** programUpdateTimer running="+ isRunning);
		
	}
}
