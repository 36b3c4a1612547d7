/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from the intent action in onHandleIntent and reporting each outcome through
 * local broadcasts. Every step records its status both in a field and in a private
 * SharedPreferences file, so the static status queries work without a running service. The loaded
 * or expanded playlist lives in a static field: expanding builds on it, saving writes it, and
 * callers read or replace it through getCurrentPlaylist and setCurrentPlaylist. Cancel requests
 * are handled in onStartCommand on the main thread, which sets a volatile flag and cancels the
 * current loader or expander before the worker checks them.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 * <p/>
 */
public class Podcast_1593088279_0879e62cad_PlaylistManager extends IntentService {

	/**
	 * Actions this service accepts; all share the prefix returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys used both in incoming requests and in outgoing broadcasts, notably
	 * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID.
	 */
	private static final String EXTRA_PREFIX = "net.rendavo.mohamedelfaid.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Used only when a load intent carries no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000L; // One day
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	private static final String NAME = "Podcast_1593088279_0879e62cad_PlaylistManager";
	/**
	 * Preferences file and key under which setStatus stores the status name that getStatus reads
	 * back.
	 */
	private static final String PREF_FILE = "net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
	 * when no service is running.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast_1593088279_0879e62cad_PlaylistManager() {
		super(NAME);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1593088279_0879e62cad_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on failure and leaves the reason in status as ERROR_LOADING, STALE or
	 * NOT_FOUND, or FRESH on success. Example: with a limit of 86,400,000 ms and a file stamped 25
	 * hours ago, the age is 90,000,000 ms, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The clock is read before the read begins, so the time spent reading does not
				// count towards the file's age.
				long v_currentTimeMillis = System.currentTimeMillis();
				loader.read(this, p_filename);
				// Reported here as ERROR_LOADING; onHandleIntent then sees loader.isCancelled and
				// replaces the status with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long v_fileAge = v_currentTimeMillis - loader.timestamp;
				if (p_maxAgeMillisecs > 0l) {
					// A negative age means the stored timestamp lies in the future, and that file
					// is treated as stale as well.
					if (v_fileAge < 0 || v_fileAge > p_maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been written; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper p_context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences v_prefs = p_context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (v_prefs != null && v_prefs.contains(PREF_STATUS)) {
			String statusVal = v_prefs.getString(PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusVal);
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always sent; the filename and the playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String p_playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (p_playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after it returns
	 * sees the new value.
	 */
	private void saveStatus(String p_key, PlaylistStatus p_status) {
		SharedPreferences v_prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (v_prefs != null) {
			SharedPreferences.Editor editor = v_prefs.edit();
			if (editor != null) {
				editor.putString(p_key, p_status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist p_currentPlaylist) {
		currentPlaylist = p_currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// With the status already SAVING, onDestroy leaves this store uncancelled so the write
			// can finish.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so the broadcasts and the static queries
	 * report the same status.
	 */
	private void setStatus(PlaylistStatus p_status) {
		this.status = p_status;
		saveStatus(PREF_STATUS, p_status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored value, so they keep reporting LOADING or EXPANDING after the service
	 * is gone until a later step writes another status.
	 */
	static boolean isExpanding(ContextWrapper p_context) {
		return getStatus(p_context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status = getStatus(p_context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status = getStatus(p_context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper needs it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// If not writing to the playlist file, ask the loading thread to stop. If writing to the
			// playlist file, allow it to finish writing.
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method
	 * returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from the local file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is missing; createLoadIntent always
				// sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel from any source (the flag, the loader, or an expander left from an
				// earlier expand) overrides whatever the load produced.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				/* Don't report the result if loading was cancelled. */
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Builds a new playlist with the current playlist's id, title and details, plus
				// tracks from four string-array resources whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				// All four ids must be supplied: a missing one defaults to 0, which getStringArray
				// cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Saving happens only with a non-empty filename and the flag set; a null filename
				// passes this test, and savePlaylist then turns it into ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Don't expand if the service was cancelled. */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
						if (expander != null) {
							Playlist tmpPlaylist = null;
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = initialPlaylist.description;
							expander.imageUrl = initialPlaylist.imageUrl;
							expander.author = initialPlaylist.author;
							expander.link = initialPlaylist.link;
							tmpPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							if (tmpPlaylist != null) {
								playlist = tmpPlaylist;
							}
						}
					}
				}
				// Checked after the build, so a cancel that arrives during the build discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the stored status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist to the local file.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work. The flag is never reset in this instance, so loads
	 * and expands that follow are reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
