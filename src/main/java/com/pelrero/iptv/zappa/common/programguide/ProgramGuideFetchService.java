/*
 * Drives program guide fetching in sessions. startService decides whether anything needs fetching,
 * requestProgramGuide asks the provider for the pending channels of the current
 * ProgramGuideSessionMetaData, and the programGuide callbacks parse each reply through
 * ProgramGuideHandler and mark the channel received. When a session ends, done schedules the next
 * session on a Timer and publishes ProgramGuideFetchedEvent and the Last update event. Progress
 * events are Start when a session starts from Init, First on the first channel, Middle on every
 * tenth and Last at the end. The provider must be set with setProgramGuideProvider before any
 * request, since the request paths call it directly.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IProgramGuideProvider;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.ProgramGuideFetchedEvent;
import com.pelrero.iptv.zappa.common.event.ProgramGuideUpdatedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProgramGuideFetchService implements IProgramGuideConsumer, IProgramGuideFetchSessionListener {

    private static String TAG = "com.pelrero.iptv.zappa.common.programguide.ProgramGuideFetchService";
    private EventBroker eventBroker;
    private Timer nextFetchTimer;
    private IProgramGuideProvider programGuideProvider;
    private ProgramGuideHandler programGuideHandler;
    private ChannelListHandler channelListHandler;
    /**
     * Replaced by a fresh object whenever a new session is requested, and each one is given this
     * object as its timeout listener.
     */
    private ProgramGuideSessionMetaData programGuideSession;
    private HashSet<Integer> received = new HashSet<Integer>();

    public ProgramGuideFetchService(ChannelListHandler channelListHandler, EventBroker eventBroker, ProgramGuideHandler programGuideHandler) {
            Log.d(TAG, "Constructor called!!");
        this.eventBroker = eventBroker;
        this.channelListHandler = channelListHandler;
        this.programGuideHandler = programGuideHandler;
        this.programGuideSession = new ProgramGuideSessionMetaData(new HashSet<Integer>(), this);
    }

    @Override
    public void channelList(HashMap<String, String> data, String source) {
        // Channel lists are not handled by this service
    }

    @Override
    public void channelList(String[] id, String[] name, String source)  {
        // Channel lists are not handled by this service
    }

    /**
     * A true value only ends the session; false also schedules the next fetch and reports whether
     * the pending set is empty.
     */
    private void done(boolean stopped) {
        programGuideSession.stop();
        if (!stopped) {
            startNextFetchTimer();
            eventBroker.publish(new ProgramGuideFetchedEvent(programGuideSession.getPending().isEmpty()), false);
            eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.Last), false);
        }

        Log.d(TAG, "done, pending=" + programGuideSession.getPending());
    }

    public long getChangeset() {
        return programGuideSession.getChangeset();
    }
    /**
     * A parsed id of 0 or less, or a reply while the session is not active, is ignored.
     */
    @Override
    public void programGuide(String data, String source, int seq) {

        Integer tmpId = programGuideHandler.parseProgramGuide(data, programGuideSession.getChangeset());
        if (tmpId > 0 && programGuideSession.isActive()) {
            received.add(tmpId);

            // channelReceived gives the running count, so with 25 channels First fires at 1 and
            // Middle at 10 and 20, unless the session is already Done at that count.
            int nbrUpdated = programGuideSession.channelReceived(tmpId);
            Log.d(TAG, "programGuide noOfUpdated=" + nbrUpdated+ " seq=" +  seq);

            if (nbrUpdated == 1) {
                eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.First), false);
            }
            if (programGuideSession.getState() == ProgramGuideSessionMetaData.State.Done) {
                done(false);
            } else if (nbrUpdated % 10 == 0){
                eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.Middle), false);
            }

            // seq == 0 marks the first chunk. The rest is requested in the same session, so the
            // Active branch sends the pending channels. A session that is Done has none left.
            if (seq == 0 && programGuideSession.getState() != ProgramGuideSessionMetaData.State.Done) { // We have updated first chunk. Request the rest.
                Log.d(TAG, "programGuide got chunk");
                requestProgramGuide(null, false);
                programGuideSession.gotChunk();
            }
        }
    }

    /**
     * A whole-guide reply finishes the session at once; pending is cleared before done reads it
     * for the fetched event.
     */
    @Override
    public void programGuide(JSONObject epg) {

        programGuideHandler.parseProgramGuide(epg, programGuideSession.getChangeset());
        programGuideSession.clearPending();
        done(false);
    }

    /**
     * channels is used only when a session starts from Init or Done; null there means every
     * channel number above 0 in the active channel list, which leaves out channel 0. Active
     * re-sends the pending set. Incomplete retries it while the session allows, and otherwise ends
     * through done(true) with no timer and no events.
     */
    private void requestProgramGuide(HashSet<Integer> channels, boolean newProgramGuideSession) {

        ProgramGuideSessionMetaData.State state = null;
        String requestedChannels = "";

        if (newProgramGuideSession) {
            programGuideSession = new ProgramGuideSessionMetaData(new HashSet<Integer>(), this);
        }

        state = programGuideSession.getState();
        if (state == ProgramGuideSessionMetaData.State.Active) {
            requestedChannels = programGuideSession.getPendingChannels();
            Log.d(TAG,"XXX Requesting: " + requestedChannels);
            programGuideProvider.getProgramGuide(requestedChannels , this);

        } else if (state == ProgramGuideSessionMetaData.State.Incomplete) {
            if (programGuideSession.retry()) {
                requestedChannels = programGuideSession.getPendingChannels();
                programGuideProvider.getProgramGuide(requestedChannels, this);

            } else {
                done(true);
            }

        } else if (state == ProgramGuideSessionMetaData.State.Init || state == ProgramGuideSessionMetaData.State.Done) {

            if (state == ProgramGuideSessionMetaData.State.Init) {
                eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.Start), false);
            }

            if (channels != null) {
                programGuideSession.start(channels);
            } else {
                Set<Integer> tmp = Collections.synchronizedSet(new HashSet<Integer>());
                // received is reset only when the whole channel list is requested.
                received = new HashSet<Integer>();
                ArrayList<Integer> allChannels = channelListHandler.getChannelIdList();

                for (Integer channel : allChannels) {
                    if (channel > 0) {
                        tmp.add(channel);
                    }
                }
                programGuideSession.start(tmp);
            }
            requestedChannels = programGuideSession.getPendingChannels();
            programGuideProvider.getProgramGuide(requestedChannels, this);
        }

        Log.d(TAG, "requestProgramGuide pending=" + programGuideSession.getPending().size());
        Log.d(TAG, "requestProgramGuide requestedChannels=" + requestedChannels);
    }

    public void setProgramGuideProvider(IProgramGuideProvider programGuideProvider) {
        this.programGuideProvider = programGuideProvider;
    }

    private void startNextFetchTimer() {
        Log.d(TAG, "startNextFetchTimer, will fire " +
                new Date(System.currentTimeMillis() + programGuideSession.getNextFetchDelay()));
        final Timer timer = new Timer();
        nextFetchTimer  = timer;
        // Runs on the Timer thread, not the caller's. The field is cleared only after the request,
        // so startService does nothing until then, and only if the request set no new timer.
        nextFetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestProgramGuide(null, true);
                if (nextFetchTimer == timer)
                    nextFetchTimer = null;
            }
        }, programGuideSession.getNextFetchDelay());
    }

    /**
     * Does nothing and returns false while a next-fetch timer is pending. A new session starts
     * when no guides are stored or the session reports a fetch is needed. Otherwise a changed
     * channel list requests what getObsoleteChangeset returns for the active ids, and an
     * incomplete session requests what getStateNotKnown returns. When nothing is requested,
     * done(false) still runs and arms the timer, so later calls return false until it fires.
     */
    public synchronized boolean startService(boolean channelListChanged) {
        Log.d(TAG, "startService: provider changed" + channelListChanged);
        HashSet<Integer> toRequest = null;
        boolean newSession = false;
        boolean start = false;

        if (nextFetchTimer == null) {
            if (programGuideHandler.getProgramGuideSize() == 0 || programGuideSession.fetchNeeded()) {
                newSession = true;
                start = true;
            }

            if (!newSession) {
                if (channelListChanged) {
                    toRequest = programGuideHandler.getObsoleteChangeset(channelListHandler.getChannelIdList(), programGuideSession.getChangeset());
                } else if (programGuideSession.isIncomplete()) {
                    toRequest = programGuideHandler.getStateNotKnown(channelListHandler.getChannelIdList());
                }

                start = (toRequest != null && !toRequest.isEmpty()) ? true : false;
            }

            if (start) {
                requestProgramGuide(toRequest, newSession);
            } else {
                done(false);
            }
            Log.d(TAG, "startService newSession=" + newSession + " fetchEpg=" + start);
        }

        return start;
    }

    /**
     * done(true) ends the session without scheduling; a pending timer is then cancelled so no new
     * session starts from it.
     */
    public void stopService() {
        Log.d(TAG,"Service STOPPED");
        done(true);

        if(nextFetchTimer != null) {
            nextFetchTimer.cancel();
            nextFetchTimer = null;
        }
    }

    public void debug() {
        programGuideSession.debug();
        Log.d(TAG, "*** fetchTimer running?=" + (nextFetchTimer != null));
    }

    /**
     * Publishes Last, then lets the current session state choose the branch in requestProgramGuide
     * without starting a new session.
     */
    @Override
    public void onTimeout() {
        eventBroker.publish(new ProgramGuideUpdatedEvent(ProgramGuideUpdatedEvent.State.Last), false);
        requestProgramGuide(null, false);

    }
}
