/*
 * Runs the Podcast31141 list and episode screens end to end through AppHarness, which supplies the
 * feed host, the app and the playback and cache services. Each test starts the list with
 * startList, which waits until both feed episodes are rows, then acts through menus, context menus
 * and buttons and uses harness.await until the services catch up. Row text, service state, saved
 * files and preferences are checked after each step, and tearDown closes the harness after every
 * test.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Podcast31141 list and episode screens run against the harness's host and services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31141Test {
	private AppHarness harness;
	private ActivityController<Podcast31141> list;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.close();
	}

	/** Starts the list screen and waits for its rows. */
	private RecyclerView startList() throws Exception {
		list = harness.startScreen(Podcast31141.class, null);
		final RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
		harness.await(() -> rows.getChildCount() == 2);
		return rows;
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The item with that title in the context menu the view builds. */
	private static MenuItem contextItem(View view, int title) {
		// The view fills a fresh ContextMenuBuilder through createContextMenu, so whatever its
		// listener adds is searched by visible title.
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(view.getContext().getString(title))) {
				return menu.getItem(i);
			}
		}
		// A missing item fails the test with its title rather than giving null.
		throw new AssertionError("no " + view.getContext().getString(title));
	}

	@Test
	public void listFillsFromTheFeedThenFromTheSavedFile() throws Exception {
		RecyclerView rows = startList();
		assertEquals("Podcast 31141", ((Toolbar) list.get().findViewById(R.id.toolbar)).getTitle());
		assertEquals("First", text(rows.getChildAt(0), R.id.row_title));
		// The row status shows the episode's publication date as the feed gives it.
		assertEquals("Mon, 01 Jun 2020 08:00:00 +0000", text(rows.getChildAt(0), R.id.row_status));
		assertEquals("Second", text(rows.getChildAt(1), R.id.row_title));
		final File saved = harness.app.getFileStreamPath("Podcast31141_playlist.json");
		// Waits until the save and any expand have ended, so the screen is not destroyed mid-save.
		harness.await(() -> saved.exists() && !Podcast31141_PlaylistManager.isSavingOrExpanding(list.get()));
		list.pause().stop().destroy();

		// The feed is gone: the second start can only read the saved playlist.
		harness.host.stop(0);
		// Clearing the static playlist stops the second start from reusing the one still in
		// memory.
		Podcast31141_PlaylistManager.setCurrentPlaylist(null);
		rows = startList();
		assertEquals("Second", text(rows.getChildAt(1), R.id.row_title));
	}

	@Test
	public void refreshExpandsAgainAndPreferencesOpen() throws Exception {
		RecyclerView rows = startList();
		Object before = ((PlaylistAdapter) rows.getAdapter()).getItem(0);
		final MenuItem refresh = ((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.refresh));
		// The refresh action view stays expanded until the new playlist arrives; the first row
		// then holds a new object.
		assertTrue(refresh.isActionViewExpanded());
		harness.await(() -> !refresh.isActionViewExpanded());
		assertNotSame(before, ((PlaylistAdapter) rows.getAdapter()).getItem(0));
		assertEquals(2, rows.getAdapter().getItemCount());

		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playFromTheContextMenuAndRepeatModeIsKept() throws Exception {
		RecyclerView rows = startList();
		MenuItem play = contextItem(rows.getChildAt(1), R.string.audio_context_menu_stream);
		assertEquals(1, play.getItemId());
		list.get().onContextItemSelected(play);
		final AudioService audio = harness.audio.get();
		harness.await(() -> audio.isPlaying());
		assertEquals("Second", audio.getCurrentItem().title);
		// The playing row's title gains a marker before it.
		assertEquals("\u25B6 Second", text(rows.getChildAt(1), R.id.row_title));

		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		// The mode is stored under REPEAT_MODE, by its enum name, in the preferences file named
		// after SoundBoardActivity.
		assertEquals("ALL_TRACKS", list.get().getSharedPreferences("net.rendavo.mohamedelfaid.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));

		// The repeat indicator goes on from the mode in force: all, off, one, all.
		for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
				Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
			list.get().findViewById(R.id.indicator_repeat).performClick();
			assertEquals(next, audio.getPlaylist().repeatMode);
		}
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsMadeAgain() throws Exception {
		harness.autoPlayThenMakeAgain(Podcast31141.class);
		assertTrue(harness.audio.get().isStopped());
	}

	@Test
	public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
		final RecyclerView rows = startList();
		assertEquals(0, harness.positionKeptForADownloadWhileAnotherPlays(list.get(), Podcast31141_Episode.class,
				() -> list.get().onContextItemSelected(contextItem(rows.getChildAt(0), R.string.audio_context_menu_stream))));
	}

	@Test
	public void rowOpensItsEpisodeWhosePlayPauseSeekAndRewindActOnTheService() throws Exception {
		startList();
		Podcast31141_Episode episode = harness.openEpisode(list.get(), 0, Podcast31141_Episode.class);
		assertEquals("First", text(episode, R.id.title_text));
		assertEquals("1 of 2", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).length() > 0);
		assertTrue(text(episode, R.id.description_text).contains("One"));
		// 62 × 60 + 3 = 3723, the duration PlaylistManagerTest expects for the first item.
		assertEquals("62:03", text(episode, R.id.time_total));

		final AudioService audio = harness.audio.get();
		episode.findViewById(R.id.play).performClick();
		harness.await(() -> audio.isPlaying());
		assertEquals("First", audio.getCurrentItem().title);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// A user move of the seek bar to 30000 sets the playback position there; two seconds of
		// looper time then let playback run past it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(audio.getCurrentPosition() > 30000);
		// The service's position broadcasts move the seek bar and the time on.
		assertTrue(seekBar.getProgress() > 30000);
		// The current time label shows the same formatted value as the bar's progress.
		assertEquals(TimeFormatter.formatTime(seekBar.getProgress()), text(episode, R.id.time_current));

		shadowOf(episode).clickMenuItem(R.id.rewind);
		shadowOf(Looper.getMainLooper()).idle();
		// A bound under 500 ms rather than 0 leaves room for playback that has already moved on.
		assertTrue(audio.getCurrentPosition() < 500);
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		harness.await(() -> audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadModePlaysAfterTheDownloadAndDeleteRemovesIt() throws Exception {
		// commit writes synchronously, so the list reads DOWNLOAD as its default play mode when it
		// starts.
		PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		startList();
		Podcast31141_Episode episode = harness.openEpisode(list.get(), 1, Podcast31141_Episode.class);
		// Records every status text in order, since the download progress lines are replaced
		// before the test can look.
		final List<String> status = new ArrayList<String>();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s) { status.add(s.toString()); }
		});
		final AudioService audio = harness.audio.get();
		final AudioCacheService cache = harness.cache.get();
		// The URI the cache keys the second episode's file by, under the harness's current port.
		final String uri = "http://127.0.0.1:" + AppHarness.port + "/Podcast31141/two.mp3";
		episode.findViewById(R.id.play).performClick();
		harness.await(() -> audio.isPlaying());
		// In download mode play first downloads the episode and then plays the cached file rather
		// than streaming it.
		assertTrue(audio.isPlayingFromCache());
		assertTrue(status.toString(), status.stream().anyMatch(s -> s.matches("Downloading .+ of .+")));
		assertEquals(3, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
		final File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		// The delete item is on the context menu of the buttons view; the wait covers both the
		// file and the cache's record.
		episode.onContextItemSelected(contextItem(episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete));
		harness.await(() -> !file.exists() && !cache.isCached(uri));
		assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
	}
}
