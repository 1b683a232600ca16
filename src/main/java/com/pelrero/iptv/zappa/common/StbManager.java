/*
 * Tracks the set-top boxes known to the app, keyed by MAC address, and splits them into an
 * in-range set and an out-of-reach set. init loads the stored boxes from the adapter as out of
 * reach. discoverReply then moves a box into range on its first reply, or creates and saves a box
 * it has not seen before. When a discovery burst ends, boxes the discoverer did not see go back
 * out of reach. Online, app-visibility and selection events set the selected box's registration
 * state and decide whether the discoverer runs, and changes are published through the event broker
 * with separate throttling for Added and Reachable.
 */
package com.pelrero.iptv.zappa.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.event.AppVisibleEvent;
import com.pelrero.iptv.zappa.common.event.DebugEvent;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.IEventListener;
import com.pelrero.iptv.zappa.common.event.OnlineEvent;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.event.StbDiscovererEvent;
import com.pelrero.iptv.zappa.common.event.StbUpdatedEvent;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbAdapter;
import com.pelrero.iptv.zappa.common.model.StbData;
import com.pelrero.iptv.zappa.common.net.msg.CmdId;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class StbManager implements IEventListener, IStbManager
{

	/**
	 * Minimum gap in milliseconds between two published Added events, and separately between two
	 * Reachable events, as enforced by notifyStbsChanged.
	 */
	private static final int EVENT_INTERVAL = 300;
	private static final String TAG = "com.pelrero.iptv.zappa.common.StbManager";
	
	private StbDiscoverer.DiscovererState discovererState;
	/**
	 * Holds every known box by MAC. init, discoverReply, the burst-done task and going offline
	 * move these keys between stbsInRange and stbsOutOfReach.
	 */
	private ConcurrentHashMap<String, Stb> stbs;
	/**
	 * Concurrent sets, because the timer threads started here change them while event callbacks
	 * and discovery replies read them.
	 */
	private Set<String> stbsInRange;
	private Set<String> stbsOutOfReach;
	
	private StbDiscoverer stbDiscoverer;
	private StbAdapter adapter;
	private EventBroker eventBroker;
	private StbSelector stbSelector = null;

	private Stb selectedStb;

	/**
	 * Last known network state, read by updateStbDiscovererState and updateStbRegisterState.
	 */
	private Boolean online;
	private Timer timer = new Timer();
	private long lastAddedEvent = 0;
	private boolean addedPending = false;

	/**
	 * These two event objects are reused for every Added and Reachable notification and carry no
	 * box, so listeners have to query the manager for current contents.
	 */
	StbUpdatedEvent addedEvent = new StbUpdatedEvent(StbUpdatedEvent.What.Added, null);
	StbUpdatedEvent visibleEvent = new StbUpdatedEvent(StbUpdatedEvent.What.Reachable, null);
	private long lastVisibleEvent = 0;
	private boolean visiblePending = false;
	private boolean appVisible;
	/**
	 * Set by an Enforce request made while offline. A later Start request only starts discovery
	 * when this flag is set and the app is online and visible.
	 */
	private boolean pendingUpdateDiscovererState = false;
	
	@Inject
	public StbManager(final StbAdapter adapter, final OnlineSensor network,
			final AppVisibleSensor visible, final EventBroker eventBroker)
	{
		this.adapter = adapter;
		this.eventBroker = eventBroker;
		// init has to run before the discoverer listener below is registered, because the
		// burst-done task iterates stbs. It also leaves discovererState at OFF.
		init();

		stbDiscoverer = new StbDiscoverer();
		stbDiscoverer.registerStateListener(new StbDiscoverer.IDiscovererStateListener()
		{

			@Override
			public void stateChange(StbDiscoverer.DiscovererState newMode)
			{
				// Publishes only real mode changes, so repeated reports of the same mode produce
				// no event.
				if (newMode != discovererState)
				{
					Log.d(TAG, "Discoverer mode, old: " + discovererState + " new: "
							+ newMode);
					discovererState = newMode;
					eventBroker
							.publish(new StbDiscovererEvent(discovererState), true);
				}
			}

			@Override
			public void burstPhaseDone()
			{
				Log.d(TAG, "burstPhase done - evaluate gone stb's");
				// The sweep runs on a new Timer thread about 100 ms later, so this callback
				// returns to the discoverer before the sets are changed.
				new Timer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Mark STB's not seen in scanning phase
						Stb stb;
						boolean changed = false;
						String key;
						try
						{
							for (Map.Entry<String, Stb> entry : stbs.entrySet())
							{
								key = entry.getKey(); // mac
								stb = stbs.get(key);
								// Boxes the discoverer did not see in this burst move out of
								// reach. Boxes that were already out of reach are just added
								// again, but this still marks the sweep as changed.
								if (!stbDiscoverer.isVisible(stb))
								{
									stbsOutOfReach.add(key);
									stbsInRange.remove(key);

									changed = true;
								}
							}

							Log.d(TAG, "STB stat | total:" + stbs.size() + " visible:"
									+ stbsInRange + " out-of-reach:" + stbsOutOfReach);
							if (changed)
							{
								notifyStbsChanged(StbUpdatedEvent.What.Reachable);
							}
							// Once the sweep finishes, the mode is forced to OFF and published
							// whether or not the discoverer reported a state change.
							discovererState = StbDiscoverer.DiscovererState.OFF;
							eventBroker
									.publish(new StbDiscovererEvent(discovererState), true);
						}
						catch (Exception e)
						{
							Log.e(TAG, e.toString());
						}
					}
				}, new Date(System.currentTimeMillis() + 100));
			}
		});

		// Online
		eventBroker.addListener(this, EventId.OnlineEvent);
		// Takes an initial snapshot of the network state. Later changes arrive through onEvent.
		this.online = network.isOnline();

		// Visible
		eventBroker.addListener(this, EventId.AppVisibleEvent);
		// At startup any state other than INACTIVE counts as visible, while onEvent counts only
		// ACTIVE as visible.
		this.appVisible = visible.getState() != AppVisibleSensor.State.INACTIVE;

		// Debug
		eventBroker.addListener(this, EventId.Debug);

		// Initial values
		Log.d(TAG, "init, visible: " + appVisible + " online: " + online
				+ " discoverMode: " + discovererState);
	}

	@Override
	public StbDiscoverer.DiscovererState getDiscovererMode()
	{
		return discovererState;
	}

	@Override
	public void reset()
	{
		init();

		// stbSelector is only set by setStbSelector, so reset needs that injection to have
		// happened.
		stbSelector.reset();
	}

	/**
	 * Replaces every collection with a fresh instance, then marks each stored box NotFound and
	 * puts it out of reach until it replies. The cast assumes the adapter returns Stb objects.
	 */
	private void init()
	{
		discovererState = StbDiscoverer.DiscovererState.OFF;
		stbs = new ConcurrentHashMap<String, Stb>();

		stbsInRange = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		stbsOutOfReach = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		ArrayList<IStb> tmpStbList = adapter.get();
		Stb tmpStb;
		for (int i = 0; i < tmpStbList.size(); i++)
		{
			tmpStb = (Stb) tmpStbList.get(i);
			tmpStb.setDiscoverState(StbDiscoverer.DiscoverState.NotFound);
			stbsOutOfReach.add(tmpStb.getData().getAddress());

			stbs.put(tmpStb.getData().getAddress(), tmpStb);
		}
	}

	/**
	 * Method injection runs after the constructor. Until it runs, selectedStb is null, and
	 * updateStbRegisterState dereferences it.
	 */
	@Inject
	public void setStbSelector(StbSelector stbSelector)
	{
		this.stbSelector = stbSelector;

		// Listen for changes to selected STB
		eventBroker.addListener(this, EventId.SelectedStbEvent);
		eventBroker.addListener(this, EventId.Debug);
		this.selectedStb = (Stb) stbSelector.getSelectedStb();
	}

	@Override
	public void doDiscover(Discover wanted)
	{
		updateStbDiscovererState(wanted);
	}

	/**
	 * Routes a reply by where its MAC is held: a MAC in stbsInRange goes to handleKnownStb with
	 * firstSeen false, a MAC in stbsOutOfReach goes with firstSeen true, and an unknown MAC goes
	 * to handleNewStb.
	 */
	public void discoverReply(int command, int id, HashMap<String, String> json)
	{
		// Update existing - add new
		// Take the visible flag into account as well..
		Stb stb = null;
		// Only discover replies carrying both mac and seq are handled; anything else is
		// ignored.
		if (json.containsKey("mac") && json.containsKey("seq") && command == CmdId.DISCOVER_ID)
		{
			String mac = json.get("mac");

			if (stbs.containsKey(mac))
			{
				stb = stbs.get(mac);
			}
			if (stbsInRange.contains(mac))
			{
				Log.d(TAG, "Reply from visible: " + mac);
				handleKnownStb(stb, json, mac, false);
			}
			else if (stbsOutOfReach.contains(mac))
			{
				Log.d(TAG, "Reply from NOT visible: " + mac);
				handleKnownStb(stb, json, mac, true);
			}
			else
			{
				handleNewStb(mac, json);
			}
		}
	}

	/**
	 * A first-seen reply is always parsed and saved. Otherwise the box's data is only refreshed
	 * once more than 20 s have passed since lastSeen, so with a reply at t=0 and another at
	 * t=25000 the second one is parsed.
	 */
	private void handleKnownStb(Stb stb, HashMap<String, String> json, String mac,
			boolean firstSeen)
	{
		long now = System.currentTimeMillis();
		//Only update if first time or there has been a long time since last time
		if (firstSeen || (now - stb.getData().getLastSeen()) > 20000)
		{
			stb.getData().parseStbReply(json);
			stb.save(false);
		}
		// lastSeen is updated on every reply, so the 20 s window counts from the latest reply. A
		// box that answers every 10 s is never parsed again until it goes out of reach.
		stb.getData().setLastSeen(now);

		// Register
		if (firstSeen)
		{
			stbsOutOfReach.remove(mac);
			stbsInRange.add(mac);
			stb.setDiscoverState(StbDiscoverer.DiscoverState.Found);

			notifyStbsChanged(StbUpdatedEvent.What.Reachable);

			Log.d(TAG, "First seen. Selected=" + stb.getSelected() + " Mac="
					+ stb.getData().getAddress() + " Code:" + stb.getData().getCode());

			maySelectStb(stb);
		}
		else
		{
			if (stb.getSelected())
			{
				// Compares by identity with the selector's current box. Once that box answers,
				// discovery has served its purpose and is stopped.
				if(stb == stbSelector.getSelectedStb()){
					Log.d(TAG, "selected stb replied. will stop discoverer");
					updateStbDiscovererState(Discover.Stop);
				}
			}
		}
	}

	/**
	 * Acts only on boxes flagged as selected. If the selector holds a Null-type box, this box
	 * becomes the selection. If a Normal box with a different code is already selected, this box's
	 * flag is cleared and saved. A matching code, or any other selector type, leaves everything
	 * unchanged.
	 */
	private void maySelectStb(Stb stb)
	{
		// Only if stb is marked as selected
		if (!stb.getSelected())
		{
			return;
		}
		// Register
		if (stbSelector.getSelectedStb().getType() == Stb.Type.Null)
		{
			Log.d(TAG, "Will SELECT this stb: " + stb.getData().getCode());
			stbSelector.stbSelectedChanged(stb);
		}
		else
		{
			//Another stb is already selected. 
			if (stbSelector.getSelectedStb().getType() == Stb.Type.Normal)
			{
				String alreadyCode = stbSelector.getSelectedStb().getData().getCode();
				String wantedCode = stb.getData().getCode();
				if (alreadyCode.compareTo(wantedCode) != 0)
				{
					Log.d(TAG, "Will DESELECT: " + wantedCode + ". Already have a selected stb: " + alreadyCode);
					stb.setSelected(false);
					stb.save(false);
				}
				else
				{
					Log.d(TAG, "Already selected: " + alreadyCode);
				}
			}
		}

	}

	/**
	 * StbData needs the id and box keys. With those present, the new box is saved with save(true),
	 * marked Found, put in range and announced as Added.
	 */
	private void handleNewStb(String mac, HashMap<String, String> json)
	{
		// If we don't have attributes for all to create the data object. Ignore the STB
		if (json.containsKey("id") && json.containsKey("box"))
		{
			StbData stbData = new StbData(json);
			Stb stb = new Stb(stbData, adapter);
			stb.save(true);
			stb.setDiscoverState(StbDiscoverer.DiscoverState.Found);
			stbs.put(mac, stb);

			stbsInRange.add(mac);
			notifyStbsChanged(StbUpdatedEvent.What.Added);
			
			Log.d(TAG, "Reply from NEW stb: " + mac + " total:" + stbs.size()
					+ " visible:" + stbsInRange.size() + " out-of-reach:" + stbsOutOfReach);
		}
		else
		{
			Log.d(TAG, "Not handled stb, keys missing...: " + mac);
		}

	}

	@Override
	public List<IStb> getSelectedStbs()
	{
		ArrayList<IStb> result = new ArrayList<IStb>();
		for (Stb s : stbs.values())
		{
			if (s.getSelected())
			{
				result.add(s);
			}
		}
		return result;
	}

	@Override
	public IStb getStb(String address)
	{
		IStb result = null;
		if (stbs.containsKey(address))
		{
			result = stbs.get(address);
		}
		return result;
	}

	/**
	 * Throttles each kind of event separately. For example, if Added is published at t=1000 and
	 * called again at t=1100, the diff of 100 is at most 300, so a timer publishes at t=1300 and
	 * sets addedPending. Further Added calls before then are dropped, because that one pending
	 * publish covers them.
	 */
	public void notifyStbsChanged(StbUpdatedEvent.What what)
	{
		long now = System.currentTimeMillis();
		if (what == StbUpdatedEvent.What.Added)
		{
			long diff = now - this.lastAddedEvent;

			if (!addedPending)
			{
				if (diff > EVENT_INTERVAL)
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							eventBroker.publish(addedEvent, true);
						}
					}).start();
					// The timestamp is taken right after the publish thread starts, not when the
					// publish completes.
					this.lastAddedEvent = System.currentTimeMillis();
				}
				else
				{
					timer = new Timer();
					this.addedPending = true;
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							try
							{
								eventBroker.publish(addedEvent, true);
								lastAddedEvent = System.currentTimeMillis();
								addedPending = false;
							}
							catch (Exception e)
							{
								//ignore
							}
						}

					}, new Date(System.currentTimeMillis() + (EVENT_INTERVAL - diff)));
				}
			}
		}
		else if (what == StbUpdatedEvent.What.Reachable)
		{
			long diff = now - this.lastVisibleEvent;
			if (!visiblePending)
			{
				if (diff > EVENT_INTERVAL)
				{
					// Unlike Added, an immediate Reachable event is published on the caller's
					// thread, and with false rather than true as the second argument.
					this.eventBroker.publish(visibleEvent, false);
					this.lastVisibleEvent = System.currentTimeMillis();
				}
				else
				{
					timer = new Timer();
					this.visiblePending = true;
					timer.schedule(new TimerTask()
					{

						@Override
						public void run()
						{
							try
							{
								eventBroker.publish(visibleEvent, true);
								lastVisibleEvent = System.currentTimeMillis();
								visiblePending = false;
							}
							catch (Exception e)
							{
								//ignore
							}
						}

					}, new Date(System.currentTimeMillis() + (EVENT_INTERVAL - diff)));
				}
			}
		}

	}

	@Override
	public void onEvent(IEvent event)
	{
		if (event instanceof AppVisibleEvent)
		{
			AppVisibleSensor.State now = ((AppVisibleEvent) event).get();
			boolean nowSeen = now == AppVisibleSensor.State.ACTIVE;
			// Only an actual visibility change does anything. The Start request then starts
			// discovery only if an Enforce request is pending.
			if (nowSeen != appVisible)
			{
				Log.d(TAG, "onEvent AppVisibleEvent visible=" + nowSeen);

				appVisible = nowSeen;

				updateStbRegisterState();
				updateStbDiscovererState(Discover.Start);

			}
			else
			{
				Log.d(TAG, "onEvent AppVisibleEvent, no change. Active=" + appVisible);
			}
		}
		else if (event instanceof OnlineEvent)
		{
			OnlineSensor.State onlineState = ((OnlineEvent) event).get();
			Boolean nowOnline = onlineState == OnlineSensor.State.ONLINE;
			Log.d(TAG, "onEvent OnlineEvent. online=" + online + " onlineState="
					+ onlineState + " newOnline=" + nowOnline);

			if (nowOnline != online)
			{
				online = nowOnline;
				if(!online){
					//Clear all visible stb's...
					//No reply message will show up if no network, so all stbs must be removed now...
					Stb stb;
					String key;
					
					//Move all stb's to outOfReach
					//No visible stb's if no network..
					stbsInRange.clear();
					stbsOutOfReach.clear();
					for (Map.Entry<String, Stb> entry : stbs.entrySet())
					{
						key = entry.getKey();
						stb = stbs.get(key);
						stbsOutOfReach.add(key);
						stb.setDiscoverState(StbDiscoverer.DiscoverState.NotFound);
					}
					notifyStbsChanged(StbUpdatedEvent.What.Reachable);
					
				}
				
				updateStbRegisterState();
				// Going offline sends Enforce, which only sets the pending flag because online is
				// now false. Coming back online sends Start, which then starts INITIAL discovery
				// if the app is visible.
				updateStbDiscovererState(online ? Discover.Start : Discover.Enforce);
			}
		}
		else if (event instanceof SelectedStbEvent)
		{
			Stb tmp = (Stb) ((SelectedStbEvent) event).get();
			Log.d(TAG, "onEvent StbUpdatedEvent. stb=" + tmp.getData().getCode()
					+ " selected: " + tmp.getSelected() + " " + tmp);
			Log.d(TAG, "onEvent StbUpdatedEvent selectedStb=" + this.selectedStb
					+ " newStb=" + tmp);

			this.selectedStb = tmp;

			updateStbRegisterState();
			// A selection of type Normal ends discovery. Other selection types leave the
			// discoverer as it is.
			if( selectedStb.getType() == Stb.Type.Normal){
				Log.d(TAG, "onEvent StbUpdatedEvent What.Selected. will stop discoverer");
				updateStbDiscovererState(Discover.Stop);
			}
		}
		else if (event instanceof DebugEvent)
		{
			Log.d(TAG, "*** stb=" + stbs);
			Log.d(TAG, "*** stbsInRange=" + stbsInRange);
			Log.d(TAG, "*** stbsOutOfReach=" + stbsOutOfReach);
			Log.d(TAG, "*** pendingUpdateDiscovererState=" + pendingUpdateDiscovererState);
			Log.d(TAG, "*** discovererState=" + discovererState);
			Log.d(TAG, "*** appVisible=" + appVisible);
			Log.d(TAG, "*** selectedStb=" + selectedStb);
			Log.d(TAG, "*** online=" + online);
			Log.d(TAG, "*** addedPending=" + addedPending);
			
			stbSelector.debug();
			stbDiscoverer.debug();
			stbSelector.getSelectedStb().debug();
		}
	}

	/**
	 * Enforce asks for INITIAL immediately when online, or records a pending request when offline.
	 * Start consumes that pending request. Stop always asks for OFF. The request goes to the
	 * discoverer only when the discoverer's own current mode differs, not the cached
	 * discovererState.
	 */
	private void updateStbDiscovererState(Discover wanted)
	{
		StbDiscoverer.DiscovererState newState = StbDiscoverer.DiscovererState.OFF;
		boolean change = false;
		if (wanted == Discover.Enforce)
		{
			if (online)
			{
				newState = StbDiscoverer.DiscovererState.INITIAL;
				change = true;
			}
			else
			{
				pendingUpdateDiscovererState = true;
			}
		}
		else if (wanted == Discover.Start)
		{
			if (online && pendingUpdateDiscovererState && appVisible)
			{
				newState = StbDiscoverer.DiscovererState.INITIAL;
				pendingUpdateDiscovererState = false;
				change = true;
			}
		}
		else if (wanted == Discover.Stop)
		{
			newState = StbDiscoverer.DiscovererState.OFF;
			change = true;
		}
		StbDiscoverer.DiscovererState oldState = stbDiscoverer.getDiscovererMode();
		Log.d(TAG, "updateStbDiscovererState change=" + change + " old=" + oldState + " new="
				+ newState + " wanted state=" + wanted + " pendingEnforce="
				+ this.pendingUpdateDiscovererState);

		if (change && oldState != newState)
		{
			stbDiscoverer.requestDiscovererMode(newState);
		}
	}

	/**
	 * Maps online and visible to RUN, online and hidden to PAUSE, and offline to OFF. It needs a
	 * non-null selectedStb, set by setStbSelector or a SelectedStbEvent.
	 */
	private void updateStbRegisterState()
	{
		if (online)
		{
			if (appVisible)
			{
				Log.d(TAG, "updateStbRegisterState. Will request Register state=Running");
				selectedStb.setRegisterState(Stb.RegistrationState.RUN);
			}
			else
			{
				Log.d(TAG, "updateStbRegisterState. Will request Register state=Paused");
				selectedStb.setRegisterState(Stb.RegistrationState.PAUSE);
			}
		}
		else
		{
			Log.d(TAG, "updateStbRegisterState. Will request Register state=Off");
			selectedStb.setRegisterState(Stb.RegistrationState.OFF);
		}

	}

	@Override
	public String[] getNotVisibleStbs()
	{
		// Returns an array copy, so callers cannot change the set through it.
		return stbsOutOfReach.toArray(new String[0]);
	}

	@Override
	public String[] getVisibleStbs()
	{
		return stbsInRange.toArray(new String[0]);
	}

	@Override
	public int getNoOfStbsOutOfReach()
	{
		return stbsOutOfReach.size();
	}

	@Override
	public int getNoOfVisibleStbs()
	{
		return stbsInRange.size();
	}

	@Override
	public String[] getAllStbs()
	{
		// ConcurrentHashMap extends AbstractMap, so this cast holds. The returned array is a copy
		// of the current keys.
		return ((AbstractMap<String, Stb>) stbs).keySet().toArray(new String[0]);
	}

	@Override
	public boolean isVisible(String mac)
	{
		// Answers from this manager's own in-range set, not from the discoverer's isVisible.
		return stbsInRange.contains(mac);
	}
}
