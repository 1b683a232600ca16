/*
 * Stand-in for the program guide server that the app asks when epg_provider is "rest". The server
 * is not part of this project: this small one answers GET <path>?deviceType=STB&hoursForward=N
 * &fromTime=<ms> with the live channels' programs, half an hour each, made from fromTime on.
 *
 *   java stubs/box/stubs/GuideStandIn.java [--port 8090] [--channels 1:One,2:Two]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GuideStandIn implements AutoCloseable {
	private static final long PROGRAM = 30 * 60 * 1000;
	private final HttpServer server;

	public GuideStandIn(int port, Map<Integer, String> channels) throws Exception {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			long from = number(query, "fromTime", System.currentTimeMillis());
			long hours = number(query, "hoursForward", 4);
			byte[] body = guide(channels, from, hours).getBytes(StandardCharsets.UTF_8);
			System.out.println("guide: " + channels.size() + " channels from " + from + " for " + hours + " h");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private static long number(String query, String key, long otherwise) {
		Matcher m = Pattern.compile("(^|&)" + key + "=(\\d+)").matcher(query == null ? "" : query);
		return m.find() ? Long.parseLong(m.group(2)) : otherwise;
	}

	static String guide(Map<Integer, String> channels, long from, long hours) {
		StringBuilder live = new StringBuilder();
		for (Map.Entry<Integer, String> channel : channels.entrySet()) {
			StringBuilder programs = new StringBuilder();
			for (long start = from / PROGRAM * PROGRAM, i = 0; start < from + hours * 3600000; start += PROGRAM, i++) {
				programs.append(i > 0 ? "," : "").append("{\"id\":").append(channel.getKey() * 1000 + i).append(",\"name\":\"")
						.append(channel.getValue()).append(" show ").append(start / PROGRAM % 48).append("\",\"startTime\":").append(start)
						.append(",\"endTime\":").append(start + PROGRAM).append('}');
			}
			live.append(live.length() > 0 ? "," : "").append("{\"id\":").append(channel.getKey()).append(",\"programs\":{\"programs\":[")
					.append(programs).append("]}}");
		}
		return "{\"liveChannels\":[" + live + "]}";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = 8090;
		Map<Integer, String> channels = new LinkedHashMap<>();
		String list = "1:One,2:Two,3:Three,4:Four,5:Five,6:Six,7:Seven,8:Eight";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--channels")) {
				list = args[++i];
			}
		}
		for (String channel : list.split(",")) {
			String[] idName = channel.split(":", 2);
			channels.put(Integer.parseInt(idName[0].trim()), idName.length > 1 ? idName[1] : "Channel " + idName[0].trim());
		}
		new GuideStandIn(port, channels);
		System.out.println("Guide stand-in on port " + port);
	}
}
