/*
 * Drives AudioService directly: bind creates it, takes the instance out of its binder and gives it
 * a two-track playlist, then each test calls onStartCommand with the actions the screens send.
 * Every STATE_CHANGED and TRACK_CHANGED local broadcast is recorded in order in heard, so a test
 * checks the sequence as well as the end state. The main looper is idled after each command
 * because local broadcasts are delivered through it. unbind destroys the services and clears the
 * static cache and current-playlist slots, which outlive a test instance.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService bound and sent its actions as the screens do; MediaPlayer takes any source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "net.rendavo.mohamedelfaid.";

	private final Application context = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and TRACK_CHANGED indices, in the order the screens hear them. */
	private final List<String> heard = new ArrayList<String>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// A state broadcast is logged by its state name; anything else is a track change
			// logged as "track N", with -1 if the index extra is missing.
			heard.add(intent.hasExtra(PREFIX + "extra.STATE") ? intent.getStringExtra(PREFIX + "extra.STATE")
					: "track " + intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		}
	};
	private ServiceController<AudioService> controller;
	private ServiceController<Podcast31141_PlaylistManager> manager;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() {
		// Every source reports a 1000 ms duration and no preparation delay, so preparing ends on
		// the next idle and a track ends once the looper passes one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
		// A broadcast carrying the default category matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
		Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The binder is asked for directly rather than through bindService, which hands the test
		// the service instance itself.
		service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceRef.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast31141/podcast_playlist_0", "Podcast");
		// The four arrays run in parallel per track: URI, title, description and type.
		playlist = builder.addTracks(new String[] {"http://127.0.0.1:9/one.mp3", "http://127.0.0.1:9/two.mp3"},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
		service.setPlaylist(playlist);
		// Matches the PLAYER_TYPE extra that send attaches to its play intents.
		service.playerType = 2;
	}

	/** Destroys what the test started and forgets the statics it set, so the next test hears none of it. */
	@After
	public void unbind() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
		controller.destroy();
		if (manager != null) manager.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		Podcast31141_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * A negative trackIndex sends the bare action, as pause and next are sent; otherwise the index
	 * and player type go with it.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		}
		service.onStartCommand(intent, 0, 1);
		// Runs posted work and delivers the local broadcasts, so heard is complete when send
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAndMovesToTheNextTrackFromTheCache() {
		send(service.getPlayAction(), 0);
		assertEquals("[track 0, Preparing, Playing]", heard.toString());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals("One", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		assertEquals("One", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cache listing track 1's URI as downloaded under a file name; the asserts after next
		// check that it then plays from the cache, not the stream.
		AudioCacheMap cache = new AudioCacheMap(1024, null);
		cache.setFilename("http://127.0.0.1:9/two.mp3", "two.mp3");
		cache.setDownloaded("http://127.0.0.1:9/two.mp3", true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		heard.clear();
		send(service.getNextAction(), -1);
		assertEquals("[track 1, Preparing, Playing]", heard.toString());
		assertEquals(1, service.currentTrackIndex);
		assertEquals("http://127.0.0.1:9/two.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlayingFromCache());
		assertFalse(service.isStreaming());
	}

	@Test
	public void theLastTrackEndingStopsUnlessRepeatingAll() {
		send(service.getPlayAction(), 1);
		// 1100 ms is past the 1000 ms duration set in bind, so track 1, the last, completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the last track's completion wraps to track 0; heard is cleared after the
		// play so only the wrap is recorded.
		send(service.getPlayAction(), 1);
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("[track 0, Preparing, Playing]", heard.toString());
	}

	/** The play PendingIntent of a finished download, with no screen alive to hand a playlist over. */
	@Test
	public void playForAPlaylistItLacksLoadsItFromTheManagerFirst() throws Exception {
		new Playlist.PlaylistStore(playlist).write(context, "Podcast31141_playlist.json");
		Intent load = Podcast31141_PlaylistManager.createLoadIntent(context, "Podcast31141_playlist.json");
		// With no playlist held, the play intent carries the playlist id and a PendingIntent that
		// can load it.
		service.setPlaylist(null);
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
		play.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
		service.onStartCommand(play, 0, 1);
		// It stays stopped, and the load intent is started instead, as the next lines check.
		assertTrue(service.isStopped());

		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		// The manager handles the intent here on the test thread; idling then delivers its result
		// to the service.
		manager = Robolectric.buildService(Podcast31141_PlaylistManager.class, started).create();
		manager.get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isPlaying());
		assertTrue(service.getPlaylist().isSameAs(playlist));
		assertEquals("Two", service.getNowPlayingText());
	}
}
