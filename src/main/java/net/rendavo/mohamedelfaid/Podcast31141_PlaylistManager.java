/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each step's status in a private SharedPreferences file, and reports results through
 * in-process LocalBroadcastManager broadcasts. Load reads a stored playlist and checks its age.
 * Expand rebuilds currentPlaylist with tracks taken from four string-array resources. Save writes
 * a playlist to a named file. Cancel is handled in onStartCommand on the main thread, so it takes
 * effect while a queued request is still running. The static currentPlaylist and the persisted
 * status let other components read results through the static helpers without binding to the
 * service.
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

public class Podcast31141_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The preferences file name is the action prefix without its trailing dot; readStatus and
	 * saveStatusPref must both use this same name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREF = "STATUS";

	private static final String EXTRA_PREFIX = "net.rendavo.mohamedelfaid.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Shared across the process: set by setCurrentPlaylist and by the loaded and expanded
	 * broadcasts, and read by expand and save as their input.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a store of any age; the 24-hour default in
	 * onHandleIntent applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when no status has been saved yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast31141_PlaylistManager() {
		super("Podcast31141_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand in progress instead of waiting behind it; the cancel intent still goes to super
		// and is later ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 3600 * 1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel can arrive during the read by any of three routes, so each flag is
					// checked before success or failure is reported.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Receivers get the status that loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// With a null or empty filename nothing is read, and the error broadcast omits
					// the filename when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist, so a later change to currentPlaylist
				// does not affect this expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// Missing ids default to 0; each id must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException otherwise.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistBuilder(playlistToExpand.id,
											playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] filesArray =
										resources.getStringArray(filesResId);
                                final String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);
                                // The builder gets the id and title from its constructor; these
                                // copies carry the rest of the playlist's metadata over to the
                                // expanded playlist.
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.link = playlistToExpand.link;
								playlist = playlistExpander.addTracks(
                                        filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The playlist stays null when resources are missing, which is reported as
					// ERROR_EXPANDING unless the expander was cancelled.
					if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							// The broadcast also replaces currentPlaylist, so a save requested
							// afterwards writes the expanded playlist.
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a blank filename ends as
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Under any other status, a store that is still
		// loading or saving is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			boolean loading = playlistLoader.isLoading();
			boolean saving = playlistLoader.isSaving();
			if (loading || saving) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Captured before the read, so the age is measured from when this request started.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					// Verify the age of the store.
					long elapsed = now - playlistLoader.timestamp;
					if ((maxAgeMilliSecs <= 0) ||
							((elapsed >= 0) && (elapsed <= maxAgeMilliSecs))) {
						// Only a fresh playlist is returned; a stale store yields null, which
						// onHandleIntent reports as not loaded.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces playlistLoader, so a cancel or onDestroy acts on this write.
				playlistLoader = new Playlist.PlaylistStore(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.write(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// success is set only after write returns without throwing.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent result = new Intent();
			result.setAction(ACTION_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent result = new Intent();
			result.setAction(ACTION_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; a null filename
	 * or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	private void saveStatusPref(final String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and onDestroy, and persists it for the static read
	 * helpers.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatusPref(STATUS_PREF, status);
	}

	// BROADCAST API
	// Each of these broadcasts contains the following in the Intent:
	// ACTION_PLAYLIST_NOT_LOADED <status, filename>
	// ACTION_PLAYLIST_LOADED <filename, playlistId>
	// ACTION_PLAYLIST_EXPANDED <playlistId>
	// ACTION_PLAYLIST_SAVED <filename>
	// ACTION_ERROR <status, filename (optional), playlistId (optional)>
}
