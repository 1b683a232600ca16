/*
 * Checks how StbSelector picks the current box among boxes that StbManager learns of through
 * discovery replies. box() registers a box in the manager, and select() sets the box's selected
 * flag and then tells the selector, the order each test relies on. The tests cover one box
 * replacing another, deselection, demo mode hiding and later restoring the real choice, and a
 * restore after the manager was reset. With nothing selected, the selector returns a box of type
 * Null rather than null.
 */
package com.pelrero.iptv.zappa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StbSelector: selecting and deselecting boxes, and demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StbSelectorTest {
	private final StbManager manager = IptvApplication.getInjector().getInstance(StbManager.class);
	private final StbSelector selector = IptvApplication.getInjector().getInstance(StbSelector.class);

	/**
	 * Feeds the manager a discovery reply that also uses the mac as the id, then returns the box
	 * the manager now holds under that mac.
	 */
	private IStb box(String mac) {
		HashMap<String, String> reply = new HashMap<>();
		reply.put("mac", mac);
		reply.put("seq", "0");
		reply.put("id", mac);
		reply.put("box", "M");
		manager.discoverReply(128, 0, reply);
		return manager.getStb(mac);
	}

	private void select(IStb stb, boolean selected) {
		stb.getData().setSelected(selected);
		selector.stbSelectedChanged(stb);
	}

	@Test
	public void selectingAnotherBoxClearsTheFirst() {
		IStb a = box("A"), b = box("B");
		select(a, true);
		assertSame(a, selector.getSelectedStb());
		select(b, true);
		assertSame(b, selector.getSelectedStb());
		assertFalse(a.getSelected());
	}

	@Test
	public void deselectingOnlyTheCurrentBoxLeavesNone() {
		IStb a = box("A"), b = box("B");
		select(a, true);
		// B was never the current box, so deselecting it leaves A current.
		select(b, false);
		assertSame(a, selector.getSelectedStb());
		select(a, false);
		assertEquals(Stb.Type.Null, selector.getSelectedStb().getType());
	}

	@Test
	public void demoModeKeepsTheBoxForLaterAndIgnoresSelections() {
		IStb a = box("A"), b = box("B");
		select(a, true);
		selector.demoMode(true);
		assertEquals(Stb.Type.Demo, selector.getSelectedStb().getType());
		select(b, true);
		assertEquals(Stb.Type.Demo, selector.getSelectedStb().getType());
		selector.demoMode(false);
		assertSame(a, selector.getSelectedStb());
	}

	@Test
	public void leavingDemoModeWithTheBoxOutOfReachLeavesNone() {
		select(box("A"), true);
		// Resetting the manager puts A out of reach while the selector still holds it from before
		// demo mode.
		manager.reset();
		selector.demoMode(true);
		selector.demoMode(false);
		assertEquals(Stb.Type.Null, selector.getSelectedStb().getType());
		assertTrue(manager.getNoOfStbsOutOfReach() > 0);
	}
}
