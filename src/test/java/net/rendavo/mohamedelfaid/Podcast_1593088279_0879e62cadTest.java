/*
 * Covers the third podcast with the same user steps as the second podcast's test, but openList
 * waits for exact row titles, and context actions are sent as bare RoboMenuItem objects instead of
 * items from a menu built on the row. start makes a new AppHarness for each test and stop closes
 * it. uri builds this podcast's episode URLs on the harness port, and the asserts compare those
 * URLs with the playing item and with the cache.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The third podcast's list and episode screens, driven as a user would, with AppHarness playing
 * the system: the feed host, the cache and playback services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1593088279_0879e62cadTest {
	private AppHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void stop() {
		harness.close();
	}

	private String uri(String file) {
		return "http://127.0.0.1:" + AppHarness.port + "/Podcast_1593088279_0879e62cad/" + file;
	}

	/** The list screen once its rows show the given titles. */
	private Podcast_1593088279_0879e62cad openList(String rows) throws Exception {
		final Podcast_1593088279_0879e62cad list = harness.startScreen(Podcast_1593088279_0879e62cad.class, null).get();
		// The rows are compared as titles joined by "|", for example First|Second, so
		// openList("Old") returns only once the saved file's single track is shown.
		harness.await(() -> rows.equals(AppHarness.rowTitles(list)));
		return list;
	}

	/**
	 * The action becomes the group id and the row index becomes the item id. Such an item does not
	 * prove the screen offers the action, only that onContextItemSelected handles it, and the
	 * screen must take the row from the item id: contextItem(14, 1) targets Second.
	 */
	private static RoboMenuItem contextItem(int action, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(action);
		return item;
	}

	@Test
	public void listComesFromTheFeedThenBackFromTheSavedFile() throws Exception {
		ActivityController<Podcast_1593088279_0879e62cad> first = harness.startScreen(Podcast_1593088279_0879e62cad.class, null);
		harness.await(() -> "First|Second".equals(AppHarness.rowTitles(first.get())));
		// The file is looked for under getFilesDir, the same folder the other podcast's test
		// reaches through getFileStreamPath.
		harness.await(() -> new File(first.get().getFilesDir(), "Podcast_1593088279_0879e62cad_playlist.json").exists());
		first.pause().stop().destroy();

		// Stopping the host and clearing the manager's list leaves the saved file as the only
		// source for First|Second in the new screen.
		harness.host.stop(0);
		Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(null);
		Podcast_1593088279_0879e62cad second = openList("First|Second");
		assertEquals("Podcast 1593088279", second.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void refreshReplacesASavedListWithTheFeed() throws Exception {
		Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Podcast_1593088279_0879e62cad/podcast_playlist_2", "Old");
		// Old is not among the feed's titles, so openList("Old") proves the saved file is shown
		// before any fetch.
		saved.addTracks(new String[] {uri("old.mp3")}, new String[] {"Old"}, new String[] {""}, new String[] {"file"});
		new Playlist.PlaylistStore(saved.build()).write(harness.app, "Podcast_1593088279_0879e62cad_playlist.json");
		Podcast_1593088279_0879e62cad list = openList("Old");

		// Here refresh goes through the shadow's clickMenuItem rather than a direct call; the item
		// is then taken from the toolbar to check its action view.
		shadowOf(list).clickMenuItem(R.id.refresh);
		MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		harness.await(() -> "First|Second".equals(AppHarness.rowTitles(list)));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void streamFromTheContextMenuPlaysTheRowAndMarksIt() throws Exception {
		Podcast_1593088279_0879e62cad list = openList("First|Second");

		assertTrue(list.onContextItemSelected(contextItem(14, 1)));
		// Both playback and the ▶ mark on Second are polled in one condition, so neither has to
		// happen first.
		harness.await(() -> harness.audio.get().isPlaying() && "First|\u25B6 Second".equals(AppHarness.rowTitles(list)));
		assertEquals(uri("two.mp3"), harness.audio.get().getCurrentItem().uri);
		assertTrue(harness.audio.get().isStreaming());

		// The repeat indicator goes on from the mode in force: one, all, off.
		for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			list.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(next, harness.audio.get().getPlaylist().repeatMode);
		}
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsMadeAgain() throws Exception {
		harness.autoPlayThenMakeAgain(Podcast_1593088279_0879e62cad.class);
		assertTrue(harness.audio.get().isStopped());
	}

	@Test
	public void episodeScreenPlaysPausesSeeksAndRewinds() throws Exception {
		// Row index 1 opens Second, as the title check confirms, so the seek and the rewind below
		// act on two.mp3.
		Podcast_1593088279_0879e62cad_Episode episode = harness.openEpisode(openList("First|Second"), 1, Podcast_1593088279_0879e62cad_Episode.class);
		assertEquals("Second", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		AudioService audio = harness.audio.get();

		episode.findViewById(R.id.play).performClick();
		harness.await(() -> audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(uri("two.mp3"), audio.getCurrentItem().uri);

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		// The position is accepted within 500 either side of 30000, which allows for playback
		// moving on after the seek.
		harness.await(() -> Math.abs(audio.getCurrentPosition() - 30000) < 500);

		episode.findViewById(R.id.pause).performClick();
		harness.await(() -> audio.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		// The rewind must bring the player, the seek bar and the progress the cache keeps for
		// two.mp3 all back to 0.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		harness.await(() -> audio.getCurrentPosition() == 0);
		assertEquals(0, seekBar.getProgress());
		assertEquals(0, harness.cache.get().getProgress(uri("two.mp3")));
	}

	@Test
	public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
		Podcast_1593088279_0879e62cad list = openList("First|Second");
		// Because assertTrue sits inside the lambda, it checks that the action is handled at the
		// moment the harness runs it, not when the lambda is made.
		assertEquals(0, harness.positionKeptForADownloadWhileAnotherPlays(list, Podcast_1593088279_0879e62cad_Episode.class,
				() -> assertTrue(list.onContextItemSelected(contextItem(14, 0)))));
	}

	@Test
	public void downloadModeDownloadsTheEpisodeThenPlaysTheCachedCopy() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast_1593088279_0879e62cad_Episode episode = harness.openEpisode(openList("First|Second"), 0, Podcast_1593088279_0879e62cad_Episode.class);

		episode.findViewById(R.id.play).performClick();
		// Only playback is awaited. By then the cached copy must exist and be the source, while
		// the current item is still reported under its network uri.
		harness.await(() -> harness.audio.get().isPlaying());
		assertTrue(harness.cache.get().isCached(uri("one.mp3")));
		assertTrue(harness.audio.get().isPlayingFromCache());
		assertEquals(uri("one.mp3"), harness.audio.get().getCurrentItem().uri);
	}

	@Test
	public void deletingADownloadedEpisodeRemovesItsFile() throws Exception {
		Podcast_1593088279_0879e62cad list = openList("First|Second");
		AudioCacheService cache = harness.cache.get();
		// The return value of download is not checked here; the test relies on isCached being
		// awaited.
		cache.download(uri("one.mp3"), false);
		harness.await(() -> cache.isCached(uri("one.mp3")));
		File file = new File(cache.getFilePath(uri("one.mp3")));
		assertTrue(file.exists());

		assertTrue(list.onContextItemSelected(contextItem(19, 0)));
		harness.await(() -> !cache.isCached(uri("one.mp3")) && !file.exists());
		// The toast text is polled like the cache state, so it may appear at any point before
		// await gives up.
		harness.await(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
	}
}
