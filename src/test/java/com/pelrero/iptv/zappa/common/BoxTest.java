/*
 * Runs the app against a box served by BoxStandIn on this machine and checks discovery,
 * registration and each command end to end. setUp builds one box with three channels, collects the
 * app's online, now-playing, update and debug events, and brings the device online; tearDown takes
 * it offline before closing the boxes. Most tests first call register, which selects the box and
 * waits for its online event, then act through the IStb and poll the box's fields or the collected
 * events with Host.waitFor.
 */
package com.pelrero.iptv.zappa.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.pelrero.iptv.zappa.common.event.EventBroker;
import com.pelrero.iptv.zappa.common.event.EventId;
import com.pelrero.iptv.zappa.common.event.IEvent;
import com.pelrero.iptv.zappa.common.event.NowPlayingEvent;
import com.pelrero.iptv.zappa.common.event.StbOnlineEvent;
import com.pelrero.iptv.zappa.common.event.StbUpdatedEvent;
import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.NowPlaying;
import com.pelrero.iptv.zappa.common.model.User;
import com.pelrero.iptv.zappa.common.programguide.ProgramGuideManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BoxStandIn;

/**
 * The app and the box stand-in on this machine: discovery, registration and the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {
	private static final String MAC = "00:11:22:33:44:55";
	private BoxStandIn boxes;
	private BoxStandIn.Box box;
	private IStbManager stbManager;
	/**
	 * Broker listeners add to this list and has() scans it; both lock it, so an event added during
	 * a scan does not disturb the loop.
	 */
	private final List<IEvent<?>> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		box = new BoxStandIn.Box(MAC, "1001", "IPTV-Box", BoxStandIn.channels("1:One,2:Two,3:Three"));
		boxes = new BoxStandIn(Arrays.asList(box));
		stbManager = IptvApplication.getInjector().getInstance(IStbManager.class);
		EventBroker broker = IptvApplication.getInjector().getInstance(EventBroker.class);
		for (EventId id : new EventId[] { EventId.StbOnlineEvent, EventId.NowPlayingEvent, EventId.StbUpdatedEvent, EventId.Debug }) {
			broker.addListener(event -> {
				synchronized (events) {
					events.add(event);
				}
			}, id);
		}
		Host.online();
	}

	@After
	public void tearDown() {
		// Offline first waits until registration with the selected box has ended, and only then
		// are the boxes closed.
		Host.offline();
		boxes.close();
	}

	private IStb register() {
		IStb stb = Host.selectBox(MAC);
		// selectBox has already waited for isOnline; this also requires a collected StbOnlineEvent
		// whose value is true.
		assertTrue(Host.waitFor(() -> has(StbOnlineEvent.class, e -> ((StbOnlineEvent) e).get()), 5000));
		return stb;
	}

	private interface Check {
		boolean holds(IEvent<?> event);
	}

	private boolean has(Class<?> type, Check check) {
		synchronized (events) {
			for (IEvent<?> event : events) {
				if (type.isInstance(event) && check.holds(event)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void discoveryFindsAndStoresTheBox() {
		stbManager.doDiscover(Discover.Enforce);
		assertTrue(Host.waitFor(() -> stbManager.isVisible(MAC), 15000));
		IStb stb = stbManager.getStb(MAC);
		assertEquals("1001", stb.getData().getCode());
		assertEquals("IPTV-Box", stb.getData().getType());
		// A manager from a new injector has seen no replies in this run, yet it still lists the
		// box as not visible and knows its code, so the data outlived the first manager.
		IStbManager restarted = Guice.createInjector().getInstance(IStbManager.class);
		assertEquals(0, restarted.getNoOfVisibleStbs());
		assertArrayEquals(new String[] { MAC }, restarted.getNotVisibleStbs());
		assertEquals("1001", restarted.getStb(MAC).getData().getCode());
	}

	@Test
	public void selectedBoxRegistersAndGoesOnline() {
		IStb stb = register();
		assertTrue(stb.isOnline());
		assertEquals(IptvApplication.getInjector().getInstance(User.class).getName(), box.name);
	}

	@Test
	public void guideManagerMadeWhileTheBoxIsOfflineGetsItsChannelListWhenItComesBack() {
		IStb stb = register();
		Host.wifi(false);
		assertTrue(Host.waitFor(() -> !stb.isOnline(), 5000));
		// The guide manager is made while the box is offline; once the device is back online, its
		// channel list must come to hold channel 3 of the box's three.
		ProgramGuideManager guide = IptvApplication.getInjector().getInstance(ProgramGuideManager.class);
		Host.online();
		assertTrue(Host.waitFor(() -> guide.getChannelList().contains(3), 5000));
	}

	@Test
	public void keyReachesTheBox() {
		register().sendKey(7);
		assertTrue(Host.waitFor(() -> box.lastKey == 7, 5000));
	}

	@Test
	public void channelChangeReachesTheBoxAndNowPlayingComesBack() {
		register().changeChannel(3);
		assertTrue(Host.waitFor(() -> box.channel == 3, 5000));
		assertTrue(Host.waitFor(() -> has(NowPlayingEvent.class, e -> {
			NowPlaying playing = ((NowPlayingEvent) e).get();
			return playing.getChannel() == 3 && playing.getTitle().startsWith("Three program");
		}), 5000));
	}

	@Test
	public void standbyReachesTheBoxAndThePowerStateComesBack() {
		IStb stb = register();
		stb.standbyRequest(true);
		assertTrue(Host.waitFor(() -> box.standby, 5000));
		// The box's standby must come back as a PowerState update and show in getStandby.
		assertTrue(Host.waitFor(() -> has(StbUpdatedEvent.class, e -> ((StbUpdatedEvent) e).get() == StbUpdatedEvent.What.PowerState), 5000));
		assertTrue(stb.getStandby());
	}

	@Test
	public void messageReachesTheBox() {
		register().sendMessage("Dinner is ready");
		assertTrue(Host.waitFor(() -> "Dinner is ready".equals(box.message), 5000));
	}

	/**
	 * Fetches, as the box does, the body of the key message that is waiting, or null.
	 */
	private String fetchKey(String callback) {
		try {
			// Tries seq 0 to 14 and returns the first body served with status 200; null when none
			// is or a request fails.
			for (int seq = 0; seq < 15; seq++) {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.serverPort() + "/remote?cmd=130&mac="
						+ MAC + "&seq=" + seq + "&callback=" + callback).openConnection();
				if (connection.getResponseCode() == 200) {
					try (InputStream in = connection.getInputStream()) {
						return new String(in.readAllBytes());
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Test
	public void keyBodyComesWrappedOnlyInACallbackName() {
		IStb stb = register();
		// With the boxes closed, the test fetches each waiting key message itself, as the box
		// would.
		boxes.close();
		stb.sendKey(7);
		// A one-element array lets the lambda store the fetched body, since a lambda can capture
		// only effectively final locals.
		String[] body = new String[1];
		assertTrue(Host.waitFor(() -> (body[0] = fetchKey("cb")) != null, 5000));
		assertEquals("cb({\"key\":\"7\"})", body[0]);
		stb.sendKey(8);
		// With callback got+key the body comes bare; the wait also needs an 8 so that the body
		// checked is the second key's, not the first's.
		assertTrue(Host.waitFor(() -> (body[0] = fetchKey("got+key")) != null && body[0].contains("8"), 5000));
		assertEquals("{\"key\":\"8\"}", body[0]);
	}

	@Test
	public void debugServerSendsTheLogToThisDeviceOnly() throws Exception {
		Socket[] socket = new Socket[1];
		// Retries until a loopback connection succeeds, then sends log and expects the reply to
		// contain Got Request.
		assertTrue(Host.waitFor(() -> {
			try {
				socket[0] = new Socket(InetAddress.getLoopbackAddress(), 61890);
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 5000));
		try (Socket client = socket[0]) {
			client.getOutputStream().write("log\n".getBytes());
			assertTrue(new String(client.getInputStream().readAllBytes()).contains("Got Request"));
		}
		InetAddress network = null;
		// Takes the last non-loopback, non-link-local address of this machine; a connect to it on
		// the same port must be refused.
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(face.getInetAddresses())) {
				if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
					network = address;
				}
			}
		}
		assertNotNull("this machine has a network address", network);
		InetAddress other = network;
		assertThrows(ConnectException.class, () -> new Socket(other, 61890).close());
	}

	@Test
	public void boxFetchesTheAvatarAsPng() {
		register();
		// More than 8 bytes, the length of a PNG signature, and the first four bytes must match
		// that signature's start.
		assertTrue(Host.waitFor(() -> box.avatar != null && box.avatar.length > 8, 5000));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(box.avatar, 4));
	}

	@Test
	public void helloAnswersAndPublishesTheDebugEvent() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + Host.serverPort() + "/hello").openStream()) {
			assertEquals("Hello world!!", new String(in.readAllBytes()));
		}
		assertTrue(Host.waitFor(() -> has(com.pelrero.iptv.zappa.common.event.DebugEvent.class, e -> true), 5000));
	}
}
