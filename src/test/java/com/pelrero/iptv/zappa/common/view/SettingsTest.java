/*
 * Exercises SettingsActivity, the screens it opens and the reset flow, against BoxStandIn serving
 * box A alone or boxes A and B. Most tests select box A with Host.selectBox so that the app
 * registers with it. Results are then read three ways: the fields BoxStandIn sets from the app's
 * HTTP answers, what UserAdapter and StbAdapter have stored, and the state of the IStbManager and
 * StbSelector taken from IptvApplication's injector. Screens are reached by row position and menu
 * index, so reordering rows in a layout changes which row each test touches.
 */
package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Guice;
import com.pelrero.iptv.zappa.common.Discover;
import com.pelrero.iptv.zappa.common.Host;
import com.pelrero.iptv.zappa.common.IStbManager;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbDiscoverer;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.model.StbAdapter;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.model.UserAdapter;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.BoxStandIn;

/**
 * Settings and the screens it opens, with the box stand-in as two boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String MAC_A = "00:11:22:33:44:55";
	private static final String MAC_B = "00:11:22:33:44:66";
	private final Host host = new Host();
	private BoxStandIn boxes;
	private BoxStandIn.Box boxA;
	/**
	 * Both come from IptvApplication's injector when the test object is built, so the tests read
	 * the manager and selector it provides instead of creating their own.
	 */
	private final IStbManager stbManager = IptvApplication.getInjector().getInstance(IStbManager.class);
	private final StbSelector selector = IptvApplication.getInjector().getInstance(StbSelector.class);

	@After
	public void tearDown() {
		Host.offline();
		if (boxes != null) {
			boxes.close();
		}
	}

	/**
	 * Box B is always built but is only served when both is true. BoxStandIn is bound before Host
	 * goes online.
	 */
	private void twoBoxes(boolean both) throws Exception {
		boxA = new BoxStandIn.Box(MAC_A, "1001", "IPTV-Box", BoxStandIn.channels("1:One"));
		BoxStandIn.Box boxB = new BoxStandIn.Box(MAC_B, "2002", "Other-Box", BoxStandIn.channels("1:One"));
		boxes = new BoxStandIn(both ? Arrays.asList(boxA, boxB) : Arrays.asList(boxA));
		Host.online();
	}

	/** Box A selected and registered, box B known but out of reach. */
	private IStb boxAInRangeAndBOutOfReach() throws Exception {
		twoBoxes(true);
		// Forced discovery must make both boxes visible. Box B is then dropped from the list
		// BoxStandIn serves, so it no longer answers any datagram.
		stbManager.doDiscover(Discover.Enforce);
		assertTrue(Host.waitFor(() -> stbManager.isVisible(MAC_A) && stbManager.isVisible(MAC_B), 10000));
		boxes.boxes.remove(1);
		// as after a restart: the stored boxes come back out of reach until they answer
		stbManager.reset();
		return Host.selectBox(MAC_A);
	}

	/** The rows of a list screen, without the rulers between them. */
	private static View row(Activity activity, int listId, int index) {
		ViewGroup list = activity.findViewById(listId);
		// Index 2 maps to child 4, since each row is taken to be followed by a ruler.
		return list.getChildAt(index * 2);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Sends only ACTION_DOWN, at the given fraction of the row's width and 5 px down. A 400 px row
	 * at 0.95 is touched at x 380.
	 */
	private static void touch(View row, float fraction) {
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() * fraction, 5, 0));
	}

	@Test
	public void boxRowShowsTheSelectedBoxOrWhyThereIsNone() throws Exception {
		Activity settings = host.start(SettingsActivity.class);
		// With no box selected, the first row's second line gives the reason instead of a box
		// name.
		assertEquals(settings.getString(R.string.common_no_stb_found), text(row(settings, R.id.mainLayout, 0), R.id.secondLine));
		twoBoxes(false);
		Host.selectBox(MAC_A);
		settings = host.start(SettingsActivity.class);
		assertEquals("IPTV-Box", text(row(settings, R.id.mainLayout, 0), R.id.secondLine));
	}

	@Test
	public void phoneNameIsSavedAndSentToTheBox() throws Exception {
		twoBoxes(false);
		Host.selectBox(MAC_A);
		Activity settings = host.start(SettingsActivity.class);
		// Row 1 edits the phone name. boxA.name only changes from the name field of the app's
		// answer to a register command, so waiting for it proves the new name reached the box.
		row(settings, R.id.mainLayout, 1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Kitchen phone");
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(Host.waitFor(() -> "Kitchen phone".equals(boxA.name), 5000));
		assertEquals("Kitchen phone", Guice.createInjector().getInstance(UserAdapter.class).get(null).getName());
	}

	@Test
	public void demoModeSwitchesTheBoxAndIsSaved() throws Exception {
		twoBoxes(false);
		Host.selectBox(MAC_A);
		Activity settings = host.start(SettingsActivity.class);
		// Row 4 toggles demo mode. The first click swaps the selection for a Demo box, the second
		// puts box A back, and each state is saved on the User.
		View demo = row(settings, R.id.mainLayout, 4);
		demo.performClick();
		assertEquals(Stb.Type.Demo, selector.getSelectedStb().getType());
		assertTrue(Guice.createInjector().getInstance(UserAdapter.class).get(null).getDemoMode());
		demo.performClick();
		assertEquals(MAC_A, selector.getSelectedStb().getData().getAddress());
		assertFalse(Guice.createInjector().getInstance(UserAdapter.class).get(null).getDemoMode());
	}

	@Test
	public void resetClearsEverythingAndStartsOver() throws Exception {
		twoBoxes(false);
		IStb registered = Host.selectBox(MAC_A);
		User user = IptvApplication.getInjector().getInstance(UserAdapter.class).get(null);
		user.setFirstUse(false);
		IptvApplication.getInjector().getInstance(UserAdapter.class).save(user);
		// A stored layout preference, so the test can show that reset removes it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("layout", "list").commit();
		Activity settings = host.start(SettingsActivity.class);
		// Row 5 is reset, confirmed through its dialog's positive button.
		row(settings, R.id.mainLayout, 5).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(0, IptvApplication.getInjector().getInstance(StbAdapter.class).get().size());
		assertTrue(user.getFirstUse());
		assertEquals(Stb.Type.Null, selector.getSelectedStb().getType());
		assertFalse(settings.getSharedPreferences("Preferences", 0).contains("layout"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Because firstUse is true again, the splash that comes up after the restart leads to
		// StartActivity.
		Activity splash = host.run(200);
		assertEquals(SplashActivity.class, splash.getClass());
		assertEquals(StartActivity.class, host.run(2500).getClass());
		// the restart ends the process and with it the registration, which here goes on
		((Stb) registered).setRegisterState(Stb.RegistrationState.OFF);
	}

	@Test
	public void aboutShowsTheVersion() {
		Activity settings = host.start(SettingsActivity.class);
		// Row 6 is About; only the start of its second line is fixed.
		assertTrue(text(row(settings, R.id.mainLayout, 6), R.id.secondLine).startsWith("Version 1.0 (1)"));
	}

	@Test
	public void inventoryListsBoxesAndSelectsOrOpensThem() throws Exception {
		boxAInRangeAndBOutOfReach();
		Activity inventory = host.start(StbInventoryActivity.class);
		assertEquals("IPTV-Box", text(row(inventory, R.id.mainViewId, 0), R.id.firstLine));
		assertEquals("Other-Box", text(row(inventory, R.id.mainViewId, 1), R.id.firstLine));
		// After menu item 1 the list holds exactly two children. Before, row 1 sat at child 2,
		// which meant at least three.
		Host.menu(inventory, 1);
		assertEquals(2, ((ViewGroup) inventory.findViewById(R.id.mainViewId)).getChildCount());
		// the selected box's reply stops discovery; once it is off, only the scan makes the box answer
		StbDiscoverer discoverer = ReflectionHelpers.getField(stbManager, "stbDiscoverer");
		assertTrue(Host.waitFor(() -> discoverer.getDiscovererMode() == StbDiscoverer.DiscovererState.OFF, 10000));
		// Menu item 0 must make the app ask again, which shows as a newer lastSeen for box A than
		// the one read here.
		long seen = stbManager.getStb(MAC_A).getData().getLastSeen();
		Host.menu(inventory, 0);
		assertTrue(Host.waitFor(() -> stbManager.getStb(MAC_A).getData().getLastSeen() > seen, 5000));
		host.run(100);
		// Touches near the right edge toggle the selection: the first clears it to a Null box, and
		// the second selects box A again.
		touch(row(inventory, R.id.mainViewId, 0), 0.95f);
		assertEquals(Stb.Type.Null, selector.getSelectedStb().getType());
		touch(row(inventory, R.id.mainViewId, 0), 0.95f);
		assertEquals(MAC_A, selector.getSelectedStb().getData().getAddress());
		host.run(100);
		// A touch near the left edge instead opens StbDetailsActivity for that box, with its mac
		// as an extra.
		touch(row(inventory, R.id.mainViewId, 0), 0.1f);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StbDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(MAC_A, details.getStringExtra("mac"));
	}

	@Test
	public void detailsShowTheBoxAndSaveItsNameAndSelection() throws Exception {
		boxAInRangeAndBOutOfReach();
		Activity details = host.start(StbDetailsActivity.class, "mac", MAC_B);
		String all = host.screen();
		// Model, code and mac are box B's. 6_1_0, 1.7 and 2.4 are the gui, plugin and image values
		// every Box starts with, which the box sends in its discovery answer.
		for (String part : new String[] { "Other-Box", "2002", MAC_B, "6_1_0", "1.7", "2.4", "Last seen" }) {
			assertTrue(all, all.contains(part));
		}
		((ViewGroup) details.findViewById(R.id.mainViewId)).getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Bedroom");
		dialog.findViewById(R.id.positiveButton).performClick();
		((ViewGroup) details.findViewById(R.id.mainViewId)).getChildAt(3).performClick();
		// Before leaving, child 1 renamed the box and child 3 selected it; the stored box is
		// checked after back.
		details.onBackPressed();
		assertEquals(MAC_B, selector.getSelectedStb().getData().getAddress());
		IStb stored = IptvApplication.getInjector().getInstance(StbAdapter.class).get().stream().filter(s -> s.getData().getAddress().equals(MAC_B)).findFirst().get();
		assertEquals("Bedroom", stored.getData().getDescription());
		assertTrue(stored.getData().getSelected());
	}

	@Test
	public void otherAvatarIsSavedAndServed() throws Exception {
		twoBoxes(false);
		Host.selectBox(MAC_A);
		// Registration makes the box fetch the app's icon into avatar.
		assertTrue(Host.waitFor(() -> boxA.avatar != null, 5000));
		byte[] before = boxA.avatar;
		Activity avatars = host.start(AvatarSelectorActivity.class);
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) avatars.findViewById(R.id.mainViewId)).getChildAt(0);
		// The third avatar of the first row, saved as index 2 below.
		firstRow.getChildAt(2).performClick();
		host.start(SettingsActivity.class);
		// A reference comparison: each fetch stores a new array, so a different reference means
		// the box fetched the avatar again.
		assertTrue(Host.waitFor(() -> boxA.avatar != before, 5000));
		assertNotEquals(Arrays.toString(before), Arrays.toString(boxA.avatar));
		// The image the app's server hands out must be the same bytes the box fetched.
		try (InputStream in = new URL("http://127.0.0.1:" + Host.serverPort() + "/image/app2.png").openStream()) {
			assertEquals(Arrays.toString(boxA.avatar), Arrays.toString(in.readAllBytes()));
		}
		assertEquals(2, Guice.createInjector().getInstance(UserAdapter.class).get(null).getSelectedAvatarIndex());
	}

	@Test
	public void diagnosticsShowsStateAndLogAndMailsThem() throws Exception {
		// Set before any screen starts; with it, settings menu item 2 opens DiagnosticsActivity.
		IptvApplication.instance().getProperties().setProperty("diagnostics", "true");
		twoBoxes(false);
		Host.selectBox(MAC_A);
		Activity settings = host.start(SettingsActivity.class);
		Host.menu(settings, 2);
		assertEquals(DiagnosticsActivity.class.getName(), nextScreen());
		Activity diagnostics = host.start(DiagnosticsActivity.class);
		String shown = text(diagnostics.getWindow().getDecorView(), R.id.logText);
		// Visible: 1 matches the single box served. The last part is a log entry tagged with
		// DiagnosticsActivity's class name.
		for (String part : new String[] { "Version: 1.0 (1)", "Online: true", "Stb. code: 1001", "Stb. GUI: 6_1_0", "Visible: 1",
				"com.pelrero.iptv.zappa.common.view.DiagnosticsActivity: Test programatically read log" }) {
			assertTrue(shown, shown.contains(part));
		}
		// Menu item 0 wraps an ACTION_SEND in a chooser, and its text carries the same state lines
		// as the screen.
		Host.menu(diagnostics, 0);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("diagnostics@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Stb. code: 1001"));
		// The log must also be readable by writing the line log to this local port.
		try (Socket debug = new Socket("127.0.0.1", 61890)) {
			debug.getOutputStream().write("log\n".getBytes());
			assertTrue(new String(debug.getInputStream().readAllBytes()).contains("com.pelrero.iptv.zappa.common.view.DiagnosticsActivity"));
		}
	}
}
