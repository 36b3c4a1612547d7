/*
 * Stand-in for the podcasts' web host: serves, on http://127.0.0.1:8631, the three RSS feeds that
 * the app's resource arrays (src/main/res/values/podcasts.xml) point at, and their episodes' audio.
 * Feeds and audio (a second or two of a plain tone as WAV) are generated here; nothing is stored.
 *
 * Run: java stubs/PodcastHost.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PodcastHost {
	/** Podcast name (the path's first segment), its title, and its episodes' titles. */
	private static final String[][] PODCASTS = {
		{"Podcast31141", "Podcast 31141", "Welcome", "Second steps", "Questions answered"},
		{"Podcast_1593088272_4f1d6d64ca", "Podcast 1593088272", "Pilot", "Follow-up"},
		{"Podcast_1593088279_0879e62cad", "Podcast 1593088279", "Opening", "Interview", "Wrap-up"},
	};

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8631;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PodcastHost::handle);
		server.start();
		System.out.println("Podcast host on http://127.0.0.1:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		byte[] body = null;
		String type = null;
		for (String[] podcast : PODCASTS) {
			if ((path.length == 3) && path[1].equals(podcast[0])) {
				if (path[2].equals("feed.xml")) {
					body = feed(base, podcast).getBytes(StandardCharsets.UTF_8);
					type = "application/rss+xml";
				} else if (path[2].matches("episode[1-9]\\.wav")) {
					int episode = path[2].charAt(7) - '0';
					if (episode < podcast.length - 1) {
						body = wav(episode);
						type = "audio/wav";
					}
				}
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String feed(String base, String[] podcast) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
		xml.append("<title>").append(podcast[1]).append("</title>\n")
				.append("<link>").append(base).append(podcast[0]).append("/</link>\n")
				.append("<description>Short test episodes of ").append(podcast[1]).append("</description>\n")
				.append("<itunes:author>Podcast host stand-in</itunes:author>\n");
		for (int i = 2; i < podcast.length; i++) {
			int episode = i - 1;
			String url = base + podcast[0] + "/episode" + episode + ".wav";
			xml.append("<item>\n<title>").append(podcast[i]).append("</title>\n")
					.append("<description>Episode ").append(episode).append(" of ").append(podcast[1]).append("</description>\n")
					.append(String.format("<pubDate>Mon, %02d Jun 2020 08:00:00 +0000</pubDate>%n", 7 * episode - 6))
					.append("<itunes:duration>0:0").append(episode).append("</itunes:duration>\n")
					.append("<enclosure url=\"").append(url).append("\" length=\"").append(wav(episode).length)
					.append("\" type=\"audio/wav\"/>\n<guid>").append(url).append("</guid>\n</item>\n");
		}
		return xml.append("</channel>\n</rss>\n").toString();
	}

	/** A mono 8-bit 8 kHz WAV file: the episode's number of seconds of a 440 Hz square tone. */
	private static byte[] wav(int seconds) {
		int rate = 8000;
		int samples = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeInt(out, 36 + samples, 4);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, rate, 4);
		writeInt(out, rate, 4);
		writeInt(out, 1, 2);
		writeInt(out, 8, 2);
		writeAscii(out, "data");
		writeInt(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(((i * 440 * 2 / rate) % 2 == 0) ? 0x90 : 0x70);
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}
}
