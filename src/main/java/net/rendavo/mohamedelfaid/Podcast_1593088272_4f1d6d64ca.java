/*
 * Shows a podcast episode list and drives playback, offline caching, track-info dialogs and
 * ringtone assignment through two bound services, the audio service and the cache service.
 * onCreate builds the playlist straight from resource arrays, or, when the playlist can expand,
 * asks the playlist manager service to load or expand it. That result comes back as a local
 * broadcast to PlaylistManagerReceiver, which swaps in the new playlist, hands it to the audio
 * service and refreshes the adapter. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so service fields may be null outside
 * that window. CacheSyncTask reconciles each episode's cache record with files on disk and with
 * the service's current track, and menu and button actions mostly become intents started against a
 * service.
 */
package net.rendavo.mohamedelfaid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1593088272_4f1d6d64ca extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.EpisodeClickListener,
               PlaylistAdapter.ContextMenuListener {

    // Is the ability to download for offline playback provided?
    private static boolean offlineDownloadsEnabled;

    /**
     * White doubles as "not yet resolved": onCreate replaces it with the app accent colour only
     * while it still equals white. It is also passed to AppHelper.getAppName when share text falls
     * back to the app name.
     */
    int accentColor = Color.WHITE;

    /**
     * Static helper shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.AndromoActivityHelper parentChecker =
        new AndromoActivity.AndromoActivityHelper();

    /**
     * The ringtone-assignment request waiting on a permission answer: request code 1, 2 or 3
     * (ringtone, notification sound, alarm sound) and the playlist index. -1 in both means nothing
     * is pending. They must outlive the rationale dialog and the system settings screen, and every
     * denial, cancel or completion resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The list shown here. It is null until onCreate builds it or the playlist manager delivers
     * it. When the audio service already holds the same list, the connection callback replaces
     * this with the service's instance, so adapter and service then share one object and its
     * current index and player state.
     */
    private Playlist playlist;
    /**
     * Only set from a non-white toolbar swatch; a white swatch leaves the previous value.
     */
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi currentSource;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference change takes effect when
     * the screen returns.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick taps on the repeat indicator replace the text of
     * the toast already showing instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, then unregistered and set back to null in onStop, so a non-null field means
     * "registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: every place that starts one cancels the previous task
     * first, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Two fields with the same starting value; no method in this class reads or writes them.
     */
    private int pendingSeekSentinel = -536870913;
    private int pendingPositionSentinel = -536870913;
    /**
     * cacheBound becomes true when the connection arrives. cacheBindRequested is set just before
     * bindService, so onStart does not bind twice while a connection is pending. onStop unbinds if
     * either is set, because a requested binding that has not connected yet still has to be
     * released.
     */
    private boolean cacheBound;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt binds
     * again only while this is false.
     */
    private boolean audioBound = false;
    /**
     * Taken from the binder; null while unbound. Several menu actions fall back to sending an
     * intent to AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    /**
     * Same pairing as the cache flags: set before each bindService so onStart skips a second bind,
     * cleared only in onStop.
     */
    private boolean audioBindRequested = false;
    /**
     * Null until the connection arrives and again after onDestroy. Almost every playback action
     * checks it first.
     */
    private AudioService audioService;
    /**
     * Views looked up lazily with findViewById and then cached. onStop nulls seekBar and
     * trackTitleView, and playTrackAt nulls trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Gate context-menu groups 1, 2 and 3. onContextItemSelected ignores a ringtone, notification
     * or alarm choice whose flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareEnabled adds the share entry to each episode's context menu and lets group 4 act.
     * showShareAction keeps the toolbar share item and shows it as an icon.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be visible. loadTrackInfo sets it, and the OK
     * button or a cancel clears it. It is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last put in the track-title view, so it can be saved and shown again after
     * recreation.
     */
    private String statusText;
    private boolean timeVisible = false;

    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread. loadTrackInfo and the fetch helpers use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    // Runnable to blink the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            // Each call flips the label, so a repeating BlinkTimer makes it blink. The view is
            // shown when timeVisible was true before the call, and then the flag inverts, so two
            // ticks return it to its starting state.
            public void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    timeVisible = ! timeVisible;
                }
            }
        });

    // Runnable to update playback progress
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's playback position to the seek bar and time label. It reschedules
        // itself every 1000 ms only while the service is playing, so it stops by itself after
        // pause or stop and must be posted again to resume.
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();

                // -1 means the service has no position. The bar still receives -1, and the label
                // shows "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    // The label is looked up on first use and cached; it stays null if the layout
                    // lacks it.
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                } else {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String trackPodcastEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Both are created in onCreate. Service callbacks and receivers call episodeList.getAdapter()
     * without a null check, so they rely on onCreate having run first.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView episodeList;

    /**
     * When true, track 0 starts once both the playlist and the service are present. onCreate sets
     * it false, and each place that uses it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is filled by the playlist manager (load or expand) rather than built
     * directly from the resource arrays. It decides onStop's save and onRestart's reload.
     */
    private boolean playlistExpandable;

    /**
     * Null before the menu is built or when the refresh item was removed. The spinner methods
     * check it.
     */
    private MenuItem refreshMenuItem;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder is cast to LocalBinder and its serviceRef is read, so the service must
            // hand back that binder type.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            audioBound = true;

            // With no playlist yet (still loading through the manager), reconciliation and
            // autoplay are skipped here. PlaylistManagerReceiver hands the playlist to the service
            // once it arrives.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An idle service, with no playlist or an empty one, adopts this list. A service
                // holding the same list keeps its own instance, which this activity and its
                // adapter then share. A service holding a different list is left alone.
                if (audioServicePlaylist == null ||
                    audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotificationEnabled(true);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Sync cache states with the playlist
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending. Both are spent here,
                // so the next connection (onStart binds again after every stop) does not restart
                // playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else {

                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Rebuilds the options menu so that "Go to the current track" reflects the service
            // that just connected.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();

            cacheBound = true;
            // Selects the shared cache file, then merges this activity's own cache file into it.
            // onStart repeats both steps when the service was already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);

            // Re-enables the playback notification only when the service is playing this same
            // playlist.
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setNotificationEnabled(true);
            }

            // Gives the adapter the cache so its rows can show download and progress state.
            PlaylistAdapter adapter =
                (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }

            // Sync cache states with the playlist
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Detaches the adapter from the cache so rows stop querying a service that is gone.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            currentSource = null;

            PlaylistAdapter adapter =
                (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever runs first, the audio connection or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Content of the track-info dialog. loadTrackInfo writes it and onPrepareDialog reads it, and
     * it is saved across recreation. A null or empty string hides that section of the dialog.
     */
    int             trackInfoScrollY;
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    /**
     * The item being fetched while the progress dialog (id 3) shows. It is saved as a parcelable,
     * so a recreated activity reopens the progress dialog and fetches again.
     */
    AudioItem       pendingTrackInfoItem;
    /**
     * The running fetch. The progress dialog's cancel and onDestroy cancel it, and loadTrackInfo
     * forgets it.
     */
    TrackInfoTask   trackInfoTask;

    /**
     * Volatile, so a write from another thread is seen by the main thread. isNewBadHtml compares a
     * live-stream URI with it; an equal URI skips the network fetch. It is saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True from the framework's request for a non-configuration instance until the next onPause of
     * this instance.
     */
    private boolean retainingInstance;

    // Specify whether this activity should have a toolbar (and therefore
    // ActionBar)
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Overridable name for tracker screen tracking name
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1593088272_4f1d6d64ca_activity_title);
    }

    // Overridable name for tracker activity type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A white swatch is treated as "no colour", keeping the previous toolbarColor.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Receives a fetch result, or StreamInfo.empty(), for an item. It clears the pending fetch at
     * once, so onSaveInstanceState stops saving it. Then, on the handler's thread, it closes the
     * progress dialog, fills the dialog fields and shows the info dialog.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem =
            null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    public void run() {
                        // Removing rather than dismissing dialog 3 means the next showDialog(3)
                        // goes through onPrepareDialog again and so starts a fresh fetch.
                        removeDialog(3);

                        // No info, either null or the shared empty instance, leaves only the item
                        // title and hides the stream statistics section.
                        if (info == null || info == StreamInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast =
                                "";
                        } else {
                            String linesep = System.getProperty("line.separator");

                            // A song title goes under the item title after a blank line. For
                            // example, "Morning Show" and "Song A" on a "\n" platform give
                            // "Morning Show\n\nSong A".
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + linesep +
                                    linesep +
                                                 info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // Five lines of stream statistics, each formatted by a string
                            // resource: online or offline status, current and unique listeners,
                            // peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast =
                                getString(info.onlineStatus != 0 ?
                                              R.string.metadata_status_online :
                                              R.string.metadata_status_offline) +
                                linesep +
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners,
                                          info.uniqueListeners) +
                                linesep +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) +
                                linesep +
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners) +
                                linesep +
                                getString(R.string.metadata_bitrate,
                                          info.bitrate);
                        }

                        // Artist, album and year are cleared here, so onPrepareDialog hides those
                        // three sections for every result shown through this method.
                        trackInfoArtist =
                            "";
                        trackInfoAlbum =
                            "";
                        trackInfoYear =
                            "";

                        trackInfoDescription = item.description;

                        // A newly shown dialog starts at the top. Only a restored dialog uses a
                        // saved offset.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        // The first call creates the dialog through onCreateDialog; every call
                        // then runs onPrepareDialog, which fills the views from the fields set
                        // above.
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * What loadTrackInfo does first, for the track-info helpers: a finished fetch is no longer
     * saved in onSaveInstanceState.
     */
    void resetTrackInfo() {
        // Leaves the dialog text and showingTrackInfo as they are.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The slot loadTrackInfo fills before showDialog(2): a new dialog starts at the top;
     * onPrepareDialog fills its views.
     */
    void updateTrackInfoDialog() {
        // onPrepareDialog scrolls the description to this offset after layout.
        trackInfoScrollY = 0;
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml, and false for null. With
     * lastBadHtml still null, any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }

        return ! html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 is track info and id 3 is the fetching-progress dialog; other ids go
     * to the superclass. Each is built once until removeDialog, so per-show work belongs in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                dialog = createTrackInfoDialog();
                break;
            case 3:
                dialog = createGettingTrackInfoDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates a fresh body into trackInfoView each time the dialog is built. OK and cancel both
     * only clear showingTrackInfo; the text fields keep their values.
     */
    private Dialog createTrackInfoDialog() {
        android.support.v7.app.AlertDialog.Builder builder;

        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(
            R.layout.audio_track_info, null);

        builder = new android.support.v7.app.AlertDialog.Builder(
            this).
            setTitle(R.string.track_info_dialog_title).
                       setView(trackInfoView).
                       setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                               public void onClick(
                                                   DialogInterface dialogInterface,
                                                   int which) {
                                                   showingTrackInfo = false;
                                               }
                                           }).
                       setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               public void onCancel(
                                                   DialogInterface dialogInterface) {
                                                   showingTrackInfo = false;
                                               }
                                           });

        return builder.create();
    }

    /**
     * An indeterminate spinner whose cancel stops the running fetch and forgets the pending item.
     * The removeDialog call inside makes the next show rebuild it and start a new fetch.
     */
    private Dialog createGettingTrackInfoDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(
            getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                              public void onCancel(
                                                  DialogInterface dialogInterface) {
                                                  // Only a running task is cancelled and removed; with
                                                  // no task, cancelling just dismisses the dialog.
                                                  if (trackInfoTask != null) {
                                                      trackInfoTask.cancel(true);
                                                      trackInfoTask = null;
                                                      pendingTrackInfoItem =
                                                          null;

                                                      removeDialog(3);
                                                  }
                                              }
                                          }
        );
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares first; the switch then handles ids 2 and 3 and ignores others.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            default:
                break;
            case 2:
                // Sections are filled only while the dialog is flagged as showing. Each section
                // (heading, divider line and text) is shown when its string is non-empty and set
                // to GONE otherwise, so an absent field takes no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v =
                        (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                            v.setText(trackInfoTitle);
                        } else {
                            // A missing title falls back to a fixed "no title" resource instead of
                            // an empty line.
                            v.setText(R.string.track_has_no_title);
                        }
                    }

                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                        trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out. It
                            // restores trackInfoScrollY, which is the saved offset after
                            // recreation and 0 for a fresh dialog.
                            final ScrollView scrollView =
                                (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog is what starts a fetch. A live stream is fetched
                // by URL, an asset by file descriptor from the APK, and any other URI as a stream.
                // With no pending item, a toast runnable is posted instead.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        String itemURI = item.uri;
                        // A live stream whose URI equals lastBadHtml goes straight to the info
                        // dialog with empty info, without any fetch.
                        if (! isNewBadHtml(itemURI)) {
                                loadTrackInfo(item,
                                              StreamInfo
                                                  .empty());
                        } else {
                            // Save the item in pending store for the task
                            pendingTrackInfoItem =
                                item;

                            PodcastMainDownloadListener listener =
                                new PodcastMainDownloadListener(
                                    this, item);
                            // The listener is given this activity and the item, so the result can
                            // reach loadTrackInfo for the right item.
                            trackInfoTask = new UrlInfoTask(listener);
                            ((UrlInfoTask) trackInfoTask).execute(itemURI);
                        }
                    } else {
                        // Save the item in pending store for the task
                        pendingTrackInfoItem =
                            item;

                        PodcastMainTrackInfoCallback callback =
                            new PodcastMainTrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            // Assets are read through a file descriptor
                            // from the APK
                            trackInfoTask = new AssetInfoTask(callback);

                            try {
                                String path = item.uri;
                                String folder = playlist.folder;

                                // Asset paths are relative to the playlist folder when it is set.
                                // For example, folder "audio" and URI "ep1.mp3" open
                                // "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                ((AssetInfoTask) trackInfoTask).execute(
                                    getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and a
                                // runnable for this item is posted instead, so the progress dialog
                                // does not wait on a task that never started.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                        new PodcastMainTrackInfoRunnable(
                                            this, item));
                                }
                            }
                        } else {
                            // Remote and local-file URIs are read as a stream by URI.
                            trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask) trackInfoTask).execute(
                                item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new PodcastMainToastRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is shown as a toolbar icon when enabled; otherwise it is removed from the
        // menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The inner null check repeats the outer one, so the icon is set whenever the item
                // exists.
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. If a spin was requested before the
        // menu existed, it starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show 'Go to the current track' only if this playlist has a
        // current track in the audio service
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;

            // The entry is visible only when the service holds this same playlist and the playlist
            // has a current index other than -1.
            if (playlist != null && audioService != null) {
                boolean matches =
                    playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (matches && index != -1) {
                    visible = true;
                }
            }

            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request is
     * stored instead, so refreshAnimating means "spin still owed", not "spinning";
     * onCreateOptionsMenu pays it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Note that we need to spin once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops any owed spin.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    private boolean refreshAnimating;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first visible row, the player state and the current index whenever the screen
        // loses focus.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can resume it; loadTrackInfo and a cancel clear
        // the item, so a finished fetch is not saved.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows. Otherwise TrackInfoScrollY
        // is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView =
                trackInfoView.
                           findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves whether a refresh spin is still owed, so onCreateOptionsMenu can restart it after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the superclass supplies its retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so the superclass version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The binding was already released in onStop; clearing the reference makes later callbacks
        // see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the content ad container once the deferred ad load fires.
        AdLoader.loadAd(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases either handle an item directly or leave an intent here, which is started after the
        // switch and also marks the item handled.
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
            default:
                break;

            case R.id.refresh:
                // Refresh saves the current row and then asks the manager to expand the playlist
                // again, starting the spinner.
                saveScrollPosition();
                expandPlaylist();

                String eventName = trackPodcastEvent();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String text = "";
                // When the service has something playing, share its now-playing text (unless it is
                // the "no track" placeholder) followed by the current item's URI. For example,
                // now-playing "Ep 4" gives the listening_to text for "Ep 4", a space, and then the
                // URI.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else {
                    // With nothing playing in the service, the text describes this playlist's
                    // current item, if it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to the listening_to string with the app name.
                if (text.length() == 0) {
                    text = getString(
                        R.string.listening_to,
                        AppHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                boolean onCurrent = false;

                // Opens the episode screen at the current track only when the service holds this
                // same playlist. The playlist is published in the playlist manager's static slot
                // for that screen to read. Otherwise a toast explains that there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean matches =
                        playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (matches && index != -1) {
                        intent = new Intent(
                            this, Podcast_1593088272_4f1d6d64ca_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast_1593088272_4f1d6d64ca_PlaylistManager.
                            setCurrentPlaylist(playlist);

                        onCurrent = true;
                    }
                }

                if (!onCurrent) {
                    Toast.makeText(this,
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.stop:
                // Stop goes to the service as an intent built from its own stop action and class.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                // Setting the intent is enough: the common block after the switch starts it and
                // marks the item handled.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.repeat_mode_off:
                // Menu repeat choices pass no description, so no toast appears; the indicator
                // button passes one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the playlist's current index, takes the adapter's item at that index, hands the
     * playlist to the service and starts its play action. A saved cache progress for the item's
     * URI is sent as a seek offset, so the episode resumes. It returns early when the adapter has
     * no item there or the service is not connected; the index change stays.
     */
    private void playTrackAt(int index) {
        // Prepare playlist for the service
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setNotificationEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX",
                        index);

        if (cacheService != null) {
            int progress = cacheService.getProgress(item.uri);

            // A negative progress means none is saved. 0 and above are sent, so a rewound episode
            // explicitly seeks to 0.
            if (progress >= 0) {
                intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO",
                                progress);
            }
        }

        startService(intent);
        // Forces a fresh lookup of the title view on its next use.
        trackTitleView = null;

        // Playback was already requested through startService. When unbound, the same intent is
        // also used to bind, so the connection callback can deliver the service.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out absent parts, then wraps it in the
     * listening_to string. For example, title "Ep 1", artist "Ann", no album and a date give "Ep 1
     * (Ann, <short date>) <uri>". Without a title only the URI is used; a null item gives an empty
     * text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;

                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isDate = date != null && date.length() > 0;

                // Brackets appear only when at least one of artist, album or date is present. A
                // title alone gives "Ep 1 <uri>".
                if (isArtist || isAlbum || isDate) {
                    String artistAlbumDate = title + " (";

                    if (isArtist) {
                        artistAlbumDate += artist;

                        if (isAlbum) {
                            artistAlbumDate += ", " + album;
                        }

                        if (isDate) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date with no time.
                            Date d = DateParser.parse(date);
                            artistAlbumDate += ", " +
                                DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (isAlbum) {
                        artistAlbumDate += album;

                        if (isDate) {
                            Date d = DateParser.parse(date);
                            artistAlbumDate += ", " +
                                DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (isDate) {
                            Date d = DateParser.parse(date);
                            artistAlbumDate +=
                                DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title = artistAlbumDate + ")";
                }

                // The title is non-empty at this point, so a space always separates it from the
                // URI.
                text = (title.length() > 0 ?
                           title + " " :
                           title) + item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Records the request and then either assigns the sound at once, when external storage writes
     * are already granted, or asks for that permission. If the system wants a rationale, the
     * explanation dialog comes first and OK forwards the stored code to requestPermissions. The
     * answer reaches onRequestPermissionsResult under code 1, 2 or 3.
     */
    private void applyAudioWithStorageCheck(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                      switch (which) {
                                                          case DialogInterface.BUTTON_POSITIVE:
                                                              ActivityCompat.requestPermissions(
                                                                  Podcast_1593088272_4f1d6d64ca.this,
                                                                  new String[]
                                                                      {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                                              break;

                                                          // Any button other than OK or Cancel also drops the
                                                          // pending request.
                                                          default:
                                                              pendingRequestCode = -1;
                                                              pendingItemIndex = -1;
                                                              break;

                                                          case DialogInterface.BUTTON_NEGATIVE:
                                                              pendingRequestCode = -1;
                                                              pendingItemIndex = -1;
                                                              break;
                                                      }
                                                  }
                                              },
                    new DialogInterface.OnCancelListener() {
                                                  public void onCancel(DialogInterface dialog) {
                                                      pendingRequestCode = -1;
                                                      pendingItemIndex = -1;
                                                  }
                                              }
                );

            } else {
                // No rationale needed: the permission request goes out directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                      {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification and 3 alarm. Any
            // other code does nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setAudioAs(itemIndex,
                               RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(itemIndex,
                               RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(itemIndex,
                               RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Used when the app may not yet write system settings. After an explanation, OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with the storage step. Any other answer drops the pending request.
     */
    private void applyAudioWithSettingsCheck(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  default:
                                                      pendingRequestCode = -1;
                                                      pendingItemIndex = -1;
                                                      break;

                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      Intent intent = new Intent(Settings
                                                          .ACTION_MANAGE_WRITE_SETTINGS);
                                                      intent.setData(Uri.parse("package:" +
                                                                               getPackageName()));

                                                      startActivityForResult(intent,
                                                                             PODCAST_SYSTEM_SETTING_PERMISSION_REQUEST);

                                                      // Pending request code and item
                                                      // index stay set for
                                                      // onActivityResult()
                                                      break;

                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                      pendingRequestCode = -1;
                                                      pendingItemIndex = -1;
                                                      break;
                                              }
                                          }
                                      },
            new DialogInterface.OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingItemIndex = -1;
                                          }
                                      }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                          clickListener,
                                      DialogInterface.OnCancelListener
                                          cancelListener) {
        // Both buttons share one click listener, which switches on the button id. Back or a touch
        // outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches on it to resume a
     * pending assignment.
     */
    private static final int PODCAST_SYSTEM_SETTING_PERMISSION_REQUEST = 50;

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. It shows a toast and stops at the first failure. Then it asks
     * SetRingtoneService to do the work, passing the item, the playlist folder and the type.
     */
    private void setAudioAs(int index, int ringtoneType) {
        if (!isExternalStorageReady()) {
            String text =
                getString(R.string.unable_to_set_no_external_storage,
                          ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;
        Playlist pl = playlist;

        if (pl != null) {
            // An index outside the playlist leaves item null and gives the "could not get selected
            // item" toast.
            if (pl.isValidIndex(index)) {
                item = pl.getItem(index);
            }

            if (item == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String text =
                getString(R.string.unable_to_set_live_stream,
                          ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds can still be
        // set on devices without one.
        if (!hasTelephony() && ringtoneType ==
                               RingtoneManager.TYPE_RINGTONE) {
            String text =
                getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this,
                                   SetRingtoneService.class);
        intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_ITEM",
                        item);
        intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_FOLDER",
                        pl.folder);
        intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT <
            Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Starts as true, so a missing TelephonyManager counts as having telephony; only
        // PHONE_TYPE_NONE turns it off.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)
                                  getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as ready; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        int resID = 0;
        // Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
        // callers pass only those three constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid " +
                                                   "type:" +
                                                   " " +
                                                   ringtoneType);
        }

        return getString(resID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is still
        // pending, continue with the storage permission step; otherwise drop the request. The
        // superclass sees every result.
        if (requestCode == PODCAST_SYSTEM_SETTING_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applyAudioWithStorageCheck(pendingRequestCode,
                                               pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // request permission interface callback
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones applyAudioWithStorageCheck passes. On a grant, the stored
        // index is applied with the matching type. An empty grantResults, as on an interrupted
        // request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex,
                               RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex,
                               RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex,
                               RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
            }
        }

        // The pending request is cleared for every code, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onEpisodeSelected(int itemIndex) {
        // A negative index from the adapter means no row and is ignored.
        if (itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this,
                                   Podcast_1593088272_4f1d6d64ca_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX",
                        itemIndex);

        // The episode screen reads the playlist from the manager's static slot, so it must be
        // published before launch.
        Podcast_1593088272_4f1d6d64ca_PlaylistManager.setCurrentPlaylist(
            playlist);

        // The launch is wrapped in an ActivityLauncher and passed to AdLoader.showInterstitial
        // instead of calling startActivity here.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));

    }

    @Override
    public void populateContextMenu(ContextMenu menu, int itemIndex) {
        Playlist pl;

        // An absent playlist or an invalid index leaves the menu empty, with no header either.
        if ((pl = playlist) == null ||
            !pl.isValidIndex(itemIndex)) {
            return;
        }

        // The group id encodes the action and the item id carries the playlist index, both read
        // back in onContextItemSelected: 4 share, 11 download and play, 12 download, 13 cancel
        // download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        AudioItem item = pl.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service, only the share entry can be added.
        if (cacheService != null) {
            boolean showMenu;
            CacheItem.CacheState state;

            // Remote, non-local items that are not cached get download, cancel and stream entries.
            // Local, asset or cached items take the other branch with play, pause, stop and
            // delete.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                !cacheService.isCached(item.uri)) {
                if (offlineDownloadsEnabled) {
                    // Can only download items which are not queued,
                    // downloading, downloaded, or playing
                    String uri = item.uri;
                    boolean canDownload = false;
                    if (cacheService != null) {
                        state =
                            cacheService.getStatus(uri);
                        canDownload =
                            state != CacheItem.CacheState.QUEUED &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                    }

                    // Download-and-play is withheld while the item is streaming, but plain
                    // download still appears.
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) !=
                            CacheItem.
                                CacheState.STREAMING) {
                            menu.add(11,
                                     itemIndex,
                                     0,
                                     R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_download);
                    }
                }

                // Can only cancel downloading items
                showMenu = false;
                String uri = item.uri;
                if (cacheService != null) {
                    // Cancel is offered only during an active download.
                    showMenu = cacheService.getStatus(uri) ==
                               CacheItem.CacheState
                                   .DOWNLOADING;
                }

                if (showMenu) {
                    menu.add(13,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_cancel_download);
                }

                // Can only stream items which are not streaming, downloading,
                // downloaded, or playing
                showMenu = false;
                state = null;
                if (cacheService != null) {
                    state = cacheService.getStatus(uri);

                    showMenu = state != CacheItem.CacheState.STREAMING &&
                               state != CacheItem.CacheState.DOWNLOADING &&
                               state != CacheItem.CacheState.DOWNLOADED &&
                               state != CacheItem.CacheState.PLAYING;
                }

                if (showMenu) {
                    menu.add(14,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind need this item to be the service's current track in this
                // same playlist while it plays or is paused. Otherwise rewind is offered only when
                // the cache holds a saved progress above 0.
                if ((audioService != null &&
                     pl.isSameAs(audioService.getPlaylist())) &&
                    (pl.isCurrentIndex(itemIndex) &&
                     (audioService.isPlaying() ||
                      audioService.isPaused()))) {
                    if (audioService.isPlaying()) {
                        menu.add(16,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }

                    // Can only stop current item
                    menu.add(17,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_stop);

                    if (audioService != null &&
                        audioService.getCurrentPosition() > 0) {
                        menu.add(18,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Can only stop current item
                boolean isCurrent =
                    (audioService != null &&
                     pl.isSameAs(audioService.getPlaylist())) &&
                    (pl.isCurrentIndex(itemIndex));
                // This branch uses the player state recorded on the playlist, not a live query of
                // the service.
                AudioService.PlaybackState playState = pl.playerState;

                // Play is offered unless this item is the current track and the playlist's state
                // is Playing.
                if (! isCurrent ||
                    playState != AudioService.PlaybackState.Playing) {
                    menu.add(15,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    // Add Pause option if playing or preparing to play
                    if (playState ==
                        AudioService.PlaybackState.Playing ||
                        playState ==
                        AudioService.PlaybackState.Preparing) {
                        menu.add(16,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current track in any state except Stopped.
                    if (playState !=
                        AudioService.PlaybackState.Stopped) {
                        menu.add(17,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_stop);
                    }

                    if (audioService != null &&
                        audioService.getCurrentPosition() > 0) {
                        menu.add(18,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                 itemIndex,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when the cache reports the file as cached.
                showMenu = item != null && cacheService.isCached(item.uri);

                if (showMenu) {
                    menu.add(19,
                             itemIndex,
                             0,
                             R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, whatever the cache state, when sharing is enabled.
        if (shareEnabled) {
            menu.add(4, itemIndex, 0,
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as set in
        // populateContextMenu; -1 is not an episode entry.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        Intent intent = null;

        AudioItem audioItem;

        switch (type) {
            default:
                return super.onContextItemSelected(item);

            case 1:
                if (ringtoneAllowed) {
                    // If the app can already write settings, it goes straight to the storage step;
                    // otherwise the system settings screen comes first. The same pattern follows
                    // for notification and alarm.
                    if (canWriteSettings()) {
                        applyAudioWithStorageCheck(1, itemIndex);
                    } else {
                        applyAudioWithSettingsCheck(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        applyAudioWithStorageCheck(2, itemIndex);
                    } else {
                        applyAudioWithSettingsCheck(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        applyAudioWithStorageCheck(3, itemIndex);
                    } else {
                        applyAudioWithSettingsCheck(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Playlist pl = playlist;

                    if (pl != null) {
                        audioItem = pl.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);

                            // Kept as a fallback to the app name if the description comes back
                            // empty.
                            if (text.length() == 0) {
                                text = getString(
                                    R.string.listening_to, AppHelper.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string
                                                     .error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        // Cleared so the share intent is not also passed to startService after the
                        // switch.
                        intent = null;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 is what starts the fetch, inside
                        // onPrepareDialog.
                        pendingTrackInfoItem =
                            audioItem;

                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    // Download, then play once the download completes
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // Only remote, non-live items can be downloaded; others fall through with
                        // no action.
                        if (audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps PendingIntents for different
                            // episodes distinct, since PendingIntent matching ignores extras.
                            int requestCode = RequestCodes.next();
                            PendingIntent localIntent =
                                buildPlayPendingIntent(this,
                                    playlist,
                                    itemIndex,
                                    audioItem.title,
                                    requestCode);

                            // When bound, the cache service gets the play intent to fire after the
                            // download. When unbound, the same request is sent as a DOWNLOAD
                            // intent with AUTOPLAY and the PendingIntent as extras.
                            if (localIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                                               false,
                                                               true,
                                                               localIntent);
                                } else {
                                    Intent cacheIntent =
                                        new Intent(
                                            "net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "net.rendavo.mohamedelfaid.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra(
                                        "net.rendavo.mohamedelfaid.extra.AUTOPLAY",
                                        true);
                                    cacheIntent.putExtra(
                                        "net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT",
                                        localIntent);

                                    startService(cacheIntent);
                                }

                                String eventName = trackPodcastEvent();
                                String screenName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                               R.string
                                                   .error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        if (audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                            // Download but don't play
                            if (cacheService == null) {
                                // When unbound, the DOWNLOAD intent is left in intent and started
                                // by the common startService after the switch.
                                intent = new Intent(
                                    "net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "net.rendavo.mohamedelfaid.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "net.rendavo.mohamedelfaid.extra.AUTOPLAY",
                                    false);
                            } else {
                                cacheService.download(audioItem.uri,
                                                      false);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Stream (14) and play (15) both go through playTrackAt; they differ only in which
                // entry the menu offered.
                playTrackAt(itemIndex);

                String eventName = trackPodcastEvent();
                String screenName = getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when this item is the service's current track in this
                // same playlist. The action intent is started after the switch.
                if (((audioService != null &&
                      playlist != null) &&
                     (playlist.isSameAs(audioService.getPlaylist()))) &&
                    (playlist.isCurrentIndex(itemIndex))) {
                    audioService.playerType = 2;
                    audioService.setNotificationEnabled(true);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                }
                break;

            case 17:
                if (((audioService != null &&
                      playlist != null) &&
                     (playlist.isSameAs(audioService.getPlaylist()))) &&
                    (playlist.isCurrentIndex(itemIndex))) {
                    audioService.playerType = 2;
                    audioService.setNotificationEnabled(true);

                    intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                }
                break;

            case 18:
                boolean handled = false;

                if (audioService != null && playlist != null) {
                    // For the current track, the service seeks to 0 and the saved progress is
                    // reset. For any other track, only the saved progress is reset, so
                    // playTrackAt's next seek offset becomes 0.
                    if (((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(itemIndex)))) {
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getUri(itemIndex), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(
                            playlist.getUri(itemIndex), 0);
                        handled = true;
                    }

                    // Rows are redrawn after either reset so progress indicators update.
                    if (handled) {
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // When unbound, a DELETE intent for the URI goes out through the common
                        // startService after the switch.
                        if (cacheService == null) {
                            intent = new Intent(
                                "net.rendavo.mohamedelfaid.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "net.rendavo.mohamedelfaid.extra.FROM_URI",
                                audioItem.uri);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
        }

        // A pending service intent (download, delete, pause or stop) is started here; the share
        // case cleared its own intent earlier.
        if (intent != null) {
            startService(intent);
        }

        // Returns true for every known group, even when its checks stopped it from doing anything.
        return true;
    }

    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String uri,
                                                int requestCode) {
        Intent intent = buildPlayIntent(context,
                                        playlist,
                                        trackIndex,
                                        uri);
        // Flags 0, so an existing PendingIntent with the same request code and an equal intent is
        // returned as it is.
        return PendingIntent.
                                          getService(context,
                                                     requestCode,
                                                     intent,
                                                     0);
    }

    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String uri) {
        // Carries what the service needs to play without this activity: track index, player type
        // 2, playlist id, the manager's action prefix, an optional title, and a PendingIntent that
        // asks the playlist manager to load this screen's playlist file.
        Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY",
            null, context, AudioService.class);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX",
                        trackIndex);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE",
                        2);

        if (playlist != null) {
            intent.putExtra(
                "net.rendavo.mohamedelfaid.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1593088272_4f1d6d64ca_PlaylistManager.getActionPrefix());

        // The title extra is added only when non-empty.
        if (uri != null && !uri.isEmpty()) {
            intent.putExtra("net.rendavo.mohamedelfaid.extra.TITLE", uri);
        }

        Intent loadIntent = Podcast_1593088272_4f1d6d64ca_PlaylistManager.
                                createLoadIntent(context,
                                                 Podcast_1593088272_4f1d6d64ca.PLAYLIST_FILENAME);
        // Each call takes a new request code for the load intent, so earlier load PendingIntents
        // are not reused.
        PendingIntent pendingLoadIntent = PendingIntent.
                                              getService(context,
                                                         RequestCodes.next(),
                                                         loadIntent,
                                                         0);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_LOAD_INTENT",
                        pendingLoadIntent);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1593088272_4f1d6d64ca_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when item content changes.
        episodeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE) {
            accentColor = AppHelper.getAccentColor(this);
        }

        // A local copy that also becomes true when a fetch was in progress, while the field keeps
        // only the saved dialog flag. The playlist load below uses both.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                                            0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status is shown again at once and written back to statusText.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start; after recreation its autoplay request
        // was already used.
        if ((intent != null) && (savedInstanceState == null)) {
            // AutoPlayTrack is a track index to start once the service connects, or -1 for none.
            // A screen made again (after a rotation, say) has played it already.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the launch extra can request autoplay here; the flag starts cleared on every
        // create.
        autoPlayPending = false;

        // A load starts only when the manager is not already loading or expanding. Otherwise the
        // flags are restored and, during an expansion, the spinner shows.
        if (! Podcast_1593088272_4f1d6d64ca_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Podcast_1593088272_4f1d6d64ca_track_types,
                R.array.Podcast_1593088272_4f1d6d64ca_track_files);

            // Expandable: loads the saved file with a maximum age of 24 × 60 × 60 × 1000 =
            // 86,400,000 ms, or with 0 while track info is showing or being fetched. The result
            // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist through the playlist manager service
                loadPlaylistFromFile(!this.showingTrackInfo && !showingTrackInfo ?
                                         24 * 60 * 60 * 1000 :
                                         0);
            } else {
                // Not expandable: built directly from the four resource arrays with the same id
                // that expandPlaylist uses, repeat off, and shown immediately.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1593088272_4f1d6d64ca" +
                    "/" +
                             "podcast_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.loadFromResources(this,
                                          R.array.Podcast_1593088272_4f1d6d64ca_track_files,
                                          R.array.Podcast_1593088272_4f1d6d64ca_track_titles,
                                          R.array.Podcast_1593088272_4f1d6d64ca_track_descriptions,
                                          R.array.Podcast_1593088272_4f1d6d64ca_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.playbackOrder = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName =
                    "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca_Episode";
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1593088272_4f1d6d64ca_track_types,
                    R.array.Podcast_1593088272_4f1d6d64ca_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1593088272_4f1d6d64ca_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                              getDefaultDisplay();
        if (display != null) {
            // Records the current rotation once per create; it stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        // Play mode is refreshed on each start.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START action and player type 2, without startService
        // here; playTrackAt starts it for playback.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            intent = new Intent("net.rendavo.mohamedelfaid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START",
                                null, getApplicationContext(),
                                AudioCacheService.class);

            // Start the service explicitly so it outlives the binding
            startService(intent);
            bindService(intent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        if (cacheReceiver == null) {
            // The receivers listen on the local broadcast manager, so they only get broadcasts
            // sent within this app through it.
            IntentFilter filter = new IntentFilter(
                "net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.mohamedelfaid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, plus the playlist's player
            // state name and current index, in this activity's private preferences.
            int row = layoutManager.
                          findFirstCompletelyVisibleItemPosition();
            if (row == RecyclerView.NO_POSITION) {
                row = 0;
            }

            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }

            SharedPreferences.Editor editor =
                prefs.edit();
            if (editor == null) {
                return;
            }

            editor.putInt("listIndex", row);

            if (playlist != null) {
                editor.putString("playerState",
                                 playlist.playerState.name());
                editor.putInt("currentTrack",
                              playlist.getCurrentIndex());
            }

            // commit writes synchronously before onPause or the refresh continues.
            editor.commit();
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs =
            getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Only listIndex is read back, defaulting to row 0.
            int firstVisibleItem = prefs.getInt("listIndex",
                                                0);
            if (layoutManager != null) {
                layoutManager.
                    scrollToPosition(firstVisibleItem);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it can expand
        if (playlistExpandable) {
            // Expandable playlists are saved on stop unless the manager is already saving or
            // expanding.
            if (! Podcast_1593088272_4f1d6d64ca_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Stops the running sync before the services it uses are released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            // Unbinds also when only a request was made, then clears both flags so onStart binds
            // again.
            unbindService(audioServiceConnection);

            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) episodeList.getAdapter();

        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // The cache is saved while cacheService is still set; it is null here if the service never
        // connected.
        AudioCacheService.saveCache(this,
                                    cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);

            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so later lookups find the views again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Saved playlist file, used by load, save, expand and the load intent given to the audio
     * service.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1593088272_4f1d6d64ca_playlist.json";

    private void loadPlaylistFromFile(long maxAge) {
        Intent intent =
            new Intent(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.action.LOAD",
                null,
                Podcast_1593088272_4f1d6d64ca.this,
                Podcast_1593088272_4f1d6d64ca_PlaylistManager.class);

        // The manager reads the file name and the maximum age in milliseconds from these extras.
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent =
            new Intent(
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.action.SAVE",
                null,
                Podcast_1593088272_4f1d6d64ca.this,
                Podcast_1593088272_4f1d6d64ca_PlaylistManager.class);

        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        // The intent carries only the file name; the playlist itself goes through the manager's
        // static slot, set before the service starts.
        Podcast_1593088272_4f1d6d64ca_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;

            // Only the null check uses this snapshot; the loops below read the playlist field.
            Playlist pl = playlist;
            if (pl != null && cacheService != null) {
                boolean storageAvailable =
                    CacheSettings.isStorageAvailable();
                boolean autoDownload =
                    CacheSettings.isAutoDownloadEnabled();

                // With the audio service, each item is also compared with the service's current
                // track, so only that track keeps a playing, streaming or paused state. Without
                // the service, only the file checks run.
                if (audioService != null) {
                    boolean plMatches =
                        playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, current is the empty item, so no row
                    // counts as the current track.
                    AudioItem current = plMatches ?
                                            audioService.getCurrentItem() :
                                            AudioItem.empty();

                    int n = playlist.size();

                    // The loop checks isCancelled each pass, so a newer sync or onStop stops it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack =
                                item.isSameAs(current);

                            if (cacheService.isAvailable(uri)) {
                                CacheItem cachedItem =
                                    cacheService.getItem(uri);

                                if (cachedItem.downloaded) {
                                    boolean exists = false;

                                    // When isStorageAvailable() is false, every file counts as
                                    // absent, so each downloaded entry loses its downloaded flag
                                    // here. A file is only trusted if it has a non-empty name and
                                    // exists at the service's path.
                                    if (storageAvailable && (cacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(
                                            cacheService.getFilePath(
                                                cachedItem.fileName)).exists())) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is unset, so the disk
                                    // decides. If the file exists the flag is set, otherwise the
                                    // state becomes NONE. Either outcome counts as a change.
                                    boolean exists = false;

                                    if (storageAvailable && (cacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(
                                            cacheService.getFilePath(
                                                cachedItem.fileName)).exists())) {
                                        exists = true;
                                    }

                                    if (exists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                                   CacheItem.CacheState
                                                                       .NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState =
                                    cachedItem.state;

                                // Queued remote, non-live items start downloading when
                                // auto-download is on. A PLAYING or STREAMING state on any track
                                // that is not the current one is turned into STOPPED.
                                if (autoDownload && cacheState ==
                                                CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() &&
                                        !item.type.isLiveStream()) {
                                        cacheService.download(item.uri,
                                                              false);
                                    }
                                } else if ((cacheState ==
                                            CacheItem.CacheState.PLAYING ||
                                            cacheState ==
                                            CacheItem.CacheState.STREAMING) &&
                                           (!plMatches || !isCurrentTrack)) {
                                    cacheService.setStatus(uri,
                                                               CacheItem.CacheState
                                                                   .STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused. A stopped service leaves the
                            // cache state as it is.
                            if (plMatches && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri,
                                                                   CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri,
                                                                   CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri,
                                                               CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag and state are reconciled
                    // against the files.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isAvailable(uri)) {
                                CacheItem cachedItem =
                                    cacheService.getItem(uri);

                                if (cachedItem.downloaded) {
                                    boolean exists = false;

                                    if (storageAvailable && (cacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(
                                            cacheService.getFilePath(
                                                cachedItem.fileName)).exists())) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);

                                        changed = true;
                                    }
                                } else if (cachedItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (storageAvailable && (cacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(
                                            cacheService.getFilePath(
                                                cachedItem.fileName)).exists())) {
                                        exists = true;
                                    }

                                    if (exists) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                                   CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && episodeList != null) {
                RecyclerView.Adapter adapter =
                    episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any cache status change redraws every row.
            if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                    episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }  else if (
                "net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".
                    equals(action) ||
                "net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".
                    equals(action)) {
                // A download or cache hit triggers only a lookup of the URI in this playlist.
                String uri = intent.getStringExtra(
                    "net.rendavo.mohamedelfaid.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".
                equals(action)) {
                // The deletion toast appears only for URIs that belong to this playlist.
                String uri = intent.getStringExtra(
                    "net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean inPlaylist = false;
                    if (playlist != null) {
                        // Only report deletions of items in this playlist
                        if (playlist.indexOfUri(uri) != -1) {
                            inPlaylist = true;
                        }
                    }

                    if (inPlaylist) {
                        Context activity = Podcast_1593088272_4f1d6d64ca.this;
                        String message =
                            activity.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".
                equals(action)) {
                // Loading either the shared cache file or this activity's cache file starts a
                // fresh sync and redraws the rows.
                String filename = intent.getStringExtra(
                    "net.rendavo.mohamedelfaid.extra.FILENAME");

                if (filename != null &&
                    (filename.equals(
                        "audio_cache.dat") ||
                     filename.equals(
                         Podcast_1593088272_4f1d6d64ca.
                             CACHE_FILENAME))) {
                    // The cache for this activity was loaded so resync
                    // the cache states
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter =
                        episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".
                equals(action)) {
            } else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".
                equals(action)) {
                // Cache errors are shown as a toast only when the message is non-empty.
                String message = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1593088272_4f1d6d64ca.this,
                                   message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every audio-service broadcast is ignored unless the service holds this same
            // playlist.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            // Any state change redraws the rows; the extras read here do not change that.
            if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".
                equals(action)) {
                String stateName =
                    intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
                int playerType =
                    intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE",
                                       0);

                RecyclerView.Adapter adapter =
                    episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".
                equals(action)) {
                // Position updates reach the seek bar and time label only while the bar is set.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION",
                                           0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView)
                                    findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED".
                equals(action)) {
            } else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".
                equals(action)) {
            } else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".
                equals(action)) {
                // Errors replace the track-title text and are saved as statusText.
                String statusText = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET".
                equals(action)) {
            } else if ("net.rendavo.mohamedelfaid.SetRingtoneService.ERROR".
                equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;

                // isPlaying means the service is idle (no playlist) or already holds this list, so
                // it may take the loaded one.
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();

                    if (pl == null || pl.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                // A loaded playlist always gets repeat OFF, and its playback order comes from
                // currentShuffleMode.
                Playlist.RepeatMode saveRepeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder saveShuffleMode =
                    currentShuffleMode();

                // The manager hands over the result through its static current-playlist slot, not
                // through the intent.
                Playlist plist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.
                                              getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.playbackOrder = saveShuffleMode;

                    // adoptPlaylist carries the service's current track and state into the new
                    // list before the adapter shows it.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is written straight back to the file.
                    savePlaylistToFile();

                    // isPlaying can only be true when audioService was non-null above.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file found - go expand the playlist
                expandPlaylist();
            } else if ("net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except there is no save here, since
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // hidden.
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();

                    if (pl == null || pl.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode saveRepeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder saveShuffleMode =
                    currentShuffleMode();

                Playlist plist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.
                                              getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.playbackOrder = saveShuffleMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            } else if (
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if (
                "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException on
                // an unknown name. Only ERROR_EXPANDING stops the spinner.
                String statusString = intent.getStringExtra(
                    "net.rendavo.mohamedelfaid.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, carrying over the
    // current track and player state where the service playlist matches
    private void adoptPlaylist(Playlist newPlaylist) {
        // Needs both the service and the new list; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one. A service holding an unrelated list is left
                // untouched.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index if that slot still holds the playing item.
                    // Otherwise it finds the playing item in the new list with indexOf and then by
                    // URI, or uses -1 when nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                                              audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service takes the new list unless the early return above found it holding a
            // different one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected and holds a playlist that isSameAs this one.
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.PlaybackOrder currentShuffleMode() {
        Playlist.PlaybackOrder shuffle;

        shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffle = audioService.getPlaybackOrder();
            } else {
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist
        Intent intent = new Intent(
            "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast_1593088272_4f1d6d64ca_PlaylistManager.class);

        // The playlist built here carries only metadata: id, type, order, repeat off and the
        // detail screen. It is published in the manager's static slot for the manager to fill from
        // the four resource arrays.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.id =
            "Podcast" +
            "_" +
            "1593088272_4f1d6d64ca" +
            "/" +
            "podcast_playlist_1";
        builder.type =
            Playlist.PlaylistType.MANUAL;
        builder.playbackOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName =
            "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca_Episode";

        Podcast_1593088272_4f1d6d64ca_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast_1593088272_4f1d6d64ca_track_files);
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast_1593088272_4f1d6d64ca_track_titles);
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast_1593088272_4f1d6d64ca_track_descriptions);
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast_1593088272_4f1d6d64ca_track_types);

        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // The manager saves the expanded list to PLAYLIST_FILENAME, so the PLAYLIST_EXPANDED
        // handler does not save it again.
        intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (episodeList == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners.
        // Later calls swap in the playlist, and the cache when bound.
        if (episodeList.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                        R.layout.podcast_list_row_podcast_1593088272_4f1d6d64ca);
            episodeList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) episodeList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }

        // Restores the saved first row after the data is set.
        restoreScrollPosition();

        // Autoplay waits until both the playlist and the service exist; if the service is not
        // connected yet, the connection callback handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches =
                    playlist.isSameAs(audioService.getPlaylist());

                // Autoplay only interrupts a stopped service, or a paused one holding another
                // playlist. The request is spent either way.
                if (audioService.isStopped() || (audioService.isPaused() &&
                                                   !playlistMatches)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                // Autoplay is spent
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                                                   !playlistMatches)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            default:
                break;

            case R.id.play:
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                if (audioService != null) {
                    // Prepare playlist for the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX",
                                    playlist != null ?
                                        playlist.getCurrentIndex() :
                                        0);
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE",
                                    2);
                    startService(intent);

                    String eventName = trackPodcastEvent();
                    String screenName = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the playlist's current index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                // Same split as previous: the service advances when it holds this playlist;
                // otherwise the playlist advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(
                            Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:

                Playlist.PlaybackOrder shuffleMode =
                    currentShuffleMode();

                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    shuffleMode =
                        Playlist.PlaybackOrder.SHUFFLE;

                    String s = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode =
                        Playlist.PlaybackOrder.SEQUENTIAL;

                    String s = getString(R.string.audio_shuffle_is_off);
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode =
                    (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode. A null playlist counts as OFF.
                switch (repeatMode) {
                    default:
                        break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                }

                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resume manager work after a restart. EXPANDED expands again;
        // SAVED reloads the file with the same 86,400,000 ms maximum age as onCreate.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast_1593088272_4f1d6d64ca_PlaylistManager.
                                                getStatus(Podcast_1593088272_4f1d6d64ca.this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    private void setStatusText(String text) {
        // Kept in statusText so onSaveInstanceState can restore it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)
                                 findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static final String REPEAT_MODE_KEY =
        "REPEAT_MODE";

    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String description) {
        // Applied to the service and the playlist when present, then stored by name under
        // REPEAT_MODE in the shared main preferences. A null or empty description shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME_MAIN,
                                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY,
                                 repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    // The toast is created once and then only its text changes, so rapid taps
                    // replace the message.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    /**
     * This activity's cache file, merged into the shared cache file whenever the cache service
     * binds or the activity restarts while bound.
     */
    private static final String CACHE_FILENAME = "Podcast_1593088272_4f1d6d64ca_cache.dat";

    /**
     * Shared preferences file that holds the saved repeat mode.
     */
    private static final String PREFS_NAME_MAIN = "net.rendavo.mohamedelfaid.SoundBoardActivity";
}
