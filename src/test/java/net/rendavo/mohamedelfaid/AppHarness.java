/*
 * Sets up each Robolectric test of the app's screens. A loopback HttpServer answers feed and audio
 * requests, the cache and audio services are created once and registered as the binders for the
 * app's bind intents, and every service the app starts is run by hand in runStartedServices. await
 * repeats that pumping with the main looper until a condition holds, and the scenario helpers
 * build on it. A test makes one harness and must call close(), which also resets the static state
 * the app keeps between tests.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Plays the system's part for the app under Robolectric: a loopback host serving each podcast's
 * feed and episode files where the podcast's resource arrays point (the port rewritten), and the
 * services the app starts and binds, run as Android would run them: one instance each of the
 * long-lived services, a new one per request for the others.
 */
final class AppHarness {
	/**
	 * Prefix of the audio service's action strings, joined with each action name in the
	 * constructor.
	 */
	private static final String AUDIO = "net.rendavo.mohamedelfaid.audio.action.";
	/** The port of the running test host; the managers' arrays are rewritten to it. */
	static int port;

	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer host;
	final ServiceController<AudioCacheService> cache;
	final ServiceController<AudioService> audio;
	/**
	 * Created on the first FileDownloader start and reused for later ones, as a running service
	 * would be.
	 */
	private ServiceController<FileDownloader> downloader;
	/** The screens and per-request services started in this test, all destroyed by close(). */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final List<ServiceController<?>> requests = new ArrayList<ServiceController<?>>();
	private int startId;

	/** The managers as the app runs them; only their resources see the test host's port. */
	public static class P31M extends Podcast31141_PlaylistManager {
		@Override public Resources getResources() { return onTestHost(super.getResources()); }
	}

	public static class P72M extends Podcast_1593088272_4f1d6d64ca_PlaylistManager {
		@Override public Resources getResources() { return onTestHost(super.getResources()); }
	}

	public static class P79M extends Podcast_1593088279_0879e62cad_PlaylistManager {
		@Override public Resources getResources() { return onTestHost(super.getResources()); }
	}

	/**
	 * Wraps the real Resources in a subclass that shares their assets, metrics and configuration
	 * and rewrites only string arrays; every other lookup answers as the original does.
	 */
	static Resources onTestHost(final Resources resources) {
		return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[] values = resources.getStringArray(id);
				for (int i = 0; i < values.length; i++) {
					values[i] = values[i].replace("127.0.0.1:8631", "127.0.0.1:" + port);
				}
				return values;
			}
		};
	}

	/** A feed of two episodes (one.mp3, two.mp3) and an entry without enclosure. */
	static String feed(String base) {
		// The base goes into the channel link, the cover and both enclosure URLs, so every later
		// request comes back to the host under the same path prefix; the second item has duration
		// 95 and its own author.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Channel</title><link>" + base + "/</link><description>About it</description>"
				+ "<itunes:author>Host</itunes:author><image><url>" + base + "/cover.png</url><title>Cover</title></image>"
				+ "<item><title>First</title><description><![CDATA[<p>One</p>]]></description>"
				+ "<pubDate>Mon, 01 Jun 2020 08:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
				+ "<enclosure url=\"" + base + "/one.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Notes only</title></item>"
				+ "<item><title>Second</title><itunes:author>Guest</itunes:author><itunes:duration>95</itunes:duration>"
				+ "<enclosure url=\"" + base + "/two.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>";
	}

	/** Starts the host; the cache and playback services are created and answer the app's binds. */
	AppHarness() throws IOException {
		this(true);
	}

	/**
	 * Without the test host (testHost false) the port stays the podcasts' own 8631, so the app
	 * talks to the stand-in host of stubs/ as it is (StartApp).
	 */
	AppHarness(boolean testHost) throws IOException {
		// Port 0 lets the system choose a free port, which is read back after start.
		host = testHost ? HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) : null;
		port = testHost ? startHost() : 8631;
		// Every MediaPlayer source reports a duration of 60000 ms and is prepared with no delay,
		// so playback needs no real audio in the 4000-byte files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		cache = Robolectric.buildService(AudioCacheService.class).create();
		audio = Robolectric.buildService(AudioService.class).create();
		answerBinds(cache.get(), "net.rendavo.mohamedelfaid.AudioCache.action.START");
		answerBinds(audio.get(), AUDIO + "START", AUDIO + "PLAY", AUDIO + "PAUSE", AUDIO + "STOP", AUDIO + "PREVIOUS",
				AUDIO + "NEXT");
	}

	private int startHost() {
		host.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith("/feed.xml")) {
				body = feed("http://127.0.0.1:" + port + "/" + path.split("/")[1]).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
			} else {
				// Any other path, episode or cover alike, gets 4000 zero bytes labelled
				// audio/mpeg.
				body = new byte[4000];
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.setExecutor(Executors.newCachedThreadPool());
		host.start();
		return host.getAddress().getPort();
	}

	private void answerBinds(Service service, String... actions) {
		// Each action gets an intent that names this service, mapped to the binder the created
		// instance returns, so bindService with that intent connects to the same object the test
		// reads through cache or audio.
		ComponentName component = new ComponentName(app, service.getClass());
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, service.getClass());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
	}

	/** Starts a screen (intent may be null) as the system does; close() destroys it. */
	<T extends Activity> ActivityController<T> startScreen(Class<T> screen, Intent intent) {
		// setup() takes the screen from create through resume and makes it visible, in the order
		// the system uses for a new screen.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/**
	 * Destroys the screens and services this test started, so none of them still hears the static
	 * LocalBroadcastManager in the next test; stops the host and forgets the statics' maps and playlists.
	 */
	void close() {
		// Screens close first, while the services they use are still alive; the services follow,
		// then the static cache registration and each manager's current playlist are reset.
		for (ActivityController<?> screen : screens) screen.close();
		for (ServiceController<?> request : requests) request.destroy();
		if (host != null) host.stop(0);
		if (downloader != null) downloader.destroy();
		audio.destroy();
		cache.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		Podcast31141_PlaylistManager.setCurrentPlaylist(null);
		Podcast_1593088272_4f1d6d64ca_PlaylistManager.setCurrentPlaylist(null);
		Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs every service the app asked to start, as the system would. */
	void runStartedServices() throws Exception {
		Intent intent;
		// Each intent is taken off the queue as it is run, so services started during the loop are
		// handled in the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class) {
				// Delivered to the one instance made in the constructor, as the system would for a
				// service that is already running.
				cache.get().onStartCommand(intent, 0, ++startId);
			} else if (type == AudioService.class) {
				audio.get().onStartCommand(intent, 0, ++startId);
			} else if (type == FileDownloader.class) {
				if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
				downloader.withIntent(intent).startCommand(0, ++startId);
			} else {
				// Playlist managers are swapped for the subclasses above so that their URLs point
				// at the test host; any other service class is built as it is, new for each
				// intent.
				Class<? extends Service> served = type == Podcast31141_PlaylistManager.class ? P31M.class
						: type == Podcast_1593088272_4f1d6d64ca_PlaylistManager.class ? P72M.class
						: type == Podcast_1593088279_0879e62cad_PlaylistManager.class ? P79M.class
						: type.asSubclass(Service.class);
				requests.add(Robolectric.buildService(served, intent).create().startCommand(0, ++startId));
			}
		}
	}

	/** Lets started services, background work and the main looper run until the condition holds. */
	void await(Callable<Boolean> condition) throws Exception {
		// Ten seconds in all, polled every 10 ms; the condition is tested after each round of
		// services and looper, so it can hold on the first pass.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The row titles a list screen shows, joined by '|'; the list is laid out first. */
	static String rowTitles(Activity list) {
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		// Measuring with 0 specs (unspecified, size 0) and then laying out in a fixed 480 x 2000
		// box makes the RecyclerView bind its visible rows as children.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.append(i > 0 ? "|" : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		return titles.toString();
	}

	/**
	 * Starts a list screen whose intent asks to auto-play the second episode, stops that playback
	 * and makes the screen again from the same intent, as a rotation does; then runs what the new
	 * screen asked for, so the caller can see whether it played again.
	 */
	<T extends Activity> void autoPlayThenMakeAgain(Class<T> listScreen) throws Exception {
		// Extra AutoPlayTrack 1 picks the episode that the next assert checks by its title,
		// "Second".
		final ActivityController<T> screen = startScreen(listScreen, new Intent(app, listScreen).putExtra("AutoPlayTrack", 1));
		final AudioService service = audio.get();
		await(() -> service.isPlaying());
		assertEquals("Second", service.getCurrentItem().title);
		// Stopping before the rotation means any later playback can only come from the recreated
		// screen.
		screen.get().findViewById(R.id.stop).performClick();
		await(() -> service.isStopped());

		// recreate() rebuilds the activity from the same intent, so the auto-play extra is still
		// present.
		screen.recreate();
		// Waits for the new screen's list; the feed entry without an enclosure gets no row, so two
		// titles are expected.
		await(() -> "First|Second".equals(rowTitles(screen.get())));
		// One more round starts whatever the new screen asked for, leaving the result for the
		// caller to check.
		runStartedServices();
	}

	/**
	 * Streams a list screen's first episode from 30 s on (streamFirst taps it), opens the second
	 * episode's screen and downloads that episode; gives the position the cache then keeps for it.
	 */
	int positionKeptForADownloadWhileAnotherPlays(Activity list, Class<? extends Activity> episodeScreen,
			Runnable streamFirst) throws Exception {
		// Assumes the list's feed was served under its simple class name, so these match the
		// enclosure URLs that feed() built.
		final String base = "http://127.0.0.1:" + port + "/" + list.getClass().getSimpleName() + "/";
		final AudioCacheService cacheService = cache.get();
		final AudioService service = audio.get();
		// A kept position of 30000 ms for the first episode is set before the tap; the await below
		// requires playback to have reached it.
		cacheService.setProgress(base + "one.mp3", 30000);
		streamFirst.run();
		await(() -> service.isPlaying() && service.getCurrentPosition() >= 30000);

		openEpisode(list, 1, episodeScreen);
		// two.mp3 is downloaded through the cache's bound call while the first episode still
		// plays; the 4000-byte file finishes quickly.
		cacheService.download(base + "two.mp3", false);
		await(() -> cacheService.isCached(base + "two.mp3"));
		return cacheService.getProgress(base + "two.mp3");
	}

	/** Taps a row of a list screen and starts the episode screen that the tap asks for. */
	<T extends Activity> T openEpisode(Activity list, int index, Class<T> episodeScreen) throws Exception {
		rowTitles(list);
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index).performClick();
		// The tap only asks for the episode screen; the harness takes that intent and starts the
		// screen itself.
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), opened.getComponent().getClassName());
		T episode = startScreen(episodeScreen, opened).get();
		// A condition that is already true runs exactly one round of services and main looper.
		await(() -> true);
		return episode;
	}
}
