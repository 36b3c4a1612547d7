/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a stored
 * playlist with an optional age limit, expands the in-memory playlist with tracks from
 * string-array resources, and writes a playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so the static isX helpers can read
 * progress from any context. Each outcome goes out as a local broadcast carrying the filename, the
 * playlist id or the status name. The loaded or expanded playlist sits in a static field that
 * later expand and save intents start from, so a load or setCurrentPlaylist must come first.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the store or
 * builder that the worker is using.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists and broadcasts the outcome.
 */
public class Podcast_1593088272_4f1d6d64ca_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this stem, but extras use EXTRA_PREFIX, which has a
     * different stem, so receivers should match the constants rather than build names themselves.
     */
    private static final String ACTION_PREFIX = "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.";

    /**
     * Private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "net.rendavo.mohamedelfaid.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; onHandleIntent falls
     * back to one day when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Static, so it is shared by every instance and outlives a single service run within the
     * process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * It is set only in onStartCommand and never cleared in this class, so once a cancel arrives,
     * later load and expand intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Puts 0 as the max age, so loads started through this helper skip the age check instead of
     * getting the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1593088272_4f1d6d64ca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh; otherwise it returns null and
     * the status says why (STALE, NOT_FOUND or ERROR_LOADING). The new store is kept in the field
     * so a cancel can reach it during the read.
     */
    private Playlist loadPlaylist(String configFilename, long maxAgeMilliSecs) {
        long thisMoment;
        long ageMilliSecs;
        store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (store != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the age.
                thisMoment = System.currentTimeMillis();
                store.read(this, configFilename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old,
                    // age exceeds the limit, the status becomes STALE and null is returned.
                    ageMilliSecs = thisMoment - store.timestamp;
                    // A negative age means the stored timestamp lies in the future, which is
                    // treated as stale as well.
                    if (maxAgeMilliSecs > 0L
                            && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last value written even after the service has
     * stopped; it returns UNKNOWN when nothing is stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String configFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, configFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is taken from the field, so setStatus must run before this call for
     * receivers to see the right reason.
     */
    private void broadcastError(String configFilenameOrUri, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (configFilenameOrUri != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, configFilenameOrUri);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty target or a null playlist gives ERROR_SAVING plus an error broadcast without
     * touching the store; otherwise the store is replaced by one wrapping this playlist, and the
     * result is SAVED with a saved broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String configFilenameOrUri) {
        if (playlist == null || configFilenameOrUri == null
                || "".equals(configFilenameOrUri)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(configFilenameOrUri, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.write(this, configFilenameOrUri);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(configFilenameOrUri);
        } catch (IOException err) {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(configFilenameOrUri, null);
        }
    }

    /**
     * Every transition goes through here, keeping the field (read by the broadcasts) and the
     * persisted copy (read by the static helpers) in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare only the persisted value, so a status left at LOADING by a run that
     * ended early keeps them returning true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast_1593088272_4f1d6d64ca_PlaylistManager() {
        super("Podcast_1593088272_4f1d6d64ca_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and Android calls onCreate before delivering any
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while SAVING, so a write in progress is left to finish; a read
        // is stopped by setting its state to CANCELLED.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String configFilename;
        long ageMilliSecs;
        Playlist playlist;
        Intent broadcastIntent;
        Playlist currentPlaylist;
        int filesResourceId;
        int titlesResourceId;
        int descriptionsResourceId;
        int trackTypesResourceId;
        String playlistId;
        boolean savePlaylist;
        Resources resources;
        String[] filenames;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // already true during the read.
                setStatus(PlaylistStatus.LOADING);

                configFilename = intent.getStringExtra(EXTRA_FILENAME);
                ageMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (configFilename == null || "".equals(configFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(configFilename, null);
                    return;
                }

                playlist = loadPlaylist(configFilename, ageMilliSecs);

                // Cancellation wins over the result: even a playlist read successfully is dropped
                // and never published. The expander is whatever builder an earlier expand left, so
                // a builder cancelled earlier also makes this load report cancellation.
                if (cancelRequested || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(configFilename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        Podcast_1593088272_4f1d6d64ca_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, configFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, configFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, so the branch works on one snapshot
                // even if setCurrentPlaylist runs meanwhile.
                currentPlaylist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.currentPlaylist;
                playlist = null;
                playlistId = currentPlaylist != null ? currentPlaylist.id : null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // An absent resource id comes back as 0, which names no resource, so
                // getStringArray below throws for it.
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                configFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                savePlaylist = !"".equals(configFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before use, so onStartCommand and
                        // onDestroy can cancel it during addTracks or build.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            filenames = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expander.description = currentPlaylist.description;
                            expander.language = currentPlaylist.language;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // task was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Null here means getResources returned null or build produced nothing.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the built playlist. The static is replaced just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast_1593088272_4f1d6d64ca_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast, so listeners see EXPANDED first and
                // then SAVING and SAVED or an error.
                if (savePlaylist) {
                    savePlaylist(playlist, configFilename);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it writes whatever the static field holds, and a
                // null playlist yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                configFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast_1593088272_4f1d6d64ca_PlaylistManager.currentPlaylist, configFilename);
                return;
            }

            // The cancel was already acted on in onStartCommand; this queued copy only reaches the
            // worker after earlier intents finish, so nothing is left to do.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
