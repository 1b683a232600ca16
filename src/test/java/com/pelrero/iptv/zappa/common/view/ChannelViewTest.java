package com.pelrero.iptv.zappa.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.Host;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.R;
import com.pelrero.iptv.zappa.common.StbSelector;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

	private Activity channelViewWithBox() throws Exception {
		box = new BoxStandIn.Box(MAC, "1001", "IPTV-Box", BoxStandIn.channels("1:One,2:Two,3:Three,4:Four,5:Five"));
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
		ViewGroup row = (ViewGroup) list(view).getChildAt(n / ((ViewGroup) list(view).getChildAt(0)).getChildCount());
		return row.getChildAt(n % row.getChildCount());
	}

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
			if (row.findViewById(R.id.secondLine) != null && (text(row, R.id.firstLine) + text(row, R.id.secondLine) + text(row, R.id.thirdLine)).contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void boxChannelsShowAndATapChangesChannel() throws Exception {
		Activity view = channelViewWithBox();
		assertEquals(2, list(view).getAdapter().getCount());
		cell(view, 2).performClick();
		assertTrue(Host.waitFor(() -> box.channel == 3, 5000));
		View info = view.findViewById(R.id.infoLayout);
		assertTrue(Host.waitFor(() -> info.getVisibility() == View.VISIBLE && text(info, R.id.firstLine).equals("Three"), 5000));
		assertTrue(text(info, R.id.secondLine), text(info, R.id.secondLine).contains("Three program"));
	}

	@Test
	public void listLayoutShowsTheGuideAndIsRemembered() throws Exception {
		Activity view = channelViewWithBox();
		chooseList(view);
		assertEquals(6, list(view).getAdapter().getCount());
		assertTrue(Host.waitFor(() -> listShows(view, "One program"), 15000));
		Activity again = host.start(ChannelViewActivity.class);
		assertEquals(6, list(again).getAdapter().getCount());
	}

	@Test
	public void guideComesFromTheRestServer() throws Exception {
		IptvApplication.instance().getProperties().setProperty("epg_provider", "rest");
		IptvApplication.instance().getProperties().setProperty("epg_rest_url", "http://127.0.0.1:18090/epg");
		try (GuideStandIn guide = new GuideStandIn(18090, BoxStandIn.channels("1:One,2:Two,3:Three,4:Four,5:Five"))) {
			Activity view = channelViewWithBox();
			chooseList(view);
			assertTrue(Host.waitFor(() -> listShows(view, "One show"), 15000));
		}
	}

	@Test
	public void demoChannelsShowAndATapShowsNowPlaying() {
		IptvApplication.getInjector().getInstance(StbSelector.class).demoMode(true);
		Activity view = host.start(ChannelViewActivity.class);
		host.run(300);
		assertEquals(2, list(view).getAdapter().getCount());
		cell(view, 1).performClick();
		host.run(100);
		View info = view.findViewById(R.id.infoLayout);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("Demo Two", text(info, R.id.firstLine));
		assertTrue(text(info, R.id.secondLine).contains(view.getString(R.string.no_program_info)));
	}

	@Test
	public void withoutNetworkOrBoxTheTextSaysWhy() {
		Activity view = host.start(ChannelViewActivity.class);
		assertEquals(View.VISIBLE, view.findViewById(R.id.textView).getVisibility());
		assertTrue(text(view.getWindow().getDecorView(), R.id.textView).startsWith(view.getString(R.string.channels_no_network_no_selected_stb)));
		Host.online();
		view = new Host().start(ChannelViewActivity.class);
		host.run(300);
		assertEquals(view.getString(R.string.common_no_stb_found), text(view.getWindow().getDecorView(), R.id.textView));
		assertEquals(view.getString(R.string.channels_network_no_stb), text(view.getWindow().getDecorView(), R.id.textView2));
	}
}
