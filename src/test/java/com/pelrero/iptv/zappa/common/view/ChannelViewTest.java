/*
 * Runs ChannelViewActivity under Robolectric against a BoxStandIn that serves channels and guide
 * text. It checks the grid and list layouts, channel changes, now-playing marks, and guide
 * fetching from the box or from a GuideStandIn REST server. It also checks demo mode, the texts
 * shown without network or box, and the channel icons. Host starts activities, switches the
 * network and advances time, and Host.waitFor polls a condition up to a time limit. Most tests
 * begin with channelViewWithBox, and tearDown goes offline and closes the boxes after each test.
 */
package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.ChannelIconServiceProxy;
import com.pelrero.iptv.zappa.common.Host;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbSelector;
import com.pelrero.iptv.zappa.common.model.IStb;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BoxStandIn;
import stubs.GuideStandIn;

/**
 * The channel view with the box stand-in, with the guide server stand-in, in demo mode and with
 * no box.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewTest {
	private static final String MAC = "00:11:22:33:44:55";
	/** Ids as a real box's. */
	private static final String CHANNELS = "11:One,12:Two,13:Three,14:Four,15:Five";
	/**
	 * Only channelViewWithBox sets these, so tests without a box leave them null.
	 */
	private BoxStandIn boxes;
	private BoxStandIn.Box box;
	private final Host host = new Host();

	@After
	public void tearDown() {
		Host.offline();
		if (boxes != null) {
			boxes.close();
		}
	}

	/**
	 * Starts one box with the given id:name channel list, goes online, selects that box and opens
	 * the view. It returns once the list is visible with at least one row, or fails after 10 s.
	 */
	private Activity channelViewWithBox(String channels) throws Exception {
		box = new BoxStandIn.Box(MAC, "1001", "IPTV-Box", BoxStandIn.channels(channels));
		boxes = new BoxStandIn(Arrays.asList(box));
		Host.online();
		Host.selectBox(MAC);
		Activity view = host.start(ChannelViewActivity.class);
		assertTrue(Host.waitFor(() -> list(view).getVisibility() == View.VISIBLE && list(view).getChildCount() > 0, 10000));
		return view;
	}

	private static ListView list(Activity view) {
		return view.findViewById(R.id.listView);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The grid cell of the n-th channel: rows hold the cells. */
	private static View cell(Activity view, int n) {
		// The number of cells per row comes from the first row. With three per row, n = 5 gives
		// row 1, column 2.
		ViewGroup row = (ViewGroup) list(view).getChildAt(n / ((ViewGroup) list(view).getChildAt(0)).getChildCount());
		return row.getChildAt(n % row.getChildCount());
	}

	/**
	 * A down touch near the title's top right corner opens a dialog, and its view with id 1 is
	 * then clicked; the tests use this to switch to the list layout.
	 */
	private void chooseList(Activity view) {
		View title = view.findViewById(R.id.titleHomeId);
		title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, title.getWidth() - 2, 2, 0));
		host.run(100);
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		host.run(100);
	}

	private boolean listShows(Activity view, String text) {
		ListView list = list(view);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without a secondLine view are skipped, since text() would fail on them. The
			// three lines are joined before the search.
			if (row.findViewById(R.id.secondLine) != null && (text(row, R.id.firstLine) + text(row, R.id.secondLine) + text(row, R.id.thirdLine)).contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void boxChannelsShowAndATapChangesChannel() throws Exception {
		Activity view = channelViewWithBox(CHANNELS);
		// Five channels fill two grid rows.
		assertEquals(2, list(view).getAdapter().getCount());
		// Cell 2 is the third channel, id 13.
		cell(view, 2).performClick();
		assertTrue(Host.waitFor(() -> box.channel == 13, 5000));
		View info = view.findViewById(R.id.infoLayout);
		assertTrue(Host.waitFor(() -> info.getVisibility() == View.VISIBLE && text(info, R.id.firstLine).equals("Three"), 5000));
		// The second line carries the guide text the box gives for that channel.
		assertTrue(text(info, R.id.secondLine), text(info, R.id.secondLine).contains("Three program"));
	}

	/**
	 * True when the view's background is a plain colour equal to the marking colour resource.
	 */
	private static boolean marked(View view) {
		return view.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) view.getBackground()).getColor() == view.getResources().getColor(R.color.telia_warm_orange);
	}

	@Test
	public void nowPlayingMarksItsCellOnTheLastRowAndAChannelOutsideTheListUnmarksTheRow() throws Exception {
		Activity view = channelViewWithBox(CHANNELS + ",16:Six");
		IStb stb = IptvApplication.getInjector().getInstance(StbSelector.class).getSelectedStb();
		stb.changeChannel(16);
		// Channel 16 is the sixth channel, cell 5, on the last grid row.
		assertTrue(Host.waitFor(() -> marked(cell(view, 5)), 5000));
		chooseList(view);
		stb.changeChannel(12);
		// In the list layout, row 1 holds channel 12.
		assertTrue(Host.waitFor(() -> marked(list(view).getChildAt(1).findViewById(R.id.image_wrapper)), 5000));
		stb.changeChannel(99);
		// Channel 99 is on no row, so the box takes it and row 1 loses its mark.
		assertTrue(Host.waitFor(() -> box.channel == 99 && !marked(list(view).getChildAt(1).findViewById(R.id.image_wrapper)), 5000));
	}

	@Test
	public void gridRowsShowAllTheirCellsAfterScrollingToThePartialLastRow() throws Exception {
		StringBuilder channels = new StringBuilder("11:C11");
		// This gives 42 channels, ids 11 to 52, so the grid needs scrolling and ends in a partial
		// row.
		for (int id = 12; id <= 52; id++) {
			channels.append(',').append(id).append(":C").append(id);
		}
		Activity view = channelViewWithBox(channels.toString());
		ListView list = list(view);
		int last = list.getAdapter().getCount() - 1;
		// Scrolls as a finger does, so the rows that leave the screen are reused for those that come.
		while (list.getLastVisiblePosition() < last) {
			list.scrollListBy(list.getHeight() / 2);
			host.run(20);
		}
		// While scrolling back up, every cell of each visible row except the last row must stay
		// visible once rows are reused.
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight() / 2);
			host.run(20);
			for (int i = 0; i < list.getChildCount() && list.getFirstVisiblePosition() + i < last; i++) {
				ViewGroup row = (ViewGroup) list.getChildAt(i);
				for (int col = 0; col < row.getChildCount(); col++) {
					assertEquals("row " + (list.getFirstVisiblePosition() + i) + " cell " + col, View.VISIBLE, row.getChildAt(col).getVisibility());
				}
			}
		}
	}

	@Test
	public void oneChannelBoxGetsItsGuideOnceAndTheFooterHides() throws Exception {
		Activity view = channelViewWithBox("3:Solo");
		chooseList(view);
		assertTrue(Host.waitFor(() -> listShows(view, "Solo program") && view.findViewById(R.id.channelListFooter).getVisibility() == View.GONE, 15000));
		// One more second passes, to show that no further guide request follows.
		host.run(1000);
		assertEquals(1, box.guideRequests);
	}

	@Test
	public void listLayoutShowsTheGuideAndIsRemembered() throws Exception {
		Activity view = channelViewWithBox(CHANNELS);
		chooseList(view);
		// The list layout has six items for five channels.
		assertEquals(6, list(view).getAdapter().getCount());
		assertTrue(Host.waitFor(() -> listShows(view, "One program"), 15000));
		// A fresh activity opens in the list layout again.
		Activity again = host.start(ChannelViewActivity.class);
		assertEquals(6, list(again).getAdapter().getCount());
	}

	@Test
	public void guideComesFromTheRestServer() throws Exception {
		// Switches the guide source to the REST server on the port GuideStandIn listens on.
		IptvApplication.instance().getProperties().setProperty("epg_provider", "rest");
		IptvApplication.instance().getProperties().setProperty("epg_rest_url", "http://127.0.0.1:18090/epg");
		try (GuideStandIn guide = new GuideStandIn(18090, BoxStandIn.channels(CHANNELS))) {
			Activity view = channelViewWithBox(CHANNELS);
			chooseList(view);
			// The server's text is One show, unlike the box's One program, so this shows where the
			// guide came from.
			assertTrue(Host.waitFor(() -> listShows(view, "One show"), 15000));
		}
	}

	@Test
	public void demoChannelsShowAndATapShowsNowPlaying() {
		IptvApplication.getInjector().getInstance(StbSelector.class).demoMode(true);
		Activity view = host.start(ChannelViewActivity.class);
		host.run(300);
		// Demo mode gives two grid rows without any box.
		assertEquals(2, list(view).getAdapter().getCount());
		cell(view, 1).performClick();
		host.run(100);
		View info = view.findViewById(R.id.infoLayout);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("Demo Two", text(info, R.id.firstLine));
		assertTrue(text(info, R.id.secondLine).contains(view.getString(R.string.no_program_info)));
		// The demo's fixed program runs for an hour.
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		assertTrue(text(info, R.id.secondLine), text(info, R.id.secondLine).contains(time.format(new Date(1325446200000L)) + "-" + time.format(new Date(1325449800000L))));
	}

	@Test
	public void withoutNetworkOrBoxTheTextSaysWhy() {
		// Starts offline with no box selected.
		Activity view = host.start(ChannelViewActivity.class);
		assertEquals(View.VISIBLE, view.findViewById(R.id.textView).getVisibility());
		assertTrue(text(view.getWindow().getDecorView(), R.id.textView).startsWith(view.getString(R.string.channels_no_network_no_selected_stb)));
		Host.online();
		// This is a fresh activity after going online; with no box found, both texts change.
		view = new Host().start(ChannelViewActivity.class);
		host.run(300);
		assertEquals(view.getString(R.string.common_no_stb_found), text(view.getWindow().getDecorView(), R.id.textView));
		assertEquals(view.getString(R.string.channels_network_no_stb), text(view.getWindow().getDecorView(), R.id.textView2));
	}

	@Test
	public void everyChannelThatRNamesHasItsOwnIconAndAnyOtherTheMissingOne() throws Exception {
		ChannelIconServiceProxy icons = IptvApplication.getInjector().getInstance(ChannelIconServiceProxy.class);
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Bitmap missing = BitmapFactory.decodeResource(resources, R.drawable.missingchicon);
		int named = 0;
		for (Field field : R.drawable.class.getFields()) {
			// Only drawables named channelicon_ plus digits count, and the digits are the channel
			// id asked for.
			if (field.getName().matches("channelicon_\\d+")) {
				Bitmap icon = icons.getIconResource(Long.parseLong(field.getName().substring("channelicon_".length())));
				// Reads the static resource id, compares the decoded bitmaps, and also rules out
				// the missing icon.
				assertTrue(field.getName(), icon.sameAs(BitmapFactory.decodeResource(resources, field.getInt(null))) && !icon.sameAs(missing));
				named++;
			}
		}
		// 344 such drawables are expected. Channel 19 has none, so it gets the missing icon.
		assertEquals(344, named);
		assertTrue(icons.getIconResource(19).sameAs(missing));
	}
}
