/*
 * Drives the second podcast's list screen and its episode screen through an AppHarness. The
 * harness supplies the app context, the host that serves the feed (one test stops it), and the
 * audio and cache services reached through harness.audio and harness.cache. setUp makes a fresh
 * harness for every test and tearDown closes it. Rows are found in the RecyclerView with id
 * recycler, long-press actions come from a context menu built from the row itself, and every wait
 * goes through harness.await with a condition.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The second podcast's list and episode screens, driven as a user would, on the harness's host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1593088272_4f1d6d64caTest {
	/**
	 * Name of the file in the app's private files, read through getFileStreamPath, where the list
	 * screen keeps its playlist. One test waits for it to appear, and another writes it before
	 * opening the list.
	 */
	private static final String PLAYLIST_FILE = "Podcast_1593088272_4f1d6d64ca_playlist.json";

	private AppHarness harness;
	/**
	 * Set by openList, so it always refers to the list screen started last; the first test uses it
	 * to take that screen through pause, stop and destroy.
	 */
	private ActivityController<Podcast_1593088272_4f1d6d64ca> controller;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.close();
	}

	/** Starts the list screen and waits for its rows. */
	private Podcast_1593088272_4f1d6d64ca openList() throws Exception {
		controller = harness.startScreen(Podcast_1593088272_4f1d6d64ca.class, null);
		RecyclerView rows = controller.get().findViewById(R.id.recycler);
		// The wait is for a non-empty adapter rather than for particular titles, so openList
		// serves whether the rows come from the feed or from a saved file.
		harness.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		return controller.get();
	}

	private static View row(Podcast_1593088272_4f1d6d64ca screen, int index) {
		// The returned titles are dropped; the call is made before getChildAt, which only sees
		// rows that the RecyclerView has already attached as children.
		AppHarness.rowTitles(screen);
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** The item of a row's long-press menu for an action (its group id), or null when not offered. */
	private static MenuItem contextItem(View row, int action) {
		// The menu is filled by the row's own handler, so the test sees only the items the screen
		// really offers for that row; when several items share a group id, the first one is
		// returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == action) return menu.getItem(i);
		}
		return null;
	}

	/** Opens the list and taps a row, which starts its episode screen. */
	private Podcast_1593088272_4f1d6d64ca_Episode openEpisode(int index) throws Exception {
		// Index 0 opens First and index 1 opens Second, in the order the feed gives them.
		return harness.openEpisode(openList(), index, Podcast_1593088272_4f1d6d64ca_Episode.class);
	}

	@Test
	public void listComesFromTheFeedAndThenFromTheSavedFile() throws Exception {
		Podcast_1593088272_4f1d6d64ca screen = openList();
		assertEquals("Podcast 1593088272", screen.getSupportActionBar().getTitle().toString());
		assertEquals("First|Second", AppHarness.rowTitles(screen));
		// The screen is destroyed before the test waits for the file, so the openList call below
		// starts a new screen instead of reusing this one.
		controller.pause().stop().destroy();
		harness.await(() -> harness.app.getFileStreamPath(PLAYLIST_FILE).exists());

		// With the host stopped and the manager's current playlist cleared, the saved file is the
		// only place left for the rows, so seeing First|Second again shows the file was read.
		harness.host.stop(0);
		Podcast_1593088272_4f1d6d64ca_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("First|Second", AppHarness.rowTitles(openList()));
	}

	@Test
	public void refreshReplacesTheSavedListWithTheFeed() throws Exception {
		// Old is not among the feed's titles, so a row titled Old proves the saved file was shown
		// before any fetch.
		Playlist saved = new Playlist.PlaylistBuilder("Podcast_1593088272_4f1d6d64ca/podcast_playlist_1", "Podcast")
				.addTracks(new String[] {"http://127.0.0.1:9/old.mp3"}, new String[] {"Old"}, new String[] {""},
						new String[] {"file"}).build();
		new Playlist.PlaylistStore(saved).write(harness.app, PLAYLIST_FILE);
		Podcast_1593088272_4f1d6d64ca screen = openList();
		assertEquals("Old", AppHarness.rowTitles(screen));

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The toolbar's own item is passed straight to onOptionsItemSelected. Its action view
		// stays expanded while the refresh runs and collapses once the feed's rows have replaced
		// Old.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		harness.await(() -> AppHarness.rowTitles(screen).equals("First|Second"));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void streamFromTheListContextMenuPlaysThatEpisode() throws Exception {
		Podcast_1593088272_4f1d6d64ca screen = openList();
		// Row index 1 is Second; the item picked is the one with group id 14, and assertNotNull
		// fails the test if the row's menu lacks it.
		MenuItem stream = contextItem(row(screen, 1), 14);
		assertNotNull(stream);

		screen.onContextItemSelected(stream);
		AudioService audio = harness.audio.get();
		// The playing row is marked by a leading U+25B6 and a space, so the titles change from
		// First|Second to First|▶ Second.
		harness.await(() -> audio.isPlaying() && AppHarness.rowTitles(screen).equals("First|\u25B6 Second"));
		assertTrue(audio.getCurrentItem().uri.endsWith("/Podcast_1593088272_4f1d6d64ca/two.mp3"));
		assertTrue(audio.isStreaming());

		// The repeat indicator goes on from the mode in force: one, all, off.
		for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			// The mode is read back from the service's playlist, so each click must reach the
			// playback service and not merely change the indicator.
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(next, audio.getPlaylist().repeatMode);
		}
	}

	@Test
	public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
		Podcast_1593088272_4f1d6d64ca screen = openList();
		// The lambda starts row 0 (First) through group id 14; the harness runs it at the moment
		// it needs, and the test expects 0 back.
		assertEquals(0, harness.positionKeptForADownloadWhileAnotherPlays(screen, Podcast_1593088272_4f1d6d64ca_Episode.class,
				() -> screen.onContextItemSelected(contextItem(row(screen, 0), 14))));
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsMadeAgain() throws Exception {
		// Only the final state is checked here: after the harness has rebuilt the screen, the
		// audio service must be stopped.
		harness.autoPlayThenMakeAgain(Podcast_1593088272_4f1d6d64ca.class);
		assertTrue(harness.audio.get().isStopped());
	}

	@Test
	public void episodeScreenPlaysSeeksPausesAndRewinds() throws Exception {
		Podcast_1593088272_4f1d6d64ca_Episode episode = openEpisode(0);
		assertEquals("First", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("62:03", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());

		episode.findViewById(R.id.play).performClick();
		AudioService audio = harness.audio.get();
		harness.await(() -> audio.isPlaying());
		// Index 0 ties playback to the tapped row, not just to whichever track the service picked.
		assertEquals(0, audio.currentTrackIndex);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		SeekBar bar = episode.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would call it. Playback may move on
		// after the seek, so the position is awaited as at least 30000, while the progress stored
		// in the cache must be exactly the value sought.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		harness.await(() -> audio.getCurrentPosition() >= 30000);
		String uri = audio.getCurrentItem().uri;
		assertEquals(30000, harness.cache.get().getProgress(uri));

		episode.findViewById(R.id.pause).performClick();
		harness.await(() -> audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		// Rewind must reset three things together: the player's position, the progress the cache
		// keeps for this uri, and the seek bar.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		harness.await(() -> audio.getCurrentPosition() == 0);
		assertEquals(0, harness.cache.get().getProgress(uri));
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void downloadModeDownloadsTheEpisodeAndThenPlaysIt() throws Exception {
		// DOWNLOAD is the PlayMode constant's name, the same form the preferences list stores.
		PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD")
				.commit();
		Podcast_1593088272_4f1d6d64ca_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		AudioService audio = harness.audio.get();
		// Right after the click nothing is playing yet, because this mode downloads first; the
		// later await then expects playback from the cache at index 1.
		assertFalse(audio.isPlaying());

		harness.await(() -> audio.isPlaying());
		assertTrue(audio.isPlayingFromCache());
		assertEquals(1, audio.currentTrackIndex);
		assertTrue(harness.cache.get().isCached(audio.getCurrentItem().uri));
	}

	@Test
	public void deleteFromTheListRemovesTheDownloadedFile() throws Exception {
		Podcast_1593088272_4f1d6d64ca screen = openList();
		AudioCacheService cache = harness.cache.get();
		// The URL is built on AppHarness.port, so it matches the uri of row 0 (First), which the
		// delete action below acts on.
		String uri = "http://127.0.0.1:" + AppHarness.port + "/Podcast_1593088272_4f1d6d64ca/one.mp3";
		// The test still waits for isCached afterwards, so a true return does not by itself mean
		// the file is already there.
		assertTrue(cache.download(uri, false));
		harness.await(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		// Group id 19 on row 0: the screen must drop the cache entry, remove the file itself and
		// show the deleted toast.
		screen.onContextItemSelected(contextItem(row(screen, 0), 19));
		harness.await(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}
}
