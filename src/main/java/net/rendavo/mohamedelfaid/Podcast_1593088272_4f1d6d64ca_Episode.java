/*
 * Activity that shows one episode of a shared podcast playlist, with play and pause buttons, a
 * seek bar, time and status text, and download, cancel, delete and share actions. In onStart it
 * binds to an audio playback service and an audio cache service and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service call is guarded by a null check. trackIndex selects the episode in
 * playlist, and showTrack is the central refresh: it fills the text views and then brings the
 * status, seek bar, menu items and buttons in line with the two services. Play requests are
 * start-service intents. playTrack picks direct play, play from cache, streaming, or
 * download-then-play, based on the item's kind, its cache state and the play mode preference.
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

import net.rendavo.mohamedelfaid.AudioService.PlaybackState;
import net.rendavo.mohamedelfaid.CacheItem.CacheState;

/**
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast_1593088272_4f1d6d64ca_Episode extends AndromoActivity {

    /**
     * Shared by every instance of this activity. In this class it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.AndromoActivityHelper helper = new AndromoActivity.AndromoActivityHelper();
    /**
     * Static, so one value covers all instances. It gates the download, cancel and delete options
     * menu items in onPrepareOptionsMenu, and the play-and-cache and download entries of the
     * context menu.
     */
    private static boolean offlineEnabled;

    /**
     * Index into playlist of the episode on screen, or -1 while none is chosen. Only showTrack
     * changes it, and only when the playlist has an item at the new index. It survives recreation
     * through the "Track" key in onSaveInstanceState.
     */
    private int trackIndex = -1;

    /**
     * Comes from the playlist manager, or is replaced by the audio service's own instance on
     * connect. Most checks call isSameAs against the service's playlist to decide whether the
     * service is working on this episode list.
     */
    private Playlist playlist;

    /**
     * Action of every play intent that playTrack sends to the audio service. The stop and pause
     * intents use their own action strings inline.
     */
    private static final String PLAY_ACTION = "net.rendavo.mohamedelfaid.audio.action.PLAY";

    // Menu IDs
    private static final int MENU_PLAY_AND_CACHE = 11;
    /**
     * These ids are used only within the context menu and must stay distinct from one another.
     * addMenuItemIfAbsent looks them up to avoid duplicates, and onContextItemSelected switches on
     * them.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
     * each update method checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Download progress bar, looked up lazily on first use. It is shown only while a download of
     * the current file reports a known total.
     */
    private ProgressBar downloadProgress;

    /**
     * In-process broadcast manager. It is set in onCreate, before onStart registers the receivers
     * against it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means that receiver is registered. onStop unregisters each one and
     * nulls it, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Per-podcast cache file. After the shared "audio_cache.dat" is selected, this file's entries
     * are merged into it. A LOADED broadcast naming either file refreshes the menu items.
     */
    private static final String AUDIO_CACHE_NAME = "Podcast_1593088272_4f1d6d64ca_cache.dat";

    /**
     * View references are filled lazily by their setter helpers. onStop nulls statusText and
     * seekBar, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioBindRequested means bindService was called but may not have connected yet. It stops
     * onStart from binding twice and tells onStop to unbind even when the connection never
     * completed.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;

    /**
     * The same requested and connected pair, used for the cache service binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    private AudioCacheService audioCacheService;

    /**
     * -1 until onCreate resolves this podcast's activity index. The value is later passed to
     * AppHelper.getAnalyticsName.
     */
    int analyticsId = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item. When true, it shows the item as an
     * action with an icon.
     */
    private boolean shareEnabled = false;

    /**
     * Default mode used until onStart reads the saved preference. The play button and MENU_PLAY
     * pass this value to playTrack.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Main-thread handler. It is used only to restore the status text a few seconds after a
     * DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick runs applyBlinkState, which alternates the current-time text between visible and
     * invisible. startBlink and stopBlink control it, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            applyBlinkState();
        }
    });
    /**
     * Visibility to apply on the next blink tick. It flips after every applied tick.
     */
    private boolean timeTextVisible;

    private int toolbarColor;
    /**
     * Tint applied to the control icons and text. applyTintColor keeps this starting value when
     * the toolbar theme attribute cannot be resolved.
     */
    private int tintColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1593088272_4f1d6d64ca_activity_title);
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
        // Delegates to the shared helper with the "material" key to decide whether the parent
        // screen can be reached.
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1593088272_4f1d6d64ca_activity_title);
        // Replaces the stub's layout with the episode controls before inflating. NO_ID lets the
        // inflated root keep the id it has in its own layout, so later lookups by that id still
        // work.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.episode_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View stubInflated = audioControlsStub.inflate();
            // If inflation yields no view, the stub is hidden so it leaves no empty space in the
            // layout.
            if (stubInflated == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are resolved once here and reused by updatePlayPauseButtons. Registering
        // them for a context menu makes a long press open onCreateContextMenu.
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
        // The container also takes a context menu. updatePlayPauseButtons later sets its click
        // listener to play or pause to match the current state.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (analyticsId == -1) {
            analyticsId = AppHelper.findActivityIndex(this,
                    "net.rendavo.mohamedelfaid.Podcast_1593088272_4f1d6d64ca");
        }
        // The index is restored here, but it is shown here only when playlist is already set.
        // Otherwise onStart loads the playlist and calls showTrack with the restored index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // The intent is read here only when a playlist exists and no track was restored. onStart
        // also reads TRACK_INDEX from the intent when trackIndex is still -1.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                initFromIntent(intent);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTintColor to derive the tint from the toolbar theme. onToolbarSwatchReady
        // may replace it later with a palette tint.
        applyTintColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These item references are what onPrepareOptionsMenu, updateGotoButton and
        // updateMenuItems toggle later. The lookup returns null for any id the menu resource
        // lacks.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item becomes a toolbar action with a share icon.
        // Otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Acts only when the service holds this playlist. It seeks the service to 0 and clears
            // the stored progress of the playlist's current item, which may differ from the
            // displayed track. The on-screen bar resets only when the service is on this track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Sends a STOP intent to the audio service, but only when the service is on this
            // playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // With the cache service bound, the download is requested directly. Otherwise a
            // DOWNLOAD intent carries the URI and AUTOPLAY false to the service. The URI is ""
            // when no track is shown.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling has no intent fallback, so nothing happens while the cache service is
            // unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Delete works like download: a direct call when the cache service is bound, otherwise
            // a DELETE intent naming the URI.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Builds the text "title (author, album, date) uri", leaving out the parts that are
            // empty. For example, author "Ann", album "Talks" and no date give "Ep 5 (Ann, Talks)
            // " followed by the URI. A date that fails to parse is dropped, but the parentheses
            // stay. With a playlist but no item at trackIndex, msg stays "". With no playlist, the
            // activity title is used.
            case R.id.share:
                String msg = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String trackTitle = playlistItem.title;
                        String author = playlistItem.artist;
                        String album = playlistItem.album;
                        String date = playlistItem.pubDate;
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // The parenthesised part is added only when at least one of author, album
                        // or date is present. The album and date are each joined with ", " only
                        // after an earlier part.
                        if (hasAuthor || hasAlbum || hasDate) {
                            StringBuilder sb = new StringBuilder(trackTitle + " (");
                            if (hasAuthor) {
                                sb.append(author);
                                if (hasAlbum) {
                                    sb.append(", ").append(album);
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        sb.append(", ").append(DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                sb.append(album);
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        sb.append(", ").append(DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    sb.append(DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE));
                                }
                            }
                            sb.append(")");
                            trackTitle = sb.toString();
                        }
                        msg = trackTitle + " ";
                        msg += playlistItem.uri;
                    }
                }
                else {
                    msg = title;
                }
                // Hands the text to any app that accepts plain-text ACTION_SEND, wrapped in the
                // listening_to string resource.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
                startActivity(intent);
                return true;
            // Jumps to the playlist's own current index. It shows a toast when no track is current
            // or when there is no playlist at all.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this same playlist and that
        // playlist's current index is a track other than the one shown.
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    int currentIndex = playlist.getCurrentIndex();
                    if ((currentIndex != -1) && (currentIndex != trackIndex)) {
                        visible = true;
                    }
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        // Download is offered for a remote, uncached file whose state is not QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING. Cancel is offered for a remote, uncached file that is QUEUED or
        // DOWNLOADING. Delete is offered for a remote file that is cached.
        if (offlineEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean downloadable = (playlistItem != null) && playlistItem.isRemote()
                    && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((playlistItem != null) && playlistItem.isRemote()
                        && audioCacheService.isCached(getCurrentFileUri()));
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

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched only once per instance. onNewIntent and the service connection
        // can replace it later.
        if (playlist == null) {
            playlist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.getCurrentPlaylist();
        }
        // A saved or already chosen index takes priority over the intent's TRACK_INDEX. With
        // neither present, nothing is shown until a service connection supplies a track.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // The mode is re-read on every start, so a change made in PodcastPreferences takes effect
        // when the user returns.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binds with a START intent that marks player type 2. Setting the flag before the call
        // keeps a second onStart from binding again while the first bind is pending.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound. Being started keeps it running after
        // onStop unbinds, until it is stopped. BIND_IMPORTANT raises its priority while this
        // activity is bound.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(AUDIO_CACHE_NAME);
        }

        // Each receiver is created and registered only when its field is null. This makes onStart
        // idempotent until onStop clears the fields.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
            }
        }

        // This only resolves the view when the audio service is not yet connected. The full setup
        // happens again in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved first, while audioCacheService still refers to the bound service,
        // before the unbind below clears it.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioServiceConnected || audioBindRequested) {
            // Unbinding happens for a completed or a pending connection. Both flags are reset so
            // the next onStart binds again.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Mirrors the audio unbind, covering both completed and pending cache connections.
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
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

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again on next use. setupSeekBar re-resolves the seek bar in
        // any case.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves the control and header backgrounds unchanged. The tint is applied
        // in every case, and a tint of -1 falls back to the theme-derived colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // intent.
            setIntent(intent);
            // The playlist is replaced only when the manager has one. The new TRACK_INDEX, if
            // present, is then shown from that playlist.
            Playlist currentPlaylist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate. -1 is saved when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stopping the timer ends the blink ticks, so none run against a destroyed activity's
        // views.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Always swaps in the manager's current playlist before showing the intent's index. showTrack
     * ignores an index that has no item.
     */
    private void initFromIntent(Intent intent) {
        int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1593088272_4f1d6d64ca_PlaylistManager.getCurrentPlaylist();
        showTrack(currentTrackIndex);
    }

    private void applyTintColor(int tintColor) {
        // -1 means "derive from theme": the contrast colour of the toolbar theme's background. If
        // the theme attribute is missing (id 0), the previous field value stays. Any other value
        // is stored as is.
        if (tintColor == -1) {
            int themeId = ThemeUtils.getThemeAttributeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }
        // The local views shadow the fields and are found fresh each time, so the tint also
        // reaches views that have not been cached yet. Every view uses the stored field, not the
        // parameter.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.tintColor);
        }
        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * The item should be visible when the service is bound, a track is chosen, the service holds
     * this playlist, and the playlist's current index is not this track. The menu is invalidated
     * only when visibility actually flips, which avoids needless rebuilds.
     */
    private void updateGotoButton() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean currentTrackVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive()
                    && !isCurrentTrack();
            if (visible != currentTrackVisible) {
                gotoCurrentTrackItem.setVisible(currentTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three cache items without looking at offlineEnabled, changes only the ones
     * that differ, and invalidates the menu at most once. Unlike onPrepareOptionsMenu, cancel is
     * shown here only for DOWNLOADING, not for QUEUED.
     */
    private void updateMenuItems() {
        boolean update = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean downloadable = (playlistItem != null) && playlistItem.isRemote()
                    && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadVisible = downloadable && canDownload(fileUri);
                if (visible != downloadVisible) {
                    update = true;
                    downloadItem.setVisible(downloadVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancelDownloadVisible = downloadable && isDownloading(fileUri);
                if (visible != cancelDownloadVisible) {
                    update = true;
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean deleteVisible = (playlistItem != null) && playlistItem.isRemote()
                        && audioCacheService.isCached(getCurrentFileUri());
                if (visible != deleteVisible) {
                    update = true;
                    deleteItem.setVisible(deleteVisible);
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    update = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    update = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    update = true;
                    deleteItem.setVisible(false);
                }
            }
        }
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when both the audio service and the playlist exist and the service's playlist matches
     * this one by isSameAs.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Compares against the playlist's own current index, not the audio service's index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist and its currentTrackIndex equals trackIndex,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Null and empty URIs never match. Because getCurrentFileUri returns "" when no track is
     * shown, the length check stops "" from matching "".
     */
    private boolean isCurrentFile(String fileUri) {
        boolean found = false;
        if ((fileUri != null) && (fileUri.length() > 0)) {
            if (fileUri.equals(getCurrentFileUri())) {
                found = true;
            }
        }
        return found;
    }

    /**
     * False while the cache service is unbound. Otherwise true for any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, such as NONE, ERROR or CANCELLED.
     */
    private boolean canDownload(String fileUri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(fileUri);
            if ((cacheState != CacheState.QUEUED) && (cacheState != CacheState.DOWNLOADING)
                    && (cacheState != CacheState.DOWNLOADED)
                    && (cacheState != CacheState.PLAYING)) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * Only the DOWNLOADING state counts here. A queued file returns false.
     */
    private boolean isDownloading(String fileUri) {
        return (audioCacheService != null) && (audioCacheService.getStatus(fileUri) == CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(fileUri);
            queuedOrDownloading = (cacheState == CacheState.QUEUED) ||
                    (cacheState == CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }


    /**
     * Returns "" when there is no playlist or no item at trackIndex, so callers never receive null
     * from this method.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                fileUri = playlistItem.uri;
            }
        }
        return fileUri;
    }

    /**
     * The view is resolved on first use. If the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Shows free text such as download progress or errors. showCacheStatus is used for state
     * labels.
     */
    private void showStatus(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its localised label from
     * getLabel.
     */
    private void showCacheStatus(CacheState cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheStatus == CacheState.STOPPED) || (cacheStatus == CacheState.READY)) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheState getCacheStatus(String fileUri) {
        CacheState cacheStatus = CacheState.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(fileUri);
        }
        return cacheStatus;
    }

    /**
     * Does nothing while the cache service is unbound, which leaves the current status text
     * unchanged.
     */
    private void refreshStatus(String fileUri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Applies the service's current state to the buttons, seek bar, blink and status, in the same
     * way as the STATE_CHANGED handler. It reads the state straight from the service and does not
     * compare the service's item with this track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            PlaybackState playerState = audioService.getPlaybackState();
            // While playing, the time text blinks and the status shows the cache state, or PLAYING
            // when the cache has no entry. Pausing stops the blink and shows PAUSED.
            if (playerState == PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                String fileUri = getCurrentFileUri();
                CacheState cacheState = resolveCacheStatus(fileUri, CacheState.PLAYING);
                showCacheStatus(cacheState);
            }
            else {
                if (playerState == PlaybackState.Paused) {
                    stopBlink();
                    showCacheStatus(CacheState.PAUSED);
                }
                else if (playerState == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    String fileUri = getCurrentFileUri();
                    CacheState cacheState = resolveCacheStatus(fileUri, CacheState.STOPPED);
                    showCacheStatus(cacheState);
                }
                else if (playerState == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isRemote()
                                && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state for the file unless it is NONE or the service is unbound, in which
     * case the default is used. For example, DOWNLOADED stays DOWNLOADED, while NONE with the
     * default PLAYING becomes PLAYING.
     */
    private CacheState resolveCacheStatus(String fileUri, CacheState defaultState) {
        CacheState cacheState;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(fileUri);
        }
        else {
            cacheState = CacheState.NONE;
        }
        return cacheState != CacheState.NONE ? cacheState : defaultState;
    }

    /**
     * The bar is hidden with GONE so it takes no space in the layout until a PROGRESS broadcast
     * shows it again.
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
     * Progress is stored in milliseconds, the same unit as the seek bar. A stored 0 leaves the bar
     * untouched, so it does not overwrite a position already on screen.
     */
    private void restoreSeekProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String currentTimeString = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTimeString);
                }
            }
        }
    }

    /**
     * Does nothing without a playlist or for an index the playlist reports as invalid. The service
     * is given this playlist first, so the TRACK_INDEX in each play intent refers to the right
     * list.
     */
    private void playTrack(PlayMode playbackMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Turning on the notification is part of handing the playlist to the service
                    // before any play intent is sent.
                    audioService.setNotificationEnabled(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Local files and assets go straight to the audio service and skip every cache
                    // and play-mode branch below.
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent(PLAY_ACTION, null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
                        // The starting position is whatever the seek bar shows, in milliseconds.
                        // It is also saved to the cache so the same spot is restored later.
                        int position = getSeekPosition();
                        intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, position);
                        }
                        showCacheStatus(CacheState.PLAYING);
                        startAudioService(intent);
                        return;
                    }
                    else if (item.type.isLiveStream() || !item.isRemote()) {
                        return;
                    }
                    // A cached remote file plays through the service. The status shows STREAMING
                    // when the service is already streaming this very file, and PLAYING otherwise.
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent(PLAY_ACTION, null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            CacheState cacheState;
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                cacheState = CacheState.STREAMING;
                            }
                            else {
                                cacheState = CacheState.PLAYING;
                            }
                            showCacheStatus(cacheState);
                            startAudioService(intent);
                        }
                        else {
                            // In STREAM mode an uncached file is played straight from its URI. The
                            // status shows PLAYING only when the service reports it is already
                            // playing this file from the cache.
                            if (playbackMode == PlayMode.STREAM) {
                                Intent intent = new Intent(PLAY_ACTION, null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                CacheState cacheState;
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    cacheState = CacheState.PLAYING;
                                }
                                else {
                                    cacheState = CacheState.STREAMING;
                                }
                                showCacheStatus(cacheState);
                                startAudioService(intent);
                            }
                            else if (canDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null) {
                                    if (fromUri.length() > 0) {
                                        boolean storageAvailable = CacheSettings.isStorageAvailable();
                                        if (storageAvailable) {
                                            int position = getSeekPosition();
                                            // The chosen seek position is stored against the file
                                            // before the download starts. The play PendingIntent
                                            // starts playback once the download is done.
                                            audioCacheService.setProgress(item.uri, position);
                                            // A fresh request code from RequestCodes.next() keeps
                                            // each play PendingIntent distinct, so the system does
                                            // not reuse an earlier one with different extras. A
                                            // false return shows an error toast.
                                            if (!audioCacheService.startDownload(fromUri, false, true,
                                                    Podcast_1593088272_4f1d6d64ca.buildPlayPendingIntent(this,
                                                            playlist, trackIndex, item.title, RequestCodes.next()))) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            // When storage is unavailable, the user is told and no
                                            // download or progress is recorded.
                                            Toast.makeText(this,
                                                            R.string.error_external_storage_not_available,
                                                            Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // This toast covers every remote item reached while the cache service is
                        // unbound, whether or not it is cached.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this exact playlist and track. The cache entry is marked
     * PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        if (audioCacheService != null) {
                            String fileUri = getCurrentFileUri();
                            audioCacheService.setStatus(fileUri, CacheState.PAUSED);
                        }
                        Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.PAUSE", null,
                                getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Refreshes the whole screen for one index. An index with no item is ignored and trackIndex
     * keeps its old value. Text is filled first, then cache status, seek position and duration,
     * and last the menu and playback sync, which rely on trackIndex already being updated.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String title = track.title;
                String description = track.description;
                String date = "";
                // A parsable date is shown relative to now with minute resolution and abbreviated
                // units. An unparsable one is shown as the raw feed string. A missing or empty
                // date hides the date view.
                if ((track.pubDate != null) && (track.pubDate.length() > 0)) {
                    Date pubDate = DateParser.parse(track.pubDate);
                    Date currentTime = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentTime.getTime(), 60 * 1000L,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = track.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // Shown one-based. For example, index 0 in a 12-item playlist gives the values
                    // 1 and 12 for the "x of y" string.
                    String infoStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(infoStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description gets the placeholder text. An empty string is shown
                    // as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artists = "";

                // The artist heading, divider and text are shown or hidden together, depending on
                // whether the artists string is empty.
                if (artists.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artists);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(track.uri);
                CacheState cacheStatus = getCacheStatus(track.uri);
                // The progress bar stays visible only while this file is DOWNLOADING, so switching
                // tracks does not leave another file's progress on screen.
                if (cacheStatus != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekProgress(track.uri);

                int durationSeconds = track.duration;
                // The feed duration is in seconds, and the seek bar works in milliseconds. For
                // example, 1800 s gives a total time of 30:00 and a bar max of 1,800,000. A
                // duration of 0 leaves the previous total and max in place.
                if (durationSeconds > 0) {
                    String totalTime = TimeFormatter.formatSeconds(durationSeconds);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(durationSeconds * 1000);
                    }
                }
                // These run after trackIndex changes, because each one compares trackIndex with
                // the services' state.
                updateGotoButton();
                updateMenuItems();
                syncPlaybackState();

                String activityTitle = getActivityTitleForAnalytics();
                activityTitle = "Podcast (" + AppHelper.getAnalyticsName(this, analyticsId) + ")";
            }
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Routes the click through pausePlayback, which ignores it unless the service is on
            // this track.
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the play mode read from preferences in onStart.
            playTrack(playbackMode);
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * The service is started as well as bound, so playback keeps going after this activity
     * unbinds. If not yet connected, the play intent doubles as the bind intent and the flag lets
     * onStop unbind it. Otherwise the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through a reference. When that reference gives null,
            // the method returns without marking the service connected.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            setupSeekBar();
            // When the service holds this same playlist, its instance is adopted so both share
            // state. A different playlist replaces the service's only if that one is not
            // preparing, playing or paused. An empty or missing service playlist is always
            // replaced.
            if (playlist != null) {
                // Take over the service unless it is busy with a different playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playerState != PlaybackState.Preparing
                            && servicePlaylist.playerState != PlaybackState.Playing
                            && servicePlaylist.playerState != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, so "go to current track" reflects the new connection.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on this very item, the blink that onStart may
                    // have started is stopped, so the time text stays steady.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopBlink();
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the activity adopts the service's playlist if it
                // is non-empty, belongs to player type 2, and names this activity by full class
                // name or suffix. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.playerType == 2)) {
                    String className = Podcast_1593088272_4f1d6d64ca_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) ||
                            className.contains(servicePlaylist.classNameSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The bind-requested flag is left as is, so onStop still unbinds the connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is marked connected even if its reference is null. All of the work
            // below is skipped in that case.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // The shared cache is selected first and this podcast's file is merged into it, so
                // status queries below see this podcast's entries.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(AUDIO_CACHE_NAME);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean isPlaying = false;
                        String fileUri = item.uri;
                        // The saved seek position is restored only when the audio service is not
                        // on this track. When it is, the service's live position from setupSeekBar
                        // and progressUpdater takes precedence.
                        if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex)) {
                            isPlaying = true;
                        }
                        if (!isPlaying) {
                            restoreSeekProgress(fileUri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    private void applyBlinkState() {
        // Before currentTimeText has been looked up, ticks do nothing. Each applied tick sets the
        // pending visibility and then flips it for the next tick.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
        }
    }

    private void startBlink() {
        // Blinking starts only when the time view is already resolved, and the view is first made
        // visible so each cycle begins from a shown state.
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once per second and updates the bar and time only while the service holds this
            // playlist and is on this track. It re-posts itself only while the service is playing,
            // so a pause ends the loop. After onStop nulls seekBar, the next run ends it too.
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistSame = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean playlistPositionSame = playlistSame && audioService.currentTrackIndex == trackIndex;

                    if (playlistSame) {
                        if (playlistPositionSame) {
                            int position = audioService.getCurrentPosition();

                            // A position of 0 or less shows as 0:00. For example, 61000 ms is
                            // passed to formatTime for the time label.
                            if (position > 0) {
                                String currentTimeString = TimeFormatter.formatTime(position);
                                seekBar.setProgress(position);
                                setCurrentTime(currentTimeString);
                            }
                            else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.CURRENT_ITEM");
                boolean isCurrentItem = false;
                if ((playerType == 2) && (playlist != null)) {
                    if ((item != null) && (playlist.getCurrentIndex() == trackIndex) &&
                            item.isSameAs(playlist.getCurrentItem())) {
                        isCurrentItem = true;
                    }
                }
                if (isCurrentItem) {
                    boolean isPlaying = PlaybackState.valueOf(playbackState) == PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    PlaybackState playerState = PlaybackState.valueOf(playbackState);
                    if (playerState == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        String fileUri = getCurrentFileUri();
                        CacheState cacheState = resolveCacheStatus(fileUri, CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    }
                    else if (playerState == PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheState.PAUSED);
                    }
                    else if (playerState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String fileUri = getCurrentFileUri();
                        CacheState cacheState = resolveCacheStatus(fileUri, CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    }
                    else if (playerState == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if ((playlistItem != null) && playlistItem.isRemote()
                                    && ((audioCacheService == null)
                                    || !audioCacheService.isCached(playlistItem.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                    // After the screen moves to a playing state, the "go to current track" item is
                    // rechecked.
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        updateGotoButton();
                    }
                }
                else {
                    // A state change for some other item or player returns the controls to idle:
                    // the seek bar at 0:00, the play button shown, and the time blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file URI, not by index. A matching position moves the
                // bar and time and is saved to the cache, so it survives leaving the screen.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int progress = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, progress);
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored on this screen.
            }
            else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 and the currently shown index are ignored. Any other index goes to showTrack,
                // which skips indices with no item.
                int index = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".equals(action)) {
                 // The error label is shown only while the audio service is bound.
                 if (audioService != null) {
                     showCacheStatus(CacheState.ERROR);
                 }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress is matched to the shown file by URI. With a known total, the status shows
            // "x of y" and the bar is scaled through toProgressValue for both values. The bar
            // hides once progress reaches the total. With an unknown total (0), only the byte
            // count is shown.
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.TOTAL_BYTES", 0);
                        if (total > 0) {
                            String text = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatus(text);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                int progressInt = TimeFormatter.toProgressValue(progress);
                                int totalInt = TimeFormatter.toProgressValue(total);
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                // For example, if both values map so that progressInt equals
                                // totalInt, the download counts as finished and the bar is hidden.
                                downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            String text = TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                            showStatus(text);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download of the shown file shows CANCELLED, hides the bar, and lets
                // the menu offer download again.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // A non-empty error message from the downloader is shown wrapped in the
                        // error_message string. Otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            String fullMessage = context.getString(R.string.error_message, errorMessage);
                            showStatus(fullMessage);
                        }
                        else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".equals(action)) {
                // Either the shared cache or this podcast's cache finishing a load can change what
                // is cached, so the menu items are recomputed.
                String filename = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(AUDIO_CACHE_NAME)) {
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download start is signalled only for menu refresh, so cancel can appear. The
                // status text is left to PROGRESS broadcasts.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file found already cached are treated as
                // DOWNLOADED for the shown file. The bar is hidden and the menu switches to offer
                // delete.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            // isCurrentTrackPlaying is true only with audioService bound, so the
                            // service position can be read here. When the service is on this
                            // track, its position is saved along with the DOWNLOADED state.
                            if (isCurrentTrackPlaying()) {
                                seekPosition = audioService.getCurrentPosition();
                            }
                            // With the audio service on this track, its current position is saved
                            // along with DOWNLOADED. Otherwise only the state is set.
                            if (seekPosition != -1) {
                                audioCacheService.setProgress(fileUri, seekPosition, CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fileUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // "Deleted" is shown for 4.5 s, and then the line is rebuilt from live
                        // state: PLAYING or PAUSED from the service, otherwise the cache's state.
                        // The delayed code re-checks both services because they may have been
                        // unbound by then.
                        showStatus(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1593088272_4f1d6d64ca_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cache-level cancel shows CANCELLED and refreshes the menu. Unlike the
                // downloader's CANCELLED handler, it does not touch the progress bar.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // Same handling as the downloader error, but the progress bar is left as
                        // it is.
                        String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            String fullMessage = context.getString(R.string.error_message, errorMessage);
                            showStatus(fullMessage);
                        }
                        else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file under the FILE extra rather than FROM_URI. The
                // status string must be a CacheState constant name for valueOf.
                String fileUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String status = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATUS");
                        if (status != null) {
                            CacheState cacheState = CacheState.valueOf(status);
                            showCacheStatus(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the bar once and caches it. Callers must check for null, because the layout may not
     * contain it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Zeros both the bar and the time text. The time text is reset even when the bar is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setupSeekBar() {
        // The view is always looked up again here. Nothing else happens until the audio service is
        // connected.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean playlistSame = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean playlistPositionSame = playlistSame && audioService.currentTrackIndex == trackIndex;

            // When the service is prepared and on this exact track, it supplies the maximum, the
            // position and the total time, replacing the feed duration set in showTrack.
            if (audioService.isPrepared() && playlistPositionSame) {
                // The service's duration overrides the feed's duration only when the
                // service is loaded and on this exact track. Otherwise the maximum set in
                // showTrack stays.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    String currentTimeString = TimeFormatter.formatTime(position);
                    seekBar.setProgress(position);
                    setCurrentTime(currentTimeString);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String totalTimeString = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(totalTimeString);
                // The one-second progress loop starts only while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise the bar shows the position saved in the cache for this track. With no
                // cache or no item, the bar goes to 0 and the time text is left alone.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        String currentTimeString = TimeFormatter.formatTime(progress);
                        seekBar.setProgress(progress);
                        setCurrentTime(currentTimeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on each call. Only user drags act: the
            // service seeks only when it is on this track, while the time text and saved progress
            // always follow the drag, so a later play starts from that spot through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playlistSame = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                            boolean playlistPositionSame = playlistSame && audioService.currentTrackIndex == trackIndex;
                            if (playlistPositionSame) {
                                audioService.seekTo(progress);
                            }
                            String currentTimeString = TimeFormatter.formatTime(progress);
                            setCurrentTime(currentTimeString);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The play and pause buttons reflect actual playback of this track. Another track
            // playing shows the play button here.
            boolean isPlayingCurrentFile = audioService.isPlaying() && playlistPositionSame;
            updatePlayPauseButtons(isPlayingCurrentFile);
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click listener is switched to
     * match, so tapping anywhere in it does what the visible button would do.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds an item only when no item with that id exists, so repeated calls leave a single entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menuItem = menu.add(Menu.NONE, itemId, 0, resId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        // Beyond the header, nothing is added until the cache service is bound and a playlist
        // exists.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // The first branch covers remote files that are not cached. It offers download
            // choices, cancel while queued or downloading, stream while no cache or playback
            // activity is under way, and pause or stop when the service is on this track.
            boolean downloadable = (playlistItem != null) && playlistItem.isRemote()
                    && !audioCacheService.isCached(getCurrentFileUri());
            if (downloadable) {
                if (offlineEnabled && isCurrentFileDownloadable()) {
                    addMenuItemIfAbsent(menu, MENU_PLAY_AND_CACHE, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String fileUri = getCurrentFileUri();
                CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheState.NONE;
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused in the cache.
                boolean offerStream = (audioCacheService != null) && (cacheState != CacheState.STREAMING) &&
                        (cacheState != CacheState.DOWNLOADING) && (cacheState != CacheState.DOWNLOADED) &&
                        (cacheState != CacheState.PLAYING) && (cacheState != CacheState.PAUSED);
                if (offerStream) {
                    addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                // Cached or non-remote files are offered Play unless this track is the one
                // actually playing. Pause appears only while playing, and Stop while playing or
                // paused.
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying()) {
                        if (audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                else {
                    // With audioService null, isCurrentTrackPlaying is false, so the short-circuit
                    // adds Play without calling the service.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered only when the already-resolved bar shows progress past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the current file is cached, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    private boolean isCurrentFileDownloadable() {
        // Same rule as canDownload, applied to the shown track's URI.
        return canDownload(getCurrentFileUri());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Play follows the preferred mode. Stream forces STREAM, which differs from the
            // preferred mode only for remote files that are not cached.
            case MENU_PLAY:
                playTrack(playbackMode);
                String activityTitle = getActivityTitleForAnalytics();

                return true;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case MENU_REWIND:
                // Same rewind as the options menu: the service goes to 0, the playlist's current
                // item's saved progress is cleared, and the bar is reset only when the service is
                // on this track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_PAUSE:
                // Checked again here, since the state may have changed after the menu was built.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Starts a download that plays the track when done, using a fresh play PendingIntent.
            // While the cache service is unbound, the same request is sent as a DOWNLOAD intent
            // with AUTOPLAY true and the PendingIntent attached.
            case MENU_PLAY_AND_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int startRequestCode = RequestCodes.next();
                        PendingIntent startIntent = Podcast_1593088272_4f1d6d64ca.buildPlayPendingIntent(
                                this, playlist, trackIndex, item.title, startRequestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, startIntent);
                        }
                        else {
                            Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", startIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // As in the options menu, cancel has no fallback when the cache service is unbound.
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }
}
