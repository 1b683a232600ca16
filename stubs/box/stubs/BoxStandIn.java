/*
 * Stand-in for the TV set-top boxes that the app finds and controls. A box is a device and is not
 * rebuilt: this small program speaks the boxes' side of the app's protocol, with state of its own.
 * It takes the app's UDP messages on port 5555 (checking their CRC32), answers over HTTP on the
 * app's /remote (at the port the datagram came from), and keeps per box its code, mac, model,
 * software versions, channel list, current channel, standby, last key and last message.
 *
 *   java stubs/box/stubs/BoxStandIn.java [--channels 1:One,2:Two] [mac=code[:model]] ...
 *
 * With no box given it is one box, 00:11:22:33:44:55=1001.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class BoxStandIn implements Runnable, AutoCloseable {
	public static final int PORT = 5555;
	private static final String ALL = "FF:FF:FF:FF:FF:FF";
	private static final long PROGRAM = 30 * 60;

	/** One box and its state. */
	public static class Box {
		public final String mac, code, model;
		public String gui = "6_1_0", image = "2.4", plugin = "1.7";
		public final Map<Integer, String> channels;
		public volatile int channel = -1, lastKey = -1, guideRequests;
		public volatile boolean standby;
		public volatile String message, name;
		public volatile byte[] avatar;
		/** The apps registered with this box: where to tell them what changed. */
		final Set<String> apps = new CopyOnWriteArraySet<>();

		public Box(String mac, String code, String model, Map<Integer, String> channels) {
			this.mac = mac;
			this.code = code;
			this.model = model;
			this.channels = channels;
			this.channel = channels.isEmpty() ? -1 : channels.keySet().iterator().next();
		}
	}

	public final List<Box> boxes = new ArrayList<>();
	private final DatagramSocket socket;
	private final Thread thread;

	public BoxStandIn(List<Box> boxes) throws SocketException {
		System.setProperty("http.keepAlive", "false");
		this.boxes.addAll(boxes);
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(PORT));
		thread = new Thread(this, "box-stand-in");
		thread.start();
	}

	public static Map<Integer, String> channels(String list) {
		Map<Integer, String> result = new LinkedHashMap<>();
		for (String channel : list.split(",")) {
			String[] idName = channel.split(":", 2);
			result.put(Integer.parseInt(idName[0].trim()), idName.length > 1 ? idName[1] : "Channel " + idName[0].trim());
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		String channelList = "1:One,2:Two,3:Three,4:Four,5:Five,6:Six,7:Seven,8:Eight";
		List<String> specs = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--channels")) {
				channelList = args[++i];
			} else {
				specs.add(args[i]);
			}
		}
		if (specs.isEmpty()) {
			specs.add("00:11:22:33:44:55=1001");
		}
		List<Box> boxes = new ArrayList<>();
		for (String spec : specs) {
			String[] macRest = spec.split("=", 2);
			String[] codeModel = macRest[1].split(":", 2);
			boxes.add(new Box(macRest[0].toUpperCase(), codeModel[0], codeModel.length > 1 ? codeModel[1] : "IPTV-Box", channels(channelList)));
		}
		new BoxStandIn(boxes);
		System.out.println("Box stand-in listening on UDP port " + PORT + " as " + specs);
	}

	@Override
	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String text = message(packet.getData(), packet.getLength());
				if (text == null) {
					continue;
				}
				// &<mac>&<cmd>&<seq>
				String[] parts = text.split("&");
				String app = packet.getAddress().getHostAddress() + ":" + packet.getPort();
				for (Box box : boxes) {
					if (parts[1].equalsIgnoreCase(ALL) || parts[1].equalsIgnoreCase(box.mac)) {
						act(box, Integer.parseInt(parts[2]), parts[3], app);
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					System.out.println("box stand-in: " + e);
				}
			}
		}
	}

	/** The text of an event channel message, or null when the datagram is none or its CRC is wrong. */
	static String message(byte[] data, int length) {
		if (length < 9 || data[0] != 0 || data[1] != 0 || data[2] != 0 || data[3] != 1) {
			return null;
		}
		long crc = ((data[4] & 0xffL) << 24) | ((data[5] & 0xffL) << 16) | ((data[6] & 0xffL) << 8) | (data[7] & 0xffL);
		CRC32 check = new CRC32();
		check.update(data, 8, length - 8);
		return check.getValue() == crc ? new String(data, 8, length - 8, StandardCharsets.UTF_8) : null;
	}

	private void act(Box box, int cmd, String seq, String app) throws Exception {
		String me = "cmd=" + cmd + "&mac=" + box.mac + "&seq=" + seq;
		switch (cmd) {
		case 128:
			log(box, "discover");
			call(app, me + "&id=" + box.code + "&box=" + enc(box.model) + "&gui=" + box.gui + "&image=" + box.image + "&plugin=" + box.plugin, null);
			break;
		case 129: {
			String body = call(app, me, null);
			if (body.contains("remove: true")) {
				box.apps.remove(app);
				log(box, "deregister");
			} else {
				box.name = field(body, "name");
				box.apps.add(app);
				log(box, "register " + box.name);
				call(app, "cmd=129&mac=" + box.mac + "&timeout=60&time=" + System.currentTimeMillis(), null);
				box.avatar = fetch("http://" + app + "/" + field(body, "icon"));
			}
			break;
		}
		case 130:
			box.lastKey = Integer.parseInt(field(call(app, me, null), "key"));
			log(box, "key " + box.lastKey);
			break;
		case 131:
			box.channel = Integer.parseInt(field(call(app, me, null), "channel"));
			log(box, "channel " + box.channel);
			tellApps(box, 133, nowPlaying(box));
			break;
		case 132: {
			StringBuilder ids = new StringBuilder(), names = new StringBuilder();
			for (Map.Entry<Integer, String> channel : box.channels.entrySet()) {
				ids.append(ids.length() > 0 ? "," : "").append(channel.getKey());
				names.append(names.length() > 0 ? "," : "").append(channel.getValue());
			}
			log(box, "channel list");
			call(app, me + "&id=" + ids + "&name=" + enc(names.toString()) + "&length=" + box.channels.size(), null);
			break;
		}
		case 133:
			log(box, "now playing");
			call(app, me + "&" + nowPlaying(box), null);
			break;
		case 134:
			log(box, "state");
			call(app, me + "&" + state(box), null);
			break;
		case 135:
			box.standby = field(call(app, me, null), "standby").equals("on");
			log(box, "standby " + box.standby);
			tellApps(box, 134, state(box));
			break;
		case 136: {
			box.guideRequests++;
			String[] asked = field(call(app, me, null), "channels").split(",");
			log(box, "program guide " + String.join(",", asked));
			for (int no = 0; no < asked.length; no++) {
				int id = Integer.parseInt(asked[no].trim());
				call(app, "cmd=136&mac=" + box.mac + "&no=" + no, guide(id, box.channels.getOrDefault(id, "Channel " + id)));
			}
			break;
		}
		case 137:
			box.message = field(call(app, me, null), "message");
			log(box, "message " + box.message);
			break;
		default:
			log(box, "ignored command " + cmd);
		}
	}

	private static void log(Box box, String what) {
		System.out.println("box " + box.code + ": " + what);
	}

	/** Programs of half an hour each, from the half hour before now to three hours on. */
	static String guide(int channel, String name) {
		long start = System.currentTimeMillis() / 1000 / PROGRAM * PROGRAM - PROGRAM;
		StringBuilder programs = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			long from = start + i * PROGRAM;
			programs.append(i > 0 ? "," : "").append("{\"id\":").append(channel * 100 + i).append(",\"title\":\"")
					.append(title(name, from)).append("\",\"startTime\":").append(from).append(",\"endTime\":").append(from + PROGRAM).append('}');
		}
		return "{\"id\":" + channel + ",\"programs\":{\"programs\":[" + programs + "]}}";
	}

	static String title(String channelName, long start) {
		return channelName + " program " + (start / PROGRAM % 48);
	}

	private static String nowPlaying(Box box) throws Exception {
		long start = System.currentTimeMillis() / 1000 / PROGRAM * PROGRAM;
		String name = box.channels.getOrDefault(box.channel, "Channel " + box.channel);
		return "channel=" + box.channel + "&title=" + enc(title(name, start)) + "&start=" + start
				+ "&stop=" + (start + PROGRAM) + "&type=multicast";
	}

	private static String state(Box box) {
		return "standby=" + box.standby + "&recording=off,,0";
	}

	/** Tells the apps registered with the box what changed. */
	private static void tellApps(Box box, int cmd, String fields) {
		for (String app : box.apps) {
			try {
				call(app, "cmd=" + cmd + "&mac=" + box.mac + "&" + fields, null);
			} catch (Exception e) {
				box.apps.remove(app);
			}
		}
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "ISO-8859-1");
	}

	/** A value of the app's loose JSON bodies: key: "v", "key":"v" or key: v. */
	static String field(String body, String key) {
		Matcher m = Pattern.compile("\"?" + key + "\"?\\s*:\\s*(\"([^\"]*)\"|([^,}\\s]+))").matcher(body);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : "";
	}

	private static String call(String app, String query, String post) throws Exception {
		return new String(request("http://" + app + "/remote?" + query, post), StandardCharsets.UTF_8);
	}

	private static byte[] fetch(String url) throws Exception {
		return request(url, null);
	}

	private static byte[] request(String url, String post) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Connection", "close");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		if (post != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			byte[] bytes = post.getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		if (connection.getResponseCode() < 300) {
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(result);
			}
		}
		connection.disconnect();
		return result.toByteArray();
	}
}
