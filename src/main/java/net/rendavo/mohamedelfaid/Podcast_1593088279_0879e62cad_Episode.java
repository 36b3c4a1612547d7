/*
 * Shows one podcast episode from a playlist and keeps its player controls in step with two bound
 * services: AudioService for playback and AudioCacheService for downloads, cache status and saved
 * resume positions. onCreate inflates the control strip and wires the play, pause and context-menu
 * views. onStart then resolves the playlist and trackIndex, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers. The playlist, trackIndex, the two service references and the lazily cached views
 * are shared by the service connections, the receivers and the menu handlers. Each of these
 * re-derives the seek bar, status line, play/pause buttons and menu items from the shared state.
 */
package net.rendavo.mohamedelfaid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1593088279_0879e62cad_Episode extends AndromoActivity {

	/**
	 * One listener instance of each kind serves three places: onCreate attaches them to the play
	 * and pause buttons, and setPlayPauseVisible gives the buttons container whichever one matches
	 * the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Syncs the seek bar, time labels and play/pause buttons with the bound player. The player's
	 * duration and position are read only when the service has prepared this same episode; in that
	 * case the once-a-second progressUpdater is also started if audio is playing. Otherwise the
	 * position saved in the cache service for the episode's uri is shown. Nothing happens until
	 * audioService is set, so onServiceConnected and startAndBindService call this again. The drag
	 * listener is installed afresh on each call.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null) {
				boolean playingPlaylist = false;
				boolean isCurrentTrack = false;
				// playlist.isSameAs decides whether the service plays this same playlist. A matching
				// index alone is not enough, because another podcast's playlist can sit at the
				// same index.
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					playingPlaylist = true;
				}
				// Both tests are required: being on the same playlist but at another index must
				// not let this page read the player.
				if (playingPlaylist && audioService.currentTrackIndex == trackIndex) {
					isCurrentTrack = true;
				}
				// From here to the else, the player is on this episode; the else covers an
				// unprepared player, another episode and another playlist alike.
				if (audioService.isPrepared() && isCurrentTrack) {
					// showTrack sets the same maximum from item.duration times 1000, so the bar
					// always works in the unit of getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					int seekPosition = audioService.getCurrentPosition();
					// A zero or negative position shows 0:00 directly and does not go through
					// formatTime.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Only a playing service starts the update chain; when paused, the bar stays
					// at the position just read.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Falls back to the saved resume point. For example, a stored 125000 puts the
					// bar at 125000 and the label at formatTime(125000). With no cache service or
					// no item, the bar is zeroed below and the time label keeps its old text.
					AudioItem current = null;
					if (playlist != null) {
						current = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && current != null) {
						int progress = audioCacheService.getProgress(current.uri);
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else {
						seekBar.setProgress(0);
					}
				}
				// The listener acts only on user drags. The setProgress calls from
				// progressUpdater, POSITION_CHANGED and restoreSeekProgress arrive with fromUser
				// false, so they do not seek the player again or rewrite the stored progress.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean playingPlaylist = false;
							if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
								playingPlaylist = true;
							}
							// The player is sought only when it holds this episode. Otherwise a
							// drag just moves the label and the stored resume point, and
							// startPlayback later sends that point as SEEK_TO.
							if (playingPlaylist && audioService.currentTrackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								// The dragged value becomes the episode's stored resume point even
								// when the player is elsewhere.
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {

					}
				});
				// Pause shows only while the service is actually playing this episode; a paused
				// session or another episode shows play.
				boolean showPause = false;
				if (audioService.isPlaying() && isCurrentTrack) {
					showPause = true;
				}
				setPlayPauseVisible(showPause);
			}
		}
	}

	/**
	 * Looks up time_current on first use and caches the view. The blinker and stopBlink read the
	 * same field, so blinking only has an effect after this has run at least once. A layout
	 * without the view makes the method a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Same lazy lookup for the total-time label. Unlike seekBar and statusText, this field is not
	 * cleared in onStop.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	// Toggles the current time text on and off while blinking.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// With no cached time view, ticks do nothing and timeVisible is not flipped.
			if (timeCurrentText != null) {
				// The stored flag is applied first and then inverted, so successive ticks
				// alternate between visible and invisible.
				if (timeVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing, and the chain ends at the first
	 * tick where it is not. Paused passes the outer check, so one last tick after a pause still
	 * writes the final position. The position is written only when the service is on this playlist
	 * and index, but the chain keeps running while it is on another episode.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playingPlaylist = false;
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					playingPlaylist = true;
				}
				boolean isCurrentTrack = false;
				// Unlike setupSeekBar, the index is tested separately and combined with the
				// playlist match at the if below.
				if (audioService.currentTrackIndex == trackIndex) {
					isCurrentTrack = true;
				}
				if (playingPlaylist && isCurrentTrack) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatTime(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Shows the episode at the given index. An index with no item leaves the page and trackIndex
	 * unchanged, so trackIndex only ever holds an index that resolved to an item.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String timestamp = item.pubDate;
				String dateText = "";
				// A parseable pubDate becomes a span relative to now, with minute granularity and
				// abbreviated month and relative words. An unparseable one is shown as the raw
				// string. A null or empty one leaves the date empty, and that hides the date view.
				if (timestamp != null && timestamp.length() > 0) {
					Date date = DateParser.parse(timestamp);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = timestamp;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				// trackIndex was assigned just above, so this branch always runs. It formats
				// x_of_y with trackIndex + 1 and the playlist size: index 1 of a ten-item playlist
				// passes 2 and 10.
				if (trackIndex != -1 && playlist != null) {
					String trackDesc = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(trackDesc);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null) {
					// Only null is replaced by the no_description string; an empty description is
					// shown as is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descText.setText(description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status line first shows the cache state. The download progress bar stays
				// visible only for an episode still DOWNLOADING, so moving to another episode does
				// not keep the previous episode's bar.
				refreshCacheStatus(item.uri);
				CacheItem.CacheState state = getCacheState(item.uri);
				if (state != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Applied only when the cache service is bound and has a positive value; otherwise
				// the bar keeps its current value.
				restoreSeekProgress(item.uri);

				// item.duration is in seconds. For example, 90 shows formatSeconds(90) and sets
				// the max to 90000, matching the millisecond positions the bar gets elsewhere. A
				// duration of zero or less keeps the previous total text and max.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// These refreshes come last so they read the new trackIndex and the cache status
				// set above.
				updateGotoCurrentTrackItem();
				updateMenuItems();
				updateControlsState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppHelper.getAnalyticsName(this, sourceId)).append(")");
			}
		}
	}

	/**
	 * At most one of play and pause is visible. A click on the buttons container does what the
	 * visible button would do: pause while playing, play otherwise. Views are fetched lazily, so a
	 * missing view is simply skipped.
	 */
	private void setPlayPauseVisible(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps the bound service's reported playback state onto the controls. It uses the same mapping
	 * as the STATE_CHANGED branch of AudioServiceReceiver, but applies whatever state the service
	 * reports without comparing items. Without a bound service it does nothing.
	 */
	private void updateControlsState() {
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlink();
				String uri = getCurrentUri();
				// The cache state takes precedence: for example, DOWNLOADED stays on the status
				// line while playing. PLAYING is used only when the cache reports NONE, which
				// includes an unbound cache service.
				CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
				setStatusText(cacheState);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				// Paused makes the elapsed time blink until a later state calls stopBlink.
				startBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				// Stopped zeroes the bar and the label; the bar's maximum is left as it was.
				resetSeekBar();
				stopBlink();
				String uri = getCurrentUri();
				CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
				setStatusText(cacheState);
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				// Buffering is shown only for a remote episode that is not in the cache, or when
				// the cache service is unbound. Local or cached episodes keep whatever status text
				// they had.
				if (playlist != null) {
					AudioItem libItem = playlist.getItem(trackIndex);
					if (libItem != null && libItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(libItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Lazily refetches the seek bar, because onStop sets seekBar to null. Callers then use the
	 * field directly after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Current bar value, which startPlayback sends as SEEK_TO and stores as progress. It is 0 when
	 * the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Uri of the shown episode, or an empty string when there is no playlist or trackIndex
	 * resolves to no item. Every receiver checks that its broadcast uri is non-empty before
	 * comparing, so an empty result matches no broadcast.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Uses the playlist's own current index and does not consult the service, unlike
	 * isPlayingCurrentTrack, which compares the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
			return true;
		}
		return false;
	}

	/**
	 * True only with a bound service holding this playlist at this episode's index. It does not
	 * check whether audio is playing, so callers add isPlaying or isPaused themselves.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean isCurrentTrack = false;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			if (audioService.currentTrackIndex == trackIndex) {
				isCurrentTrack = true;
			}
		}
		return isCurrentTrack;
	}

	/**
	 * Checks only that the bound service holds this playlist, whichever episode is current and
	 * whether or not it is playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			isCurrentPlaylist = true;
		}
		return isCurrentPlaylist;
	}

	/**
	 * False when the cache service is unbound; otherwise true for QUEUED and DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED episode gives false here. updateMenuItems uses
	 * this for the cancel item.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		if (state == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * False with no cache service and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Every other
	 * state, such as NONE, PAUSED or STREAMING, allows a download.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED ||
			state == CacheItem.CacheState.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Acts only when the service holds this playlist at this episode. The cache entry is marked
	 * PAUSED first, then the PAUSE action goes to the service as a start intent instead of a
	 * direct call.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = false;
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				isCurrentTrack = true;
			}
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Set by audioCacheConnection; cleared on disconnect and in onStop. Cache-related helpers
	 * check it for null and fall back to intents or defaults.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Set when onStart asks for the bind and kept until onStop, so a second onStart before the
	 * connection arrives does not bind again. onStop unbinds when either this flag or
	 * cacheServiceBound is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheStartRequested;

	/**
	 * When the cache service connects, the shared cache file is selected and this podcast's cache
	 * file is merged in. If the playlist resolves the shown episode, its cache status is then
	 * shown and its saved resume point restored, followed by a menu refresh. The resume point is
	 * skipped while the playback service is on this episode, because setupSeekBar already shows
	 * the live position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If serviceRef.get() yields null, cacheServiceBound is still set but nothing else
			// happens, and cache helpers keep using their fallbacks.
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The same two calls, in this order, run in onStart when the cache service is
				// already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1593088279_0879e62cad_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						boolean serviceOnThisTrack = audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!serviceOnThisTrack) {
							restoreSeekProgress(item.uri);
						}
					}

					// Download, cancel and delete visibility depend on the cache state that is
					// only known from now on.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Shows the cached state of the given uri on the status line; without the cache service the
	 * line is left alone.
	 */
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			setStatusText(state);
		}
	}

	/**
	 * Only a positive stored value is applied, so zero or no stored progress leaves the bar
	 * unchanged instead of resetting it.
	 */
	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * NONE when the cache service is unbound, so callers cannot tell an unbound service from an
	 * untracked uri.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Returns the cached state unless it is NONE. For example, NONE with fallback PLAYING gives
	 * PLAYING, while DOWNLOADED with the same fallback gives DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = getCacheState(uri);
		if (state == CacheItem.CacheState.NONE) {
			return fallback;
		}
		return state;
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its label from getLabel.
	 * statusText is cleared in onStop, so the view is looked up again after a restart.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Free text on the same status view, so the next setStatusText call replaces it, and the
	 * reverse.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Always delivers the intent with startService. It binds only when not yet bound; when already
	 * bound no connection callback will follow, so the seek bar is refreshed here at once.
	 */
	private void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * Set once a bind to AudioService has been issued, possibly before it connects. Together with
	 * serviceBound it keeps onStart and startAndBindService from binding twice and tells onStop to
	 * unbind.
	 */
	private boolean bindRequested;
	/**
	 * Comes from the playlist manager, or is replaced by the service's own instance when both hold
	 * the same playlist.
	 */
	private Playlist playlist;
	private boolean serviceBound;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * Toggled by every blinker tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean timeVisible;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private AudioService audioService;
	/**
	 * -1 until an index resolves to an item in showTrack. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private int toolbarColor;

	/**
	 * When the playback service connects, the seek bar is synced and the playlists are reconciled.
	 * An empty service takes this playlist. A service holding the same playlist hands its instance
	 * to this activity. A different playlist is replaced only when it is not Preparing, Playing or
	 * Paused. Without a playlist of its own, the activity adopts the service's playlist if the
	 * player type and class name match.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// A null reference leaves serviceBound false, so a later startAndBindService binds
			// again.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			setupSeekBar();

			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty service has nothing to interrupt, so it takes this playlist with player
				// type 2, the value this activity also sends as PLAYER_TYPE.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSameAs(playingPlaylist)) {
						// From here on, this activity and the service share one Playlist object.
						playlist = playingPlaylist;
					}
					else {
						// Another playlist that is preparing, playing or paused is kept, so
						// opening this page does not displace it. startPlayback hands the playlist
						// over when the user presses play.
						if (playingPlaylist.playerState != AudioService.PlaybackState.Preparing &&
							playingPlaylist.playerState != AudioService.PlaybackState.Playing &&
							playingPlaylist.playerState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The goto item in onPrepareOptionsMenu depends on audioService, which has only
				// now been set.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// Blinking resumes when returning to a paused episode whose item the service
					// still holds.
					if (playlist.getCurrentIndex() == trackIndex &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			}
			else {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() > 0) {
					if (audioService.playerType == 2) {
						// Matches on the exact class name, or on this class name containing the
						// playlist's classNameSuffix.
						String activityClassName = Podcast_1593088279_0879e62cad_Episode.this.getClass().getName();
						if (activityClassName.equals(playingPlaylist.activityClassName) || activityClassName.contains(playingPlaylist.classNameSuffix)) {
							playlist = playingPlaylist;
							// Shows whatever episode the service's playlist reports as current.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the references are cleared; bindRequested stays set, so onStop still unbinds.
			serviceBound = false;
			audioService = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.AndromoActivityHelper navigationHelper = new AndromoActivity.AndromoActivityHelper();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Shows the playlist's current index, or a toast when it has none or there is no
			// playlist. The local trackIndex shadows the field, and showTrack assigns the field.
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// Calls the service directly when bound. Otherwise the same request goes out as a
			// DOWNLOAD intent with AUTOPLAY false, and startService creates the cache service if
			// needed.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// With the cache service unbound, cancel does nothing; there is no intent fallback as
			// there is for download and delete.
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			// The STOP intent is sent only when the service holds this playlist, whichever episode
			// it is on.
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Seeks the service to 0 whenever it holds this playlist and zeroes the stored
			// progress of the playlist's current item. The bar is reset only if the service is
			// also on the shown episode.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem current = playlist.getCurrentItem();
							if (current != null) {
								audioCacheService.setProgress(current.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()){
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			// Builds text like "T (A, B, date) uri", using only the parts that are present. For
			// example, artist A with no album and a parseable date gives "T (A, date) uri", and
			// album B with a date but no artist gives "T (B, date) uri". An unparseable date is
			// left out. Without a playlist, the activity title is shared with no uri.
			case R.id.share: {
				String title = getTitle().toString();
				if (playlist != null) {
					// A playlist with no item at trackIndex shares an empty title without a uri.
					title = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String timestamp = audioItem.pubDate;

						boolean hasArtist = false;
						if (artist != null && artist.length() > 0) {
							hasArtist = true;
						}
						boolean hasAlbum = false;
						if (album != null && album.length() > 0) {
							hasAlbum = true;
						}
						boolean hasTimestamp = false;
						if (timestamp != null && timestamp.length() > 0) {
							hasTimestamp = true;
						}

						if (hasArtist || hasAlbum || hasTimestamp) {
							String extra = title + " (";
							if (hasArtist) {
								extra += artist;
								if (hasAlbum) {
									extra += ", " + album;
								}
								if (hasTimestamp) {
									Date date = DateParser.parse(timestamp);
									if (date != null) {
										extra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else {
								if (hasAlbum) {
									extra += album;
									if (hasTimestamp) {
										Date date = DateParser.parse(timestamp);
										if (date != null) {
											extra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasTimestamp) {
									Date date = DateParser.parse(timestamp);
									if (date != null) {
										extra += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							title = extra + ")";
						}
						title += " ";
						title += audioItem.uri;
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text goes into the listening_to string and is sent as a plain-text
				// share intent.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static and shared by all instances. It gates the download entries in the context menu and
	 * every download, cancel and delete item in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Plays in the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Keeps references to the goto, download, cancel and delete items, so updateMenuItems can
	 * toggle them outside onPrepareOptionsMenu. Until this has run, those fields are null and
	 * updateMenuItems skips them. The method ends with the base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Starts the blinker; the blinking only shows once the time view has been cached by
	 * setCurrentTimeText.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the elapsed time visible, so a stop never leaves it hidden.
	 * With no cached time view, the blinker is not stopped at all.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set in onCreate from the activity index lookup; only showTrack reads it, for the analytics
	 * name.
	 */
	int sourceId = -1;

	/**
	 * The playlist and track are resolved before binding, because both connection callbacks read
	 * playlist and trackIndex. AudioService is only bound here, with a START intent carrying
	 * PLAYER_TYPE 2. The cache service is both started and bound, with BIND_IMPORTANT. Receivers
	 * are then registered, and setupSeekBar does nothing until the playback service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1593088279_0879e62cad_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int trackIndex = -1;
			// A trackIndex restored in onCreate or kept from an earlier start wins over the
			// intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Skips the bind while one is already pending or connected; onStop clears both flags, so
		// each start after a stop binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent startCacheIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheIntent);
			bindService(startCacheIntent, audioCacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1593088279_0879e62cad_cache.dat");
			}
		}

		// Each receiver is registered once per start; onStop unregisters it and sets it to null,
		// so the next start creates a new one. broadcastManager comes from onCreate.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// A no-op until the playback service is bound; the connection callback repeats it.
		setupSeekBar();
	}

	/**
	 * The control strip has to be inflated from its stub before the play, pause and container
	 * views can be found. All three are registered for the context menu, so a long press on any of
	 * them opens onCreateContextMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1593088279_0879e62cad_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking an
			// id from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(android.view.View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1) {
			sourceId = AppHelper.findActivityIndex(this, "net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad");
		}

		// On a fresh instance the playlist field is still null here, so the restored index is not
		// shown yet. onStart shows it once it has fetched the playlist, because a trackIndex other
		// than -1 takes precedence there.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1593088279_0879e62cad_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyToolbarColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so a recreated activity shows the same episode; -1 means none was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reuses this instance for a new request. It takes the manager's current playlist when there
	 * is one and shows TRACK_INDEX; -1 keeps the episode already shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1593088279_0879e62cad_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onDestroy() {
		// Stops the blinker before the activity is torn down.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The cache is saved first, while audioCacheService is still set. Both connections are then
	 * unbound and all flags cleared, so onStart rebinds. All three receivers are removed.
	 * statusText and seekBar are nulled and looked up again lazily after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, audioCacheService);

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheStartRequested) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly, then lets the default back handling run.
		finish();
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared helper with the "material" argument.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1593088279_0879e62cad_activity_title);
	}

	/**
	 * Entries are added only when the cache service and playlist are available. A remote episode
	 * not yet cached may get download, download-and-play, cancel, stream, pause and stop. A local
	 * or cached episode gets play, pause and stop instead. Rewind is offered when the bar is past
	 * 0, and delete when the episode is cached. Ids 11 to 19 are handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
					// Download entries need both the static switch and a downloadable state.
					if (downloadsEnabled) {
						if (isDownloadable(getCurrentUri())) {
							addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
						}
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					String uri = getCurrentUri();
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(uri);
						// Streaming is offered unless the episode is already streaming,
						// downloading, downloaded, playing or paused.
						if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED) {
							canStream = true;
						}
					}
					if (canStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService == null) {
						if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					}
					else {
						if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				// Rewind depends only on the bar's value, not on the service state.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isCached(getCurrentUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds the entry only when its id is not in the menu yet, so a repeated request for the same
	 * id, as for pause and stop, yields one entry.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * Cases 14, 15, and an 11 that found its item, break out of the switch to the analytics call
	 * at the end; the other cases return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case 11: {
				if (playlist != null) {
					AudioItem libItem = playlist.getItem(trackIndex);
					if (libItem != null) {
						// The PendingIntent gets a new request code from RequestCodes and plays
						// this playlist at trackIndex once the download is done.
						int requestId = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast_1593088279_0879e62cad.getPlayPendingIntent(this, playlist, trackIndex, libItem.title, requestId);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
						}
						else {
							intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentUri());
							intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", true);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						// break, not return, so this case also reaches the analytics call below.
						break;
					}
				}
				return true;
			}
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Streams regardless of the play-mode preference.
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 15: {
				// Uses the mode read from preferences in onStart.
				startPlayback(playMode);
				break;
			}
			case 16: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: {
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case 18: {
				// Same rewind as the options menu: it seeks whenever the service holds this
				// playlist and resets the bar only for the shown episode.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem current = playlist.getCurrentItem();
							if (current != null) {
								audioCacheService.setProgress(current.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()){
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * The goto item shows when the service holds this playlist, the playlist has a current index,
	 * and that index is not the shown one. The download, cancel and delete items are evaluated
	 * only with downloads enabled, the cache service bound and a playlist; otherwise all three are
	 * hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean sameAlbumPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(sameAlbumPlaying &&
					currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(currentUri)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				// Download needs a remote, uncached episode in a downloadable state.
				downloadItem.setVisible(canDownload && isDownloadable(currentUri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, this counts QUEUED as cancellable.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Default until onStart reads the preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Needs a valid trackIndex. When bound, the service first gets this playlist, player type 2
	 * and notifications. Local files and assets play directly. For remote episodes that are not
	 * live streams, with the cache service bound: a cached copy plays with PLAY; STREAM mode plays
	 * with PLAY; any other mode starts a download that plays on completion. Every play path sends
	 * the bar position as SEEK_TO.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setNotificationEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.uri)) {
								// Already in the cache: play the cached copy.
								Intent playIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
								// The same position is also stored as the episode's progress, so
								// the cache and the service start from one value.
								int seekPosition = getSeekPosition();
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// Shows STREAMING only when the service's current item is the
								// shown episode and it reports streaming; otherwise PLAYING.
								setStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBindService(playIntent);
								return;
							}
							if (playMode == PlayMode.STREAM) {
								Intent playIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// Shows PLAYING only when the service's current item is the shown
								// episode and reports playing from cache; otherwise STREAMING.
								setStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
									? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBindService(playIntent);
								return;
							}
							// Otherwise download the episode first.
							if (isDownloadable(item.uri)) {
								String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									// Without available storage, a toast explains why no download
									// started.
									if (CacheSettings.isStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										// startDownload returning false means the download could
										// not start; nothing else is changed. The play intent
										// fires once the file is in the cache.
										if (!audioCacheService.startDownload(uri, false, true, Podcast_1593088279_0879e62cad.getPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					// Local files and assets play at once; progress is stored only if the cache
					// service is bound.
					Intent playIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindService(playIntent);
				}
			}
		}
	}

	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onToolbarSwatchReady(int primary, int textColor) {
		// -1 keeps the current background colours. The text colour is always passed on to
		// applyToolbarColor, where -1 means it is derived from the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	/**
	 * Used unchanged when no text colour is passed and the theme gives no toolbar theme id.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * -1 derives a colour that contrasts with the toolbar theme's background. If the theme
	 * attribute resolves to 0, the previous tintColor stays. SRC_IN recolours the play and pause
	 * icons while keeping their shape, and the time, status, track and date texts use the same
	 * colour.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeAttributeId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId));
				tintColor = textColor;
			}
		}
		else {
			tintColor = textColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * Zeroes the bar and the label but leaves the bar's maximum as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Shows the goto item when a bound service holds this playlist and the playlist's current
	 * index differs from the shown one. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean gotoVisible = gotoCurrentTrackItem.isVisible();
			boolean newGotoVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistPlaying() && !isCurrentTrack()) {
					newGotoVisible = true;
				}
			}
			if (gotoVisible != newGotoVisible) {
				gotoCurrentTrackItem.setVisible(newGotoVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares only with the shown episode's uri and does not ask the service. A null or empty uri
	 * gives false.
	 */
	private boolean isNowPlaying(String uri) {
		if (uri != null && uri.length() > 0) {
			if (uri.equals(getCurrentUri())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lazily finds the download bar and hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the cached download, cancel and delete items directly and calls
	 * supportInvalidateOptionsMenu only if at least one visibility changed. Without the cache
	 * service or playlist, all three are hidden. Before onCreateOptionsMenu has run, the item
	 * fields are null and are skipped.
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
			boolean menuChanged = false;
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = false;
			if (item != null && item.isRemote() && !audioCacheService.isCached(currentUri)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				boolean previousVisible = downloadItem.isVisible();
				boolean visible = previousVisible;
				if (canDownload && isDownloadable(currentUri)) {
					visible = true;
				}
				else {
					visible = false;
				}
				if (visible != previousVisible) {
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean previousVisible = cancelDownloadItem.isVisible();
				boolean visible = previousVisible;
				// QUEUED does not count here, only DOWNLOADING.
				if (canDownload && isDownloading(currentUri)) {
					visible = true;
				}
				else {
					visible = false;
				}
				if (visible != previousVisible) {
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean previousVisible = deleteItem.isVisible();
				boolean visible = previousVisible;
				if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri())) {
					visible = true;
				}
				else {
					visible = false;
				}
				if (visible != previousVisible) {
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}

			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean menuChanged = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}

			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same container as onCreate once the base class signals a delayed
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reacts to playback broadcasts. A state change updates the controls only when it carries
	 * player type 2 and an item equal to the playlist's current item, and only while this page
	 * shows that index. Position changes for the shown uri move the bar and store the progress. A
	 * track change shows the new index, and an error shows the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && item != null &&
					playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the exact constant name: an unknown name throws
					// IllegalArgumentException and a missing STATE extra throws
					// NullPointerException.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						String uri = getCurrentUri();
						CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String uri = getCurrentUri();
						CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem libItem = playlist.getItem(trackIndex);
							if (libItem != null && libItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(libItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The goto item is re-evaluated only on Playing.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				}
				else {
					// Any state change for another player type or episode puts this page into a
					// stopped-looking state with play shown.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
				}
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
				// isNowPlaying only checks that the broadcast uri is the shown episode; the
				// position is stored as its resume point too.
				if (isNowPlaying(uri)) {
					int seekPosition = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, seekPosition);
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
			else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".equals(action)) {
				// Skips re-rendering when the index is already shown. An index with no item leaves
				// the page unchanged, as showTrack does.
				int trackIndex = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1593088279_0879e62cad_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles file-download broadcasts whose FROM_URI is the shown episode; all others are
	 * ignored. Progress updates the status text and the download bar, while cancel and error hide
	 * the bar. Each handled broadcast refreshes the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.TOTAL_BYTES", 0L);
						// With a known total, the status shows downloaded and total sizes and the
						// bar uses toProgressValue units for both values. The bar hides once
						// progress reaches the total. With an unknown total, only the downloaded
						// size is shown and the bar is left untouched.
						if (totalBytes > 0) {
							String text = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(text);
							int progressKb = TimeFormatter.toProgressValue(progressBytes);
							int totalKb = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								// For example, with progress and total giving equal values, the
								// bar is hidden; any smaller progress keeps it visible.
								downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
							}
						}
						else {
							String text = TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(text);
						}
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
						// A non-empty error message is shown through error_message; otherwise the
						// generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(text);
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts. LOADED refreshes the menu for the two cache files this
	 * activity selects. The other actions act only when their uri is the shown episode: they
	 * update the status line, hide the download bar where needed, store the DOWNLOADED state and
	 * refresh the menu.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILENAME");
				// Only the two files selected in audioCacheConnection and onStart trigger a
				// refresh.
				if (filename != null && (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast_1593088279_0879e62cad_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// The download bar is hidden and the menu refreshed before the DOWNLOADED
						// label is set.
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null) {
							if (playlist != null) {
								// -1 means the service is not on this episode, so only the status
								// is stored. Otherwise its position is stored together with
								// DOWNLOADED.
								int seekPosition = -1;
								if (isPlayingCurrentTrack()) {
									seekPosition = audioService.getCurrentPosition();
								}
								if (seekPosition != -1) {
									audioCacheService.setProgress(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// The deleted message stays for 4500 ms and is then replaced by a status
						// derived from the player, or from the cache when not playing or paused.
						// The menu is refreshed at the same time.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The runnable can run after onStop has cleared both services,
									// so each reference is checked at run time.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										}
										else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentUri()));
											}
										}
									}
									else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast_1593088279_0879e62cad_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							String text = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(text);
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other actions, this one carries its uri in the FILE extra.
				String uri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String statusName = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATUS");
						if (statusName != null) {
							// The STATUS extra must be an exact CacheState name; an unknown one
							// makes valueOf throw IllegalArgumentException.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
							setStatusText(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
