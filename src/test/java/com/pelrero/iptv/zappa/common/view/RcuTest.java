/*
 * Drives RcuActivity and RcuSkinSelectorActivity under Robolectric and checks the results on both
 * sides. The key tests first build one BoxStandIn box with two channels, put Host online and
 * select that box, and only then start the remote. Taps are given as points on a 480 px wide
 * reference remote and mapped onto the scaled remote image. What the box recorded (lastKey,
 * standby, message) is then awaited with Host.waitFor. The navigation test reads started intents
 * one by one through nextScreen, and the skin test reads the background resource and the saved
 * skin index.
 */
package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.inject.Guice;
import com.pelrero.iptv.zappa.common.Host;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BoxStandIn;

/**
 * The remote control screen against the box stand-in, and the skin selector.
 */
@RunWith(RobolectricTestRunner.class)
public class RcuTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final Host host = new Host();
	private BoxStandIn boxes;
	private BoxStandIn.Box box;

	/**
	 * Runs after every test. Closing BoxStandIn closes its UDP socket, so its receive loop ends.
	 * boxes stays null in tests that never build one.
	 */
	@After
	public void tearDown() {
		Host.offline();
		if (boxes != null) {
			boxes.close();
		}
	}

	/**
	 * The box is listening and selected before RcuActivity is started, so the remote comes up with
	 * a selected box.
	 */
	private Activity remoteWithBox() throws Exception {
		box = new BoxStandIn.Box(MAC, "1001", "IPTV-Box", BoxStandIn.channels("1:One,2:Two"));
		boxes = new BoxStandIn(Arrays.asList(box));
		Host.online();
		Host.selectBox(MAC);
		Activity remote = host.start(RcuActivity.class);
		host.run(200);
		return remote;
	}

	/**
	 * The remote image is the first child of relativeLayout; the power icon is its last child.
	 */
	private static View remoteImage(Activity remote) {
		return ((ViewGroup) remote.findViewById(R.id.relativeLayout)).getChildAt(0);
	}

	private static MotionEvent event(long down, int action, float x, float y) {
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Where a point of the 480 px wide reference remote is on the screen. */
	private static float[] onScreen(Activity remote, int x, int y) {
		View image = remoteImage(remote);
		int[] at = new int[2];
		image.getLocationInWindow(at);
		// Scale is the image's real width over 480. For an image 960 px wide at window position
		// (0, 100), the point (330, 250) lands at (660, 600).
		float scale = image.getWidth() / 480f;
		return new float[] { at[0] + x * scale, at[1] + y * scale };
	}

	/**
	 * The tests use a hold of 50 ms as a tap and 1000 ms as a long press. The 500 ms idle after
	 * ACTION_UP lets main-looper work posted by the release run before the caller checks.
	 */
	private void press(Activity remote, int x, int y, long holdMillis) {
		float[] p = onScreen(remote, x, y);
		long down = SystemClock.uptimeMillis();
		remote.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, p[0], p[1]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		remote.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, p[0], p[1]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Three ACTION_MOVE steps and then ACTION_UP, 10 ms apart and all at y 200. From 300 to 20,
	 * the x values are 230, 160, 90 and 20.
	 */
	private void swipe(Activity activity, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, fromX, 200));
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			activity.dispatchTouchEvent(event(down, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * i / 4, 200));
		}
	}

	/**
	 * Consumes the next recorded started intent, so repeated calls walk the list, and null means
	 * none is left.
	 */
	private static String nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void tappedKeyIsSentToTheBox() throws Exception {
		Activity remote = remoteWithBox();
		// Points on the reference remote; each must give the key code the box records, 6 here and
		// 13 for the next press.
		press(remote, 330, 250, 50);
		assertTrue(Host.waitFor(() -> box.lastKey == 6, 5000));
		press(remote, 210, 700, 50);
		assertTrue(Host.waitFor(() -> box.lastKey == 13, 5000));
	}

	@Test
	public void powerKeyAsksForStandbyAndTheIconFollowsTheBox() throws Exception {
		Activity remote = remoteWithBox();
		ImageView power = (ImageView) ((ViewGroup) remote.findViewById(R.id.relativeLayout)).getChildAt(((ViewGroup) remote.findViewById(R.id.relativeLayout)).getChildCount() - 1);
		assertEquals(R.drawable.rcu_on, shadowOf(power.getDrawable()).getCreatedFromResId());
		remote.findViewById(R.id.remoteLayoutScroll).scrollTo(0, 0);
		press(remote, 400, 60, 50);
		// The box sets standby from the app's answer to command 135 and then pushes command 134
		// with its state to registered apps, which is what the icon is waited on.
		assertTrue(Host.waitFor(() -> box.standby, 5000));
		assertTrue(Host.waitFor(() -> shadowOf(power.getDrawable()).getCreatedFromResId() == R.drawable.rcu_off, 5000));
	}

	@Test
	public void longPressOnTextSendsAMessageButNotAnEmptyOne() throws Exception {
		Activity remote = remoteWithBox();
		// The first long press confirms the dialog with no text. Host.waitFor over 1500 coming
		// back false shows that no message reached the box.
		press(remote, 370, 530, 1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(Host.waitFor(() -> box.message != null, 1500));
		press(remote, 370, 530, 1000);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Movie time");
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(Host.waitFor(() -> box.message != null, 5000));
		assertEquals("Movie time", box.message);
	}

	@Test
	public void menuAndSwipesMoveBetweenRemoteAndChannels() {
		Activity remote = host.start(RcuActivity.class);
		Host.menu(remote, 0);
		assertEquals(ChannelViewActivity.class.getName(), nextScreen());
		swipe(remote, 300, 20);
		assertEquals(ChannelViewActivity.class.getName(), nextScreen());
		Activity channels = host.start(ChannelViewActivity.class);
		swipe(channels, 20, 300);
		assertEquals(RcuActivity.class.getName(), nextScreen());
		// Every started intent has been read, so a null proves no extra screen was opened.
		assertNull(nextScreen());
	}

	@Test
	public void chosenSkinIsSavedAndShown() {
		Activity selector = host.start(RcuSkinSelectorActivity.class);
		selector.findViewById(R.id.rcu_grey).performClick();
		Activity remote = host.start(RcuActivity.class);
		assertEquals(R.drawable.rcu_grey, shadowOf(remoteImage(remote).getBackground()).getCreatedFromResId());
		// The grey skin is stored as index 1, read back through a fresh injector's UserAdapter.
		assertEquals(1, Guice.createInjector().getInstance(UserAdapter.class).get(null).getSelectedSkinIndex());
		selector = host.start(RcuSkinSelectorActivity.class);
		selector.findViewById(R.id.rcu_lilac).performClick();
		remote = host.start(RcuActivity.class);
		assertEquals(R.drawable.rcu_lilac, shadowOf(remoteImage(remote).getBackground()).getCreatedFromResId());
	}
}
