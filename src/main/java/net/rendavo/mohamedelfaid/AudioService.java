/*
 * A started and bound service that owns one MediaPlayer at a time. Start requests arrive in
 * onStartCommand; play and playTrack release the old player, pick the source (asset, cached
 * download, local file or network) and prepare asynchronously, and onPrepared starts playback.
 * Every state change goes through setState, which broadcasts it, copies it onto the playlist, runs
 * the once-a-second position updates and switches the foreground notification. The static hooks
 * let playlist managers on worker threads deliver playlists; they post to the main-thread handler,
 * so all state is touched on one thread.
 */
package net.rendavo.mohamedelfaid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it to hand over their playlist and
 * read its state, and start it with PLAY, PAUSE, STOP, previous and next requests; it reports by
 * local broadcast, moves on when a track ends by the playlist's repeat mode and order, and stays in
 * the foreground with a notification while it plays. A PLAY from a notification or a finished
 * download may name a playlist the service does not hold: it then asks the playlist manager to load
 * it and plays once the manager hands it over (onPlaylistLoaded).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/** Mixed case: the names travel in the STATE extra and are parsed back with valueOf. */
	public enum PlaybackState {
		Playing,
		Paused,
		Stopped,
		/**
		 * Set once a player exists and prepareAsync has begun; it becomes Playing in onPrepared.
		 */
		Preparing
	}

	private static final String PREFIX = "net.rendavo.mohamedelfaid.";
	/**
	 * Actions handled in onStartCommand; screens get them through the get…Action methods rather
	 * than the strings.
	 */
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_FILE = PREFIX + "extra.FILE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app's process see them,
	 * each with CATEGORY_DEFAULT added by broadcastIntent.
	 */
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The channel AudioCacheService creates, with the same id and name: one audio channel. */
	private static final String NOTIFICATION_CHANNEL = "audio_cache";
	/**
	 * getCachedPath uses the map AudioCacheService has registered under this name. Remote tracks
	 * are played from their downloads only while that map is registered.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * POSITION_CHANGED is sent at most once a second, and only while playing.
	 */
	private static final int POSITION_INTERVAL_MS = 1000;

	/** The running service, for the playlist managers' hooks, which run on their worker threads. */
	private static volatile AudioService instance;

	/** Player type of the screen that plays through the service; the podcast screens use 2. */
	public int playerType;
	/** Index of the track in the service's playlist, -1 for none. */
	public int currentTrackIndex = -1;

	/**
	 * Bound to the main looper, so work posted from the playlist managers' threads runs on the
	 * same thread as the service's lifecycle calls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer. The position, duration and seek
	 * methods check it before touching the player.
	 */
	private boolean prepared;
	/**
	 * Set for sources passed to the player as a uri string and cleared by releasePlayer.
	 */
	private boolean streaming;
	private boolean playingFromCache;
	/** Screens mark the service active when they hand it their playlist. */
	private boolean notificationEnabled;
	/** Position to start from once the player is prepared. */
	private int pendingSeek;
	/** A PLAY waiting for the manager to load its playlist: the id, track and position asked. */
	private String waitingPlaylistId;
	/**
	 * Meaningful only while waitingPlaylistId is not null.
	 */
	private int waitingTrackIndex;
	private int waitingSeek;

	/**
	 * Reposts itself each second only while the state is Playing. setState removes any pending run
	 * before reposting on a move to Playing, so at most one chain runs.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
				// Playing is only ever set with a prepared player, so this is a real position, not
				// -1.
				intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
				intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** Called by a playlist manager once it has read a playlist from its file. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once into a local, so onDestroy clearing instance cannot make it null between the
		// check and the post.
		final AudioService service = instance;
		if ((service != null) && (loaded != null)) {
			// Hands the playlist to the main thread, where playlistLoaded checks it against the
			// request still waiting.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistLoaded(loaded);
				}
			});
		}
	}

	/**
	 * Called by a playlist manager with the playlist it has just expanded. A service holding an
	 * older copy of it takes the new one, so it plays the added tracks. The new copy may hold other
	 * tracks at the indices, so a PLAY waiting for this playlist no longer knows which track it
	 * meant and is dropped.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if ((service != null) && (expanded != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// equals is called on the expanded id, so a null waiting id never matches.
					if ((expanded.id != null) && expanded.id.equals(service.waitingPlaylistId)) {
						service.waitingPlaylistId = null;
					}
					// isSameAs decides that the expansion is a copy of the held playlist;
					// setPlaylist then moves the index to the current track in the copy.
					if (expanded.isSameAs(service.playlist)) {
						service.setPlaylist(expanded);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any start or bind is delivered, so the static hooks reach the service from
		// here until onDestroy.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android 8; before that, the builder's channel id is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and with no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a binder built on this service, through which bound screens call its
		// public methods directly.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as an unknown action and only returns START_NOT_STICKY. Because
		// of that value, the system does not restart the service after killing it; it waits for
		// the next request.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// The playlist object is shared with screens, so its index may have moved. It is
				// reset to the playing track before stepping.
				playlist.setCurrentIndex(currentTrackIndex);
				// When advance or previous reports false, there is nowhere to move and playback is
				// left as it is.
				boolean moved = ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceReason.MANUAL)
						: playlist.previous();
				if (moved) {
					playTrack(playlist.getCurrentIndex(), 0);
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The position chain is stopped before the player goes, so no update reads a released
		// player.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		// Cleared only when it still points here, so a newer instance is not unhooked.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX from SEEK_TO. The paused or playing track is resumed where it is unless a
	 * position is given. A playlist named by PLAYLIST_ID that the service lacks is loaded first.
	 */
	private void play(Intent intent) {
		// Without the extras, the previous player type is kept and the index falls back to the
		// playlist's current index, or to 0 when there is no playlist.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A load happens only when both the id and the PendingIntent are given and the held
		// playlist is missing or has another id. For example, a PLAY for playlist B while A plays
		// stores B's index and seek, sends the intent, and leaves A playing until B arrives.
		if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			waitingPlaylistId = playlistId;
			waitingTrackIndex = index;
			waitingSeek = seek;
			try {
				// send is asynchronous; the playlist comes back later through onPlaylistLoaded.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				waitingPlaylistId = null;
				broadcastError(e.toString());
			}
			return;
		}
		// Any request handled directly cancels a PLAY still waiting for its playlist, so a late
		// load cannot override it.
		waitingPlaylistId = null;
		// Same track, prepared and not stopped: no restart. A PLAY without SEEK_TO while paused
		// continues from where it paused, and a playing track is left alone unless SEEK_TO is
		// given; the default seek of 0 is never applied here.
		if ((index == currentTrackIndex) && prepared && (state != PlaybackState.Stopped)) {
			if (intent.hasExtra(EXTRA_SEEK_TO)) {
				player.seekTo(seek);
			}
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playTrack(index, seek);
	}

	private void playlistLoaded(Playlist loaded) {
		// A load that no PLAY is waiting for, or whose request has been superseded, is ignored.
		if ((waitingPlaylistId != null) && waitingPlaylistId.equals(loaded.id)) {
			waitingPlaylistId = null;
			setPlaylist(loaded);
			playTrack(waitingTrackIndex, waitingSeek);
		}
	}

	/** Starts preparing the track; it plays once prepared (onPrepared). */
	private void playTrack(int index, int seekMs) {
		// When the playlist gives no item for the index, the current player and state are left
		// untouched.
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Releasing first also clears prepared, streaming and playingFromCache before the new
		// source sets them again.
		releasePlayer();
		// Compared before currentTrackIndex is overwritten, so restarting the same index sends no
		// TRACK_CHANGED.
		boolean trackChanged = index != currentTrackIndex;
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		pendingSeek = seekMs;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Only remote tracks consult the download cache, and a cached copy is preferred over
			// the network.
			String cachedPath = item.isRemote() ? getCachedPath(item.uri) : null;
			if (item.isAsset()) {
				// Assets are opened under the playlist's folder: folder "show" and uri "ep1.mp3"
				// open "show/ep1.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The player does not need the descriptor after setDataSource returns, so it is
				// closed straight away.
				descriptor.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
				playingFromCache = true;
			} else if (item.isLocalFile()) {
				// A file: uri is turned into its path; an absolute path is passed as it is.
				player.setDataSource(item.uri.startsWith("file:") ? android.net.Uri.parse(item.uri).getPath() : item.uri);
			} else {
				// Whatever is left (a remote track without a download, or any other scheme) is
				// handed to the player as a uri and counts as streaming.
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation continues in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened stops playback completely, including leaving the
			// foreground and calling stopSelf, before the error is broadcast.
			stopPlayback();
			broadcastError(getString(R.string.unable_to_play, item.uri));
			return;
		}
		// Sent before the Preparing state, so screens move their selection before the state change
		// arrives.
		if (trackChanged) {
			Intent intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			broadcastManager.sendBroadcast(intent);
		}
		setState(PlaybackState.Preparing);
		// Sent after Preparing is set, when getNowPlayingText already names the new track.
		broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	/** The downloaded copy of a remote track, or null when it is not in the cache. */
	private String getCachedPath(String uri) {
		// Looked up on every call. It is null until AudioCacheService registers the map, and the
		// track then streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		return ((cache != null) && cache.isCached(uri)) ? cache.getFilePath(uri) : null;
	}

	private void pause() {
		// Only a playing track pauses. During Preparing the request is ignored and the track still
		// starts once prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stopPlayback() {
		releasePlayer();
		// Read before setState changes it, so NOW_PLAYING_TEXT_CHANGED is sent only on a real
		// stop, while STATE_CHANGED is sent every time.
		boolean wasStopped = state == PlaybackState.Stopped;
		setState(PlaybackState.Stopped);
		if (!wasStopped) {
			broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
		// Ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		playingFromCache = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A pending seek of 0 or less is skipped, because the player already starts at 0.
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		// setState right after starting puts the service in the foreground with the playing
		// notification.
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Realigns the playlist's index with the finished track before asking it for the next one.
		playlist.setCurrentIndex(currentTrackIndex);
		// COMPLETED lets the playlist apply its repeat mode and order. When it reports false,
		// playback and the service stop.
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex(), 0);
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String uri = getCurrentItem().uri;
		stopPlayback();
		broadcastError(getString(R.string.unable_to_play, uri));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Records the state on the service and its playlist, tells the screens, runs the position
	 * updates while playing and keeps the service in the foreground while a track plays.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Screens holding the same Playlist object can read the state from it without a
			// broadcast.
			playlist.playerState = newState;
		}
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcastManager.sendBroadcast(intent);
		// Any running position chain is cut on every state change and restarted only for Playing.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		if ((newState == PlaybackState.Playing) || (newState == PlaybackState.Preparing)) {
			// Preparing already counts, so the notification appears as soon as a track starts
			// loading.
			startForeground(R.id.audio_playback_notification, buildNotification());
		} else {
			// Pause keeps the notification (false); Stop removes it (true).
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	/** Shows what plays; a tap opens the podcast's list screen, named by the playlist's tag. */
	private Notification buildNotification() {
		Intent open = new Intent();
		// The target is PREFIX plus the playlist's classNameSuffix: suffix "X" opens
		// net.rendavo.mohamedelfaid.X.
		open.setClassName(this, PREFIX + playlist.classNameSuffix);
		open.putExtra("fromNotification", true);
		// Request code 0 and no flags, so for the same target screen an existing PendingIntent is
		// reused as it is.
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setOngoing(true)
				.build();
	}

	private Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastError(String message) {
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes over a screen's playlist. A new copy of the playlist keeps the track that plays: the
	 * index follows that track into the new copy.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// An identity check: handing over the same object keeps the index. A different object has
		// the current track found again with indexOf, which gives -1 when the track is absent; if
		// the playing track sits at 5 in the new copy instead of 3, the index becomes 5.
		if (newPlaylist != playlist) {
			// Taken from the old playlist before it is replaced.
			AudioItem current = getCurrentItem();
			playlist = newPlaylist;
			currentTrackIndex = (newPlaylist != null) ? newPlaylist.indexOf(current) : -1;
		}
		if (newPlaylist != null) {
			// Applied even when the same object is handed over again.
			newPlaylist.playerState = state;
		}
	}

	/** Never null: AudioItem.empty() when no track is current. */
	public AudioItem getCurrentItem() {
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
		return (item != null) ? item : AudioItem.empty();
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void setNotificationEnabled(boolean enabled) {
		notificationEnabled = enabled;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Playing a remote track over the network. */
	public boolean isStreaming() {
		// Both flags are cleared on release; the state check also limits them to a track that is
		// loading, playing or paused.
		return (state != PlaybackState.Stopped) && streaming;
	}

	/** Playing a remote track from its downloaded copy. */
	public boolean isPlayingFromCache() {
		return (state != PlaybackState.Stopped) && playingFromCache;
	}

	public boolean hasNowPlaying() {
		return state != PlaybackState.Stopped;
	}

	/** The current track's title, or the no_track text when nothing plays. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		// Compared by identity with the shared empty item.
		if (!hasNowPlaying() || (item == AudioItem.empty())) {
			return getString(R.string.no_track);
		}
		// A track without a title shows its uri.
		return (item.title != null) ? item.title : item.uri;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		// The player is never asked before it is prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Length in ms, 0 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	/** Before the track is prepared, the position is kept and applied once it is. */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		} else {
			// Applied in onPrepared. If no track is loading, the next playTrack overwrites it with
			// its own seek.
			pendingSeek = ms;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
