package com.pelrero.iptv.zappa.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.SelectedStbEvent;
import com.pelrero.iptv.zappa.common.model.DemoStb;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.NullStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.util.Date;

/**
 * Keeps one selected STB for the app. selectedStb is what listeners see; normalStb remembers the
 * last real STB while demo mode is on; nullStb stands in when nothing is selected.
 */
@Singleton
public class StbSelector {
	private final static String TAG = StbSelector.class.getName();
	/**
	 * STB manager. Used for updating selected state.
	 */
	IStbManager stbManager;

	/**
	 * User adapter.
	 */
	private UserAdapter userAdapter;

	/**
	 * Recently selected STB.
	 */
	private IStb selectedStb;

	/**
	 * Last selected non-demo STB.
	 */
	private IStb normalStb;

	/**
	 * NULL STB.
	 */
	private IStb nullStb;

	/**
	 * Demo STB. Only in in demo mode
	 */
	private IStb demoStb;

	private long timestamp;

	private EventBroker eventBroker;

	private boolean demoMode;

	/**
	 * Selecting an STB means setting it's property. Which one is selected is updated. Listeners to SelectedStbEvent
	 * are informed.
	 */
	@Inject
	public StbSelector(IStbManager stbManager, EventBroker eventBroker, UserAdapter userAdapter, NullStb nullStb,
			DemoStb demoStb) {
		this.stbManager = stbManager;
		this.userAdapter = userAdapter;
		// normalStb starts as the null STB, so demoMode(false) has an address to look up before
		// any real STB was ever selected.
		this.normalStb = nullStb;
		this.nullStb = nullStb;
		this.demoStb = demoStb;
		this.eventBroker = eventBroker;
		init();
	}

	/**
	 * The start state follows the user's demo flag, and listeners are told even if nothing was
	 * selected before. reset() runs this again.
	 */
	private void init() {
		demoMode = userAdapter.get(null).getDemoMode();
		selectedStb = demoMode ? demoStb : nullStb;
		selectedStb.setSelected(true);
		fireSelectedStbEvent();
		Log.d(TAG, "init. selectedStb=" + selectedStb);
	}

	/**
	 * Other code has changed state of some STB. Record this.
	 */
	public synchronized void stbSelectedChanged(IStb stb) {
		boolean changed = false;
		boolean selected = stb.getData().getSelected();
		String address = stb.getData().getAddress();
		// The time is stored before the demo check, so debug() shows the last call even when the
		// call is ignored.
		timestamp = System.currentTimeMillis();

		// In demo mode, changes made elsewhere are dropped and normalStb is left as it was.
		if (demoMode) {
			Log.d(TAG, "stbSelectedChanged. IGNORED. demo mode");
			return;
		}
		// STBs are matched by address, not by object identity.
		boolean isCurrent = selectedStb.getData().getAddress().compareTo(address) == 0;
		if (selected) {
			Log.d(TAG, "stbSelectedChanged. selected. is current=" + isCurrent);
			if (!isCurrent) {
				clearSelected(selectedStb); // clear the old selected stb
				// The manager's instance for this address is kept, not the stb passed in.
				IStb newStb = stbManager.getStb(stb.getData().getAddress());
				selectedStb = normalStb = newStb;
				changed = !isCurrent;
			} else {
				// the changed stb is the current selected
				Log.d(TAG, "stbSelectedChanged. ignoring, no change");

			}
		} else {
			// Deselecting an STB that is not the current one changes nothing and fires no event.
			if (isCurrent) {
				Log.d(TAG, "stbSelectedChanged. " + " deselect current=" + isCurrent);
				clearSelected(selectedStb); // clear the old selected stb
				selectedStb = normalStb = nullStb;
				changed = true;
			}
		}
		Log.d(TAG, "stbSelectedChanged. selected=" + selected + " code=" + stb.getData().getCode() + " address="
				+ stb.getData().getAddress() + " changed=" + changed + " isCurrent=" + isCurrent);
		if (changed) {
			fireSelectedStbEvent();
		}
	}

	/**
	 * Poke listeners.
	 */
	private void fireSelectedStbEvent() {
		Log.d(TAG, "updateSelectedStb. Notify listeners. " + selectedStb);
		// false means listeners run on a new thread, so they may run after this method has
		// returned.
		eventBroker.publish(new SelectedStbEvent(selectedStb), false);
	}

	public void reset() {
		selectedStb.setSelected(false);
		init();
	}

	/**
	 * Switching on keeps normalStb. Switching off looks it up again by address among the visible
	 * STBs and falls back to the null STB if it is gone.
	 */
	public synchronized void demoMode(boolean on) {
		demoMode = on;
		boolean changed = false;
		// Setting the mode it is already in fires no event.
		if (demoMode && selectedStb.getType() != Stb.Type.Demo) {
			selectedStb = demoStb;
			demoStb.setSelected(true);
			changed = true;
		} else if (!demoMode && selectedStb.getType() == Stb.Type.Demo) {
			demoStb.setSelected(false);
			String[] all = stbManager.getVisibleStbs();
			String address = normalStb.getData().getAddress();
			boolean found = false;
			for (int i = 0; i < all.length; i++) {
				IStb tmp = stbManager.getStb(all[i]);
				if (address.compareTo(tmp.getData().getAddress()) == 0) {
					normalStb = tmp;
					found = true;
					break;
				}
			}
			if (!found) {
				normalStb = nullStb;
			}
			selectedStb = normalStb;
			changed = true;
		}
		if (changed) {
			fireSelectedStbEvent();
		}
	}

	public IStb getSelectedStb() {
		return selectedStb;
	}

	/**
	 * Clear selected state of stb. Ask the app to write it to the flash.
	 */
	private void clearSelected(IStb stb) {
		Log.d(TAG, "clearSelected. " + stb.getData().getAddress());
		stb.setSelected(false);
		// Only Normal STBs are saved; the null and demo STBs are only cleared in memory.
		if (stb.getType() == Stb.Type.Normal) {
			IStb selected = stbManager.getStb(stb.getData().getAddress());
			selected.save(false);
		}
	}

	/**
	 * Dump state to the log.
	 */
	public void debug() {
		Log.d(TAG, "*** selectedStb=" + selectedStb);
		Log.d(TAG, "*** selectedStb type=" + selectedStb.getType());
		// The isRunning label prints the demo mode flag.
		Log.d(TAG, "*** isRunning=" + demoMode);
		Log.d(TAG, "*** last select=" + new Date(timestamp));
	}
}
