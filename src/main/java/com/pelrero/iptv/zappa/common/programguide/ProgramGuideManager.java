/*
 * Wires the channel list, guide store, fetch service and purge service together and drives them
 * from STB selection and connectivity events on the event broker. The channel list always comes
 * from the selected STB. Guides come from that STB too, or, when epg_provider is "rest", from a
 * REST provider set once at construction. A channel list reply starts the fetch service. If that
 * leaves no request pending, purging starts at once; otherwise it starts on
 * ProgramGuideFetchedEvent. Going offline stops both services.
 */
package com.pelrero.iptv.zappa.common.programguide;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.IProgramGuideConsumer;
import com.pelrero.iptv.zappa.common.IProgramGuideProvider;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.event.ChannelListUpdated;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.ProgramGuideFetchedEvent;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;
import com.pelrero.iptv.zappa.common.model.Channel;
import com.pelrero.iptv.zappa.common.model.IStb;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@Singleton
public class ProgramGuideManager implements IEventListener, IProgramGuideConsumer {
	private static String TAG = "com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager";
	/**
	 * Fixed at construction; when true, later STB switches leave the fetch provider unchanged.
	 */
	private boolean useRest = false;
	/**
	 * Taken from setSelector's result on each STB switch and passed to the fetch service on every
	 * start.
	 */
	private boolean changed = false;

	private IProgramGuideProvider programGuideProvider;
	private ProgramGuideFetchService programGuideFetchService;
	private ProgramGuidePurgeService programGuidePurgeService;
	private ChannelListHandler channelListHandler;
	private ProgramGuideHandler programGuideHandler;
	private boolean online;
	private EventBroker eventBroker;

	@Inject
	public ProgramGuideManager(final StbSelector stbSelector, final EventBroker eventBroker) {
		Log.d(TAG, "Constructor called!!");
		this.eventBroker = eventBroker;
		eventBroker.addListener(this, EventId.SelectedStbEvent);
		eventBroker.addListener(this, EventId.StbOnlineEvent);
		eventBroker.addListener(this, EventId.ProgramGuideFetched);
		eventBroker.addListener(this, EventId.Debug);
		channelListHandler = new ChannelListHandler();
		programGuideHandler = new ProgramGuideHandler(channelListHandler);
		programGuideFetchService = new ProgramGuideFetchService(channelListHandler, eventBroker, programGuideHandler);
		programGuidePurgeService = new ProgramGuidePurgeService(channelListHandler, programGuideHandler,eventBroker);
		programGuideProvider = (IProgramGuideProvider)stbSelector.getSelectedStb();
		// Only exactly "rest" enables REST; a missing property falls back to "stb".
		useRest = IptvApplication.instance().getProperties().getProperty("epg_provider", "stb").compareTo("rest") == 0;
		if (useRest) {
			programGuideFetchService.setProgramGuideProvider(new RestProgramGuideProvider(IptvApplication.instance().getProperties().getProperty("epg_rest_url", "feck")));
		}else{
			programGuideFetchService.setProgramGuideProvider(programGuideProvider);
		}
		channelListHandler.setSelector(programGuideProvider.getId());
		this.online = stbSelector.getSelectedStb().isOnline(); 
		Log.d(TAG, "init: " + programGuideProvider.getId());
		mayFetchChannelList();
	}

	public ChannelListHandler getChannelListHandler() {
		return this.channelListHandler;
	}

	/**
	 * Returns whether a channel list request was sent. Callers start the fetch service themselves
	 * only on false, since otherwise the channelList callback does it. The test reduces to: no
	 * connectivity needed, or online. A provider needing connectivity while offline gives false.
	 */
	private boolean mayFetchChannelList() {
		boolean canUpdate = !programGuideProvider.needConnectivity() || (this.online && programGuideProvider.needConnectivity());
		if (canUpdate) {
			Log.d(TAG, "mayFetchChannelList() will request channel list: " + programGuideProvider.getId());
			programGuideProvider.getChannelList(this);
		}else {
			Log.d(TAG, "mayFetchChannelList() - will NOT get channel list. canUpdate: " + canUpdate + " id: " + programGuideProvider.getId());
		}
		return canUpdate;
	}

	/**
	 * Passing false skips fetching and starts only purging. When the fetch service reports a
	 * pending request, purging waits for ProgramGuideFetchedEvent.
	 */
	private void startFetchService(boolean doRequestProgramGuide) {
		boolean requestPending = false;
		if (doRequestProgramGuide) {
			requestPending = programGuideFetchService.startService(this.changed);
		}
		Log.d(TAG, "startFetchService() - request pending:" + requestPending);
		if(requestPending==false){
			programGuidePurgeService.startService();
		}
	}

	@Override
	public void onEvent(IEvent event) {
		Log.d(TAG, "Got event: " + event);
		if (event instanceof StbOnlineEvent) {
			Boolean newOnline = (Boolean) event.get();
			this.online = newOnline;
			if (newOnline) {
				boolean fetchPending = mayFetchChannelList();
				Log.d(TAG, "evaluate: we are acive, fetching channellist? " + fetchPending);
				if (!fetchPending) {
					startFetchService(true);
				}
			} else {
				Log.d(TAG, "evaluate: inacivating...");
				stopServices();
			}
		} else if (event instanceof SelectedStbEvent) {
			IStb newStb = ((SelectedStbEvent) event).get();
			this.programGuideProvider = (IProgramGuideProvider)newStb;
			this.changed = channelListHandler.setSelector(programGuideProvider.getId());
			if (!useRest) {
				this.programGuideFetchService.setProgramGuideProvider(programGuideProvider);
			}
			// Tests the new box's own state, but mayFetchChannelList still tests the online field,
			// which keeps the last StbOnlineEvent value. If that field is false and connectivity
			// is needed, no list is requested and fetching starts directly.
			if (newStb.isOnline()) {
				boolean fetchPending = mayFetchChannelList();
				Log.d(TAG, "evaluate: we are acive, fetching channellist? " + fetchPending);
				if (!fetchPending) {
					startFetchService(true);
				}
			}
			Log.d(TAG, "SelectedStbEvent changed:" + changed + " new: " + programGuideProvider.getId());
		} else if (event instanceof ProgramGuideFetchedEvent) {
			programGuidePurgeService.startService();
		} else if (event instanceof DebugEvent) {
			programGuideFetchService.debug();
			programGuidePurgeService.debug();
			channelListHandler.debug();
			programGuideHandler.debug();
		}
	}

	private void stopServices() {
		programGuideFetchService.stopService();
		programGuidePurgeService.stopService();
	}

	/**
	 * Narrows the id to int; the result is never null because unknown ids get the shared empty
	 * guide.
	 */
	public ProgramGuide getProgramGuide(long channelId) {
		return programGuideHandler.get((int)channelId);
	}

	public ArrayList<Integer> getChannelList() {
		return channelListHandler.getChannelIdList();
	}

	public Channel getChannel(int id) {
		return channelListHandler.get(id);
	}

	@Override
	public void channelList(String[] id, String[] name, String provider) {
		// Replies from any provider other than the currently selected one are dropped, so a late
		// answer from a previously selected box cannot replace the list.
		if (this.programGuideProvider.getId().compareTo(provider) == 0) {
			Log.d(TAG, "Got channels list from: " + provider);
			// This local flag only controls the ChannelListUpdated publication; the changed field
			// used by the fetch service is not touched.
			boolean changed  = channelListHandler.updateChannelList(id,name,provider);
			if (changed) {
				channelListHandler.setSelector(provider);
				eventBroker.publish(new ChannelListUpdated(), true);
			}
			// Runs even when the list is unchanged, as in the map variant below.
			startFetchService(true);
		}else {
			Log.d(TAG, "Got channels list - ignoring. selected: " + this.programGuideProvider.getId() + " in:" + provider);
		}
	}

	@Override
	public void channelList(HashMap<String, String> map, String provider) {
		if (this.programGuideProvider.getId().compareTo(provider) == 0) {
			Log.d(TAG, "Got channels list from: " + provider);
			boolean changed  = channelListHandler.updateChannelList(map,provider);
			if (changed) {
				channelListHandler.setSelector(provider);
				eventBroker.publish(new ChannelListUpdated(), true);
			}
			// Runs even when the list is unchanged, as in the array variant.
			startFetchService(true);
		}else {
			Log.d(TAG, "Got channels list - ignoring. selected: " + this.programGuideProvider.getId() + " in:" + provider);
		}
	}

	@Override
	public void programGuide(String data, String provider, int seq) {
		// not used here.
	}

	@Override
	public void programGuide(JSONObject epg) {
		// not used here.
	}

}
