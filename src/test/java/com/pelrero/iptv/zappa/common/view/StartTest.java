/*
 * Covers what happens from launch. SplashActivity leads to StartActivity on first use and to
 * ChannelViewActivity once the stored User has firstUse false. The tests also cover
 * StartActivity's demo fallback, its NDA gate and its evaluator thread over the lifecycle. Tests
 * that need a returning user call userPastFirstUse before any screen starts.
 */
package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.Host;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs the host 20 ms at a time, up to 150 times (3 s). It peeks rather than consumes, so the
	 * found intent stays recorded; the result is null if none came.
	 */
	private Intent splashLeadsTo() {
		Host host = new Host();
		host.start(SplashActivity.class);
		Intent next = null;
		for (int i = 0; i < 150 && next == null; i++) {
			host.run(20);
			next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		}
		return next;
	}

	private static void userPastFirstUse() {
		UserAdapter adapter = IptvApplication.getInjector().getInstance(UserAdapter.class);
		User user = adapter.get(null);
		user.setFirstUse(false);
		adapter.save(user);
	}

	@Test
	public void firstLaunchGoesFromSplashToStart() {
		assertEquals(StartActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	@Test
	public void userPastFirstUseGoesToChannelView() {
		userPastFirstUse();
		assertEquals(ChannelViewActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	@Test
	public void channelViewAsLaunchedHasAnActionBarWithItsMenu() {
		userPastFirstUse();
		Host host = new Host();
		// Started through the splash, as at launch, rather than directly.
		host.start(SplashActivity.class);
		Activity view = host.run(3000);
		assertTrue(view instanceof ChannelViewActivity);
		assertTrue(view.getActionBar().isShowing());
		Menu menu = shadowOf(view).getOptionsMenu();
		assertEquals(view.getString(R.string.menu_remote), menu.getItem(0).getTitle().toString());
		assertEquals(view.getString(R.string.menu_settings), menu.getItem(1).getTitle().toString());
	}

	@Test
	public void startWithoutNetworkChoosesDemoMode() {
		Host host = new Host();
		// Host is not put online here. Within 6500 ms, StartActivity must select demo mode and
		// enable its start button.
		Activity start = host.start(StartActivity.class);
		host.run(6500);
		assertTrue(host.screen(), host.screen().contains(start.getString(R.string.start_demo_selected)));
		assertTrue(start.findViewById(R.id.startButton).isEnabled());
	}

	@Test
	public void ndaMustBeAcceptedBeforeContinuing() {
		// Set before StartActivity is created, so the NDA panel shows and the start panel stays
		// hidden until the box is ticked and continue is pressed.
		IptvApplication.instance().getProperties().setProperty("nda", "true");
		Activity start = new Host().start(StartActivity.class);
		assertEquals(View.VISIBLE, start.findViewById(R.id.ndaLayout).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.startLayout).getVisibility());
		View ndaContinue = start.findViewById(R.id.ndaButton);
		assertFalse(ndaContinue.isEnabled());
		start.findViewById(R.id.ndaCheckBox).performClick();
		assertTrue(ndaContinue.isEnabled());
		ndaContinue.performClick();
		assertEquals(View.VISIBLE, start.findViewById(R.id.startLayout).getVisibility());
		assertEquals(start.getString(R.string.start_text_title), ((TextView) start.findViewById(R.id.textViewTitle)).getText().toString());
	}

	@Test
	public void evaluatorThreadEndsWhenTheScreenStopsAndRunsAgainWhenItComesBack() throws Exception {
		// Built with a controller so the lifecycle can be stepped. The evaluator's thread is read
		// by reflection and must end within 2000 ms of stop, and the one read after resume must be
		// running.
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		Thread evaluator = ReflectionHelpers.getField(start.get().stateEvaluator, "thread");
		start.pause().stop();
		evaluator.join(2000);
		assertFalse(evaluator.isAlive());
		start.restart().start().resume();
		Thread again = ReflectionHelpers.getField(start.get().stateEvaluator, "thread");
		assertTrue(again.isAlive());
	}

	@Test
	public void ndaTickedAndLeftIsStillShownOnReturn() {
		IptvApplication.instance().getProperties().setProperty("nda", "true");
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		start.get().findViewById(R.id.ndaCheckBox).performClick();
		// A full stop and restart must keep both the NDA panel and the ticked state that enables
		// its button.
		start.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, start.get().findViewById(R.id.ndaLayout).getVisibility());
		assertTrue(start.get().findViewById(R.id.ndaButton).isEnabled());
	}
}
