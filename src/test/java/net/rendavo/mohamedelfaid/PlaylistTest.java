/*
 * Exercises Playlist alone: how the current index moves under each repeat mode and playback order,
 * and how cancel stops a builder blocked on a feed download and a store asked to write. A loopback
 * HTTP server that holds each request open supplies the blocked download, and latches order the
 * test thread, the worker and the server's handler.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private static Playlist threeTracks() {
		return new Playlist.PlaylistBuilder("Podcast31141/podcast_playlist_0", null).addTracks(
				new String[] {"/a.mp3", "/b.mp3", "/c.mp3"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
	}

	@Test
	public void theCursorMovesByRepeatModeAndOrder() {
		// A new playlist's cursor sits before the first track, so three manual advances visit 0, 1
		// and 2.
		Playlist playlist = threeTracks();
		for (int expected = 0; expected < 3; expected++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(expected, playlist.getCurrentIndex());
		}
		// With repeat off, completing the last track has nowhere to go.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the cursor on a completion, but a manual advance from the last track
		// still fails and leaves it at 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: advancing from 2 gives 0, and previous from 0 gives 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// Back before the first track; shuffle must visit each of the three once before advancing
		// fails.
		playlist.setCurrentIndex(-1);
		Set<Integer> played = new HashSet<Integer>();
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}

	@Test
	public void cancelBreaksOffAFeedDownloadAndAStoreWrite() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", exchange -> {
			asked.countDown();
			try {
				// Holds the exchange open up to 10 s so the worker stays blocked in the download
				// until cancelled.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		host.start();
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast31141/podcast_playlist_0", null);
		final String feed = "http://127.0.0.1:" + host.getAddress().getPort() + "/feed.xml";
		Thread worker = new Thread(() -> builder.addTracks(new String[] {feed}, new String[] {""}, new String[] {""},
				new String[] {"feed"}));
		try {
			worker.start();
			assertTrue(asked.await(5, TimeUnit.SECONDS));
			// asked has fired, so the worker is mid-download when cancel is called.
			assertTrue(builder.isRunning());
			builder.cancel();
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertTrue(builder.isCancelled());
			assertNull(builder.build());
		} finally {
			// Releases the handler and stops the host even when an assertion fails.
			release.countDown();
			host.stop(0);
		}

		Playlist.PlaylistStore store = new Playlist.PlaylistStore(threeTracks());
		// A store already cancelled refuses to write and leaves no file behind.
		store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		try {
			store.write(context, "cancelled.json");
			fail();
		} catch (InterruptedIOException expected) {
			assertFalse(context.getFileStreamPath("cancelled.json").exists());
		}
	}
}
