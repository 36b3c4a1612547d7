/*
 * Tests the three podcast playlist managers without their worker threads: a loopback HTTP server
 * stands in for the feed host, each manager is created through Robolectric and its intent handed
 * straight to onHandleIntent, and the main looper is idled so its local broadcasts land in
 * broadcasts. expand seeds the manager's static current playlist and sends EXPAND built from the
 * podcast's resource arrays; load sends LOAD for a saved file. Assertions read broadcast actions
 * and status extras, and describe flattens a playlist so two can be compared field by field.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The three playlist managers driven as the list screens drive them, against a loopback host that
 * serves each podcast's feed where the podcast's resource arrays point (the port rewritten).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names are shared by all three managers, while actions and broadcasts carry the
	 * per-podcast prefix.
	 */
	private static final String EXTRA = "net.rendavo.mohamedelfaid.PlaylistManager.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private HttpServer host;
	/**
	 * Keeps every broadcast in arrival order; last and lastAction read the end of the list.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/** The managers run for this test; stopHost destroys them. */
	private final List<ServiceController<?>> managers = new ArrayList<ServiceController<?>>();

	/** A manager as the app runs it, its resources on the test host. */
	interface Manager {
		/**
		 * Exposes the protected onHandleIntent so it runs synchronously on the test thread.
		 */
		void handle(Intent intent);
	}

	/**
	 * Each subclass only forwards handle to onHandleIntent, so the helper can call any of the
	 * three through one interface.
	 */
	public static class P31M extends AppHarness.P31M implements Manager {
		@Override public void handle(Intent intent) { onHandleIntent(intent); }
	}

	public static class P72M extends AppHarness.P72M implements Manager {
		@Override public void handle(Intent intent) { onHandleIntent(intent); }
	}

	public static class P79M extends AppHarness.P79M implements Manager {
		@Override public void handle(Intent intent) { onHandleIntent(intent); }
	}

	/** A podcast: its name, its manager and the manager's current-playlist statics. */
	static class Podcast {
		final String name;
		final Class<? extends IntentService> manager;
		/**
		 * Reads the manager's static current playlist; seed writes it, and stopHost seeds null to
		 * clear it between tests.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> seed;

		Podcast(String name, Class<? extends IntentService> manager, Supplier<Playlist> current, Consumer<Playlist> seed) {
			this.name = name;
			this.manager = manager;
			this.current = current;
			this.seed = seed;
		}

		/**
		 * For P31 the middle segment is Podcast31141, so each podcast's actions and broadcasts
		 * differ only there.
		 */
		String prefix() {
			return "net.rendavo.mohamedelfaid." + name + ".PlaylistManager.";
		}
	}

	static final Podcast P31 = new Podcast("Podcast31141", P31M.class,
			Podcast31141_PlaylistManager::getCurrentPlaylist, Podcast31141_PlaylistManager::setCurrentPlaylist);
	static final Podcast P72 = new Podcast("Podcast_1593088272_4f1d6d64ca", P72M.class,
			Podcast_1593088272_4f1d6d64ca_PlaylistManager::getCurrentPlaylist,
			Podcast_1593088272_4f1d6d64ca_PlaylistManager::setCurrentPlaylist);
	static final Podcast P79 = new Podcast("Podcast_1593088279_0879e62cad", P79M.class,
			Podcast_1593088279_0879e62cad_PlaylistManager::getCurrentPlaylist,
			Podcast_1593088279_0879e62cad_PlaylistManager::setCurrentPlaylist);

	@Before
	public void startHost() throws IOException {
		// Port 0 lets the system pick a free port, read back once the server has started.
		host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", exchange -> {
			// The path's first segment names the podcast: "/Podcast31141/x" splits into "",
			// "Podcast31141" and "x", so the feed is built from that podcast's own base URL, which
			// describe later expects in every link.
			byte[] body = AppHarness.feed("http://127.0.0.1:" + AppHarness.port + "/" + exchange.getRequestURI().getPath().split("/")[1])
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		// Set before any manager runs, since the expected links are built from this port.
		AppHarness.port = host.getAddress().getPort();
		for (Podcast podcast : new Podcast[] {P31, P72, P79}) {
			IntentFilter filter = new IntentFilter();
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(podcast.prefix() + "broadcast." + name);
			}
			// The one receiver is registered once per podcast; unregisterReceiver in stopHost
			// drops all of those registrations together.
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		}
	}

	/** Also destroys what the test started and forgets the playlists it left in statics. */
	@After
	public void stopHost() {
		host.stop(0);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		for (ServiceController<?> manager : managers) manager.destroy();
		for (Podcast podcast : new Podcast[] {P31, P72, P79}) podcast.seed.accept(null);
	}

	private void handle(Podcast podcast, Intent intent) {
		// create runs the service's onCreate before the intent is handled; the controller is kept
		// so stopHost can destroy it.
		ServiceController<? extends IntentService> manager = Robolectric.buildService(podcast.manager, intent).create();
		managers.add(manager);
		((Manager) manager.get()).handle(intent);
		// Delivers the broadcasts the manager sent while handling the intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** EXPAND as the list screens send it after seeding the manager with an empty playlist. */
	private void expand(Podcast podcast) {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
		seed.id = podcast.name + "/podcast_playlist_0";
		seed.detailActivityClassName = "net.rendavo.mohamedelfaid." + podcast.name + "_Episode";
		// The manager now holds an empty playlist with the podcast's id and detail screen, as the
		// list screens leave it before EXPAND.
		podcast.seed.accept(seed.build());
		Intent intent = new Intent(podcast.prefix() + "action.EXPAND", null, context, podcast.manager);
		for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"},
				{"TRACK_TYPES", "types"}}) {
			// Ids are looked up by name, e.g. Podcast31141_track_files for FILES; getIdentifier
			// gives 0 when no such array exists.
			intent.putExtra(EXTRA + array[0] + "_RES_ID", context.getResources().getIdentifier(
					podcast.name + "_track_" + array[1], "array", context.getPackageName()));
		}
		intent.putExtra(EXTRA + "FILENAME", podcast.name + "_playlist.json");
		// Saving after the expand makes a good run end with PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		handle(podcast, intent);
	}

	private void load(Podcast podcast, String filename, long maxAgeMillis) {
		Intent intent = new Intent(podcast.prefix() + "action.LOAD", null, context, podcast.manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		handle(podcast, intent);
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static String action(Podcast podcast, Intent broadcast) {
		// Cuts the prefix by its length only, so the broadcast must belong to that podcast for the
		// result to mean anything.
		return broadcast.getAction().substring((podcast.prefix() + "broadcast.").length());
	}

	private String lastAction(Podcast podcast) {
		return action(podcast, last());
	}

	static String describe(Playlist playlist) {
		// Null fields print as "null", which the expected text relies on for the second item's
		// description and date.
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.author + "|"
				+ playlist.description + "|" + playlist.imageUrl + "|" + playlist.link + "|" + playlist.classNameSuffix);
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			text.append("\n").append(item.uri).append("|").append(item.title).append("|").append(item.description)
					.append("|").append(item.pubDate).append("|").append(item.duration).append("|").append(item.artist)
					.append("|").append(item.album).append("|").append(item.type);
		}
		return text.toString();
	}

	@Test
	public void expandFetchesEachPodcastsFeedSavesItAndLoadGivesItBack() {
		// A running playback service lets the test check that the expanded playlist is handed to
		// it; adding it to managers gets it destroyed with the rest.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		managers.add(audio);
		for (Podcast podcast : new Podcast[] {P31, P72, P79}) {
			broadcasts.clear();
			// The playback service holds the podcast's playlist as it was before the expand.
			audio.get().setPlaylist(new Playlist.PlaylistBuilder(podcast.name + "/podcast_playlist_0", "Old").build());
			expand(podcast);

			assertEquals("PLAYLIST_EXPANDED", action(podcast, broadcasts.get(0)));
			assertEquals(podcast.name + "/podcast_playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals("PLAYLIST_SAVED", lastAction(podcast));
			String base = "http://127.0.0.1:" + AppHarness.port + "/" + podcast.name;
			Playlist expanded = podcast.current.get();
			assertEquals(podcast.name + "/podcast_playlist_0|Channel|Host|About it|" + base + "/cover.png|" + base + "/|"
					+ podcast.name
					+ "\n" + base + "/one.mp3|First|<p>One</p>|Mon, 01 Jun 2020 08:00:00 +0000|3723|Host|Channel|FILE"
					+ "\n" + base + "/two.mp3|Second|null|null|95|Guest|Channel|FILE", describe(expanded));
			// The very object the manager holds, not an equal one, is what the playback service
			// ends up with.
			assertSame(expanded, audio.get().getPlaylist());
			assertTrue(context.getFileStreamPath(podcast.name + "_playlist.json").exists());

			// A max age of 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, so the file just written
			// counts as fresh.
			load(podcast, podcast.name + "_playlist.json", 24 * 60 * 60 * 1000L);

			assertEquals("PLAYLIST_LOADED", lastAction(podcast));
			// Loading builds a new playlist object whose every field matches the expanded one.
			assertNotSame(expanded, podcast.current.get());
			assertEquals(describe(expanded), describe(podcast.current.get()));
		}
	}

	@Test
	public void loadAndExpandSayWhyTheyGiveNoPlaylist() throws Exception {
		expand(P72);
		// The 5 ms pause makes the saved file older than the 1 ms max age below, so it counts as
		// STALE.
		Thread.sleep(5);
		load(P72, P72.name + "_playlist.json", 1);
		assertEquals("PLAYLIST_NOT_LOADED", lastAction(P72));
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

		load(P79, "absent.json", 0);
		assertEquals("PLAYLIST_NOT_LOADED", lastAction(P79));
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

		// A file that holds no playlist is an error, and no manager stays loading.
		try (java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		for (Podcast podcast : new Podcast[] {P31, P72, P79}) {
			load(podcast, "broken.json", 0);
			assertEquals("PLAYLIST_NOT_LOADED", lastAction(podcast));
			assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		}

		// With the host stopped, EXPAND's feed fetch fails and the manager answers with ERROR and
		// ERROR_EXPANDING.
		host.stop(0);
		expand(P31);
		assertEquals("ERROR", lastAction(P31));
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
	}
}
