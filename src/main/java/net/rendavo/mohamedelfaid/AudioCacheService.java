/*
 * Keeps one audio cache map as the current one, tied to a named cache file, and drives downloads,
 * saves and loads by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater with intents. Their results come back as local broadcasts, which four inner
 * receivers turn into status changes, pending-set updates and this service's own broadcasts. Each
 * download started here raises a foreground notification and a counter. onDownloadFinished lowers
 * the counter, and at zero it saves unsaved changes and removes the notification. Status changes
 * stamp lastModifiedTime, which saveIfChanged compares with the last confirmed save time. Maps are
 * also kept by filename in a static registry shared with the saver and loader paths.
 */
package net.rendavo.mohamedelfaid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands arrive through onStartCommand or direct calls on a bound instance; both act on
 * currentCache and currentFilename.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	
    /**
     * Keys of downloads in flight. It is null rather than empty once its last key is removed, so
     * every reader must test for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by cacheStatusListener on every status change and by the loader receiver after a
     * load or merge is applied; hasUnsavedChanges compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Set only when AudioCacheSaverReceiver sees SAVED for the file being saved, to the time that
     * save started: changes made while it ran may be missing from the file.
     */
    private long lastSavedTime;
    /**
     * Taken just before a save is started, and copied into lastSavedTime only when that save's
     * SAVED result arrives.
     */
    private long savingStartTime;
    private CacheStatusListener statusListener;
    /**
     * File the current map belongs to. It stays empty until selectCache picks one. It is the
     * default for SAVE_CACHE and LOAD_CACHE commands and tags each download so results can be
     * matched to a cache.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; the saver receiver loads it when it is non-empty,
     * and loadCache clears it when that file's load starts.
     */
    private String pendingFilename = "";
    /**
     * File of the plain load in flight; loadCache refuses a second request for it, and loader
     * results for other files are ignored.
     */
    private String loadingFilename;
    /**
     * File of the save in flight; startSavingNow does not restart a save for it, and saver results
     * for any other name are ignored.
     */
    private String savingFilename;
    /**
     * One count per notification raised by showForegroundNotification; it must be matched by one
     * onDownloadFinished call per download, or the notification never goes away.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
     * none leaves the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it outlives any one service instance within the process. Created lazily by
     * registerCache and null until then, which is why every reader tests it. ConcurrentHashMap
     * rejects null keys and values, so registerCache removes an entry rather than putting null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each map this service creates or adopts. It turns the map's file deletions into
     * a DELETED broadcast, or into an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener =
        new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCacheMap currentCache;

    /**
     * A map exists from construction on, so calls that reach the service before onCreate find a
     * cache; onCreate replaces it only if it is null or NO_CACHE.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    }

    /**
     * startForeground with the same id replaces the shown notification, so several downloads share
     * one notification while the counter tracks how many are running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a finished download belongs to a cache file that is no longer current.
     * AudioCacheUpdater is handed that file's name with the key and path so it can record the
     * download there. Its result comes back as an AudioCacheUpdater broadcast. If any argument is
     * null or empty, nothing is started.
     */
    private void setDownloadedInCache(String filename, String key, String toPath, Intent autoplayIntent) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
            || toPath == null || toPath.isEmpty())
            return;

        Intent intent = new Intent(
            "net.rendavo.mohamedelfaid.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class
        );

        // The downloader's broadcast is passed here, so all its extras, including AUTOPLAY and
        // AUTOPLAY_INTENT, travel on to the updater.
        if (autoplayIntent != null) {
            intent.putExtras(autoplayIntent.getExtras());
        }

        // These puts come after putExtras, so they replace any same-named extras copied from the
        // downloader's broadcast.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.KEY", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.PATH", toPath);
        // On Android O and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sets a per-file flag in this service's private preferences. loadAndMerge reads it and skips
     * that file from then on. apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
        	"AudioCacheService", Context.MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. It is ongoing, and setOnlyAlertOnce
     * keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
            	getApplicationContext(), "audio_cache"
            )
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves a single entry.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once its last key is gone, so isPending answers false from its null test.
     */
    private void removePending(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Runs before anything else, since startDownload and deleteCachedFile ask CacheSettings
        // whether storage is available.
        CacheSettings.init(this);
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel used for download progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps download progress silent; on Android O and later a notification
            // must name a channel that exists, and creating one that already exists does not
            // duplicate it.
            NotificationChannel channel = new NotificationChannel(
            	"audio_cache",
            	getString(R.string.audio_manager_notification_channel),
            	NotificationManager.IMPORTANCE_LOW
            );

            // The progress notification is hidden on the lock screen and shows no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor has already made a map; this only replaces a missing map or the shared
        // NO_CACHE placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.NO_CACHE)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

        // From here on every status change in this map stamps lastModifiedTime and is re-broadcast
        // as STATUS_CHANGE.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null, so a receiver is never
        // registered twice; LocalBroadcastManager delivers to them on the main thread.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED");
           	intentFilter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.CANCELLED");
	       	intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
	       	    localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
	            savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.CANCELLED");
	       	intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
            	localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result changes state during teardown; the SAVED
     * result of the final save started below reaches no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver); 
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while currentCache is still set, because saveIfChanged passes it to
        // startSavingNow.
        saveIfChanged();
        // The map can stay reachable through the static cacheMaps, so its callbacks are cut from
        // this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: two downloads raise the count to 2. The first to finish lowers it to 1 and the
     * notification stays. The second lowers it to 0, which saves unsaved changes and removes the
     * notification. A count below zero is reset to 0.
     */
    private void onDownloadFinished() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // This removes the notification.
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start returns START_NOT_STICKY, so the system does not restart this service with a
        // null intent.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Nothing to do, starting the service is enough.
            return START_NOT_STICKY;
        }
        // With no filename extra, the current file is used. With ONLY_IF_CHANGED the save runs
        // only when there are unsaved changes. An empty filename on both sides makes startSaving
        // return without saving.
        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(
                AudioCacheService.EXTRA_ONLY_IF_CHANGED, false
            );
            if (!onlyIfChanged || hasUnsavedChanges())
                    startSaving(filename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // Same fallback to the current file; loadCache ignores an empty name or a load of this
            // file already in flight.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // No action yet.
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The source URI is the cache key throughout this service.
            String key = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.rendavo.mohamedelfaid.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // The delete result comes back as a DELETED or ERROR broadcast from deleteCachedFile.
            String key = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * With a live instance it saves at once. Otherwise it starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED but no filename, so the running instance's current file is used. In a newly
     * created instance both timestamps are zero, so nothing is saved.
     */
    static void saveCache(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent intent = new Intent(
                AudioCacheService.ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class
            );
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * A null cache removes the entry for that filename; an empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null) {
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * For an unknown filename, an empty map (with merge, the current one) is registered and a load
     * from disk is requested; the LOADED broadcast later calls this again with merge set. For a
     * known filename, the registered map is reused with this service's listeners attached. Its
     * entries are merged from the old current map only when merge is true.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // With merge, the current map is kept and registered under the new name, so its
            // entries carry over; without merge, the new file starts from a fresh empty map.
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // Registering before the load starts lets getCacheMap return a map for this file while
            // its load is in flight.
            loadCache(filename);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set even while the load is still running, so that load's LOADED result passes the loader
        // receiver's check against currentFilename.
        currentFilename = filename;
    }

    /**
     * Merges the current map's entries into the map loaded for filename, makes that map current
     * and registers it under currentFilename. It then deletes filename's file, flags it as not
     * found and drops it from the registry. Example: current file "b", merging "a": a's map gains
     * b's entries, becomes current and is registered as "b", and "a" disappears. It returns false
     * for the current file or one with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null)
            return false;
        if (cache != null) {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            if (cache != currentCache && currentCache != null)
                cache.merge(currentCache);
            currentCache = cache;
            registerCache(currentFilename, currentCache);
        }
        // Delete the merged cache file.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onDeleteResult(boolean deleted) {
                    // The result is not used.
                }
            }).execute(path);
        }
        // The flag is set whether or not the file existed, so loadAndMerge will not ask for this
        // file again.
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
        return true;
    }

    /**
     * Returns null for an empty filename, before anything is registered, or for a name with no
     * map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        AudioCacheMap cache = null;
        if (cacheMaps != null)
            cache = cacheMaps.get(filename);
        return cache;
    }

    /**
     * Writes currentCache under currentFilename only when a change is newer than the last
     * confirmed save; an empty currentFilename makes startSavingNow return.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;
        startSavingNow(currentFilename, currentCache);
    }

    /**
     * This and the following broadcast helpers send in-process intents with CATEGORY_DEFAULT;
     * those about one item carry its key as FROM_URI and its local path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item's file is already on disk and no download is started.
     */
    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, so listeners receive only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message; it is used for failed loads and saves, and for
     * download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key is sent both as EXTRA_FILE and as FROM_URI.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save starts at 1100, a status change happens at 1200 and SAVED arrives.
     * lastSavedTime becomes 1100, and 1200 > 1100 still reports unsaved changes. Equal times count
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    final boolean isPending(final String key) {
        return pendingDownloads != null &&
            key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: the cache check is kept and no autoplay intent is sent.
     */
    public final boolean download(final String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending (no second download is started), or when its
     * file is already on disk. Returns false for no map, an empty key or unavailable storage. The
     * overwrite argument only decides whether the on-disk check is skipped; the downloader is
     * always sent OVERWRITE false.
     */
    public final boolean startDownload(
        final String key, boolean overwrite,
        boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;
        if (currentCache == null || key == null || key.length() <= 0)
            return false;
        if (!overwrite) {
            if (currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                // A cached entry whose file has gone from disk falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        }
        if (!CacheSettings.isStorageAvailable())
            return false;
        // Setting QUEUED goes through cacheStatusListener, so it also marks the cache as changed
        // and broadcasts STATUS_CHANGE.
        currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
        File root = new File(currentCache.getDirectory());
        root.mkdirs();
        // The filename is stored in the map before TO_PATH is read from it, so the downloader
        // writes where the map expects the file.
        String filename = currentCache.makeFilename(key);
        currentCache.setFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TO_PATH", currentCache.getFilePath(key));
        intent.putExtra("net.rendavo.mohamedelfaid.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current now; FileDownloaderReceiver compares it
        // with currentFilename to tell whether the user has switched files since.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html"); // Reject HTML responses.
        intent.putStringArrayListExtra("net.rendavo.mohamedelfaid.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The notification and counter go up before the downloader starts; every way the download
        // can end (DOWNLOADED, CANCELLED, ERROR, or the updater's results) must lead to one
        // onDownloadFinished.
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build()
        );
        startService(intent);
        // The DOWNLOADING broadcast adds the same key again, which leaves one entry.
        addPending(key);
        return true;
    }

    /**
     * A LOADED result for a plain load is applied only if its file is still the current one, so a
     * load for a file the user has already left is dropped, and that file may be loaded again.
     * Merge results come from loadAndMerge and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    // Merge results come from loadAndMerge and are applied whichever file is
                    // current.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // Stamping the time makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under currentFilename.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge set and the file now registered, any entries gathered in the
                        // current map while loading are kept in the map that becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename))
                    		pendingFilename = "";
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only a cancel for the load in flight is reported; others are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                	broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is flagged so loadAndMerge skips it later; a
                // missing file for a plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge are not reported; only the plain load in flight raises
                // ERROR.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of setDownloadedInCache, which records a download in a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
                    // Autoplay fires here only if the updater's broadcast carries the AUTOPLAY
                    // flag; a PendingIntent that has been cancelled is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) {}
                    }
                    // If the downloader receiver already released this key, only the DOWNLOADED
                    // broadcast is repeated; otherwise this is where the download ends and the
                    // counter drops.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error only releases a key still pending, so the notification counter
                // can reach zero; nothing is broadcast.
                String key = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results tagged with the current file are always applied. Results for another file
            // are applied to the current map only if it already contains the key.
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean sameFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            // The five action checks are separate ifs, but each broadcast has one action, so at
            // most one runs.
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // This also counts a download as pending that was not started through
                    // startDownload, though the notification counter is not raised for it.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFilename || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.TO_PATH");
                        boolean autoplay = intent.getBooleanExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) {}
                        }
                        // Decided before removePending, which would make isPending false. Example:
                        // a download started under "a", then the user selected "b" whose map has
                        // the key; sameFilename is false but the key is pending, so the counter
                        // still drops.
                        boolean finish = sameFilename || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finish)
                            onDownloadFinished();
                    }
                    // Update cache on disk, these complete downloads maybe
                    // part of a different cache if user has changed filenames
                    if (!sameFilename) {
                        String toPath = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.TO_PATH");
                        setDownloadedInCache(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    // Show the download progress in the notification.
                    long progressBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = getBaseName(toPath);
                    }
                    // The reused builder keeps the last text and progress; the byte counts are
                    // cast to int, and a total of 0 with progress 0 shows no bar.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel that matches neither the current file nor the current map still releases a
            // pending key, so the notification can go away.
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (sameFilename || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                } else if (isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
            }
            // The error message from the downloader is passed on when there is one; otherwise the
            // generic ERROR is sent.
            if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else
                        broadcastError();
                    if (sameFilename || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                } else if (isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Example: "/data/files/a.mp3" gives "a.mp3". A backslash is tried only when there is no
     * forward slash, and a path with neither is returned unchanged.
     */
    private static String getBaseName(String path) {
        if (path == null) return "";
        int separator = path.lastIndexOf('/');
        if (separator < 0) separator = path.lastIndexOf('\\');
        if (separator >= 0)
            path = path.substring(separator+1);
        return path;
    }
    
    private void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", key);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only results for the save in flight count. All three outcomes clear savingFilename and start
     * any pending load, but only SAVED moves lastSavedTime, so after a cancelled or failed save
     * the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // savingStartTime, not the arrival time, is used, so changes made while the
                    // save ran stay newer than lastSavedTime.
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private void startSaving(String filename) {
        startSavingNow(filename, currentCache);
    }

    /**
     * The saver is given only the filename, so the map is registered under that name first, where
     * the static getCacheMap can return it. A save for a different file replaces savingFilename,
     * so the saver receiver then ignores the earlier save's result.
     */
    private void startSavingNow(String filename, AudioCacheMap cache) {
    	if (filename == null || filename.length() <= 0)
    		return;
        if (cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * loadingFilename is set before the loader starts, so a repeated request for the same file is
     * refused until a result clears it.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename))
    		pendingFilename = "";
    }

    /**
     * Shared by every map this service adopts. Each status change stamps lastModifiedTime,
     * broadcasts the state's enum name with the key, and is passed on to statusListener when one
     * is set.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Returns -1 while there is no current map, as after onDestroy.
     */
    @Override
    public final int getProgress(String key) {
        if (currentCache != null)
            return currentCache.getProgress(key);
        return -1;
    }

    /**
     * These setters change the current map only; with no map they return without effect, and
     * status changes reach cacheStatusListener.
     */
    public final void setProgress(final String key, int progress, CacheItem.CacheState status) {
        if (currentCache == null)
            return;

        currentCache.setProgress(key, progress, status);
    }

    public final void setStatus(final String key, CacheItem.CacheState status) {
        if (currentCache == null)
            return;

        currentCache.setStatus(key, status);
    }

    public final void setProgress(final String key, int progress) {
        if (currentCache == null)
            return;

        currentCache.setProgress(key, progress);
    }

    /**
     * Without a map it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (currentCache != null)
            return currentCache.getStatus(key);
        return CacheItem.CacheState.NONE;
    }

    public final boolean isAvailable(String key) {
        if (currentCache != null) {
        	return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
        	return currentCache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getCacheKey(String filePath) {
        if (currentCache != null) {
            return currentCache.getCacheKey(filePath);
        }
        return "";
    }

    public final void setDownloaded(final String key, boolean flag) {
        if (currentCache != null)
            currentCache.setDownloaded(key, flag);
    }

    /**
     * filename must not be null. Selecting the current file does nothing. When no file has been
     * chosen yet, the entries gathered so far carry over into the selected file. Otherwise the
     * current map is registered and saved under its own name, and the new file starts from its own
     * map or a fresh one.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) return;
        if (currentCache != null) {
            if (filename.equals(currentFilename))
                return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            registerCache(currentFilename, currentCache);
            startSaving(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * Asks the loader to read filename and fold it into the current map; results arrive at the
     * loader receiver's merge branches. Files flagged as not found and the current file are
     * skipped. Merges are not tracked in loadingFilename, so several can run at once.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs = getSharedPreferences(
            	"AudioCacheService", Context.MODE_PRIVATE
            );
            if (sharedPrefs != null)
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound)
            return;
        if (filename.equals(currentFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The request goes to FileDownloader, and
     * its CANCELLED broadcast later releases the pending key and the notification count.
     */
    public final void cancelDownload(String itemKey) {
        if (currentCache == null || itemKey == null || itemKey.length() <= 0)
            return;
        CacheItem.CacheState status = currentCache.getStatus(itemKey);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent intent = new Intent("net.rendavo.mohamedelfaid.FileDownloader.action.CANCEL", null,
        	getApplicationContext(), FileDownloader.class);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", itemKey);
        intent.putExtra("net.rendavo.mohamedelfaid.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(intent);
    }

    /**
     * Returns true whenever the key is cached, even if its path is empty or the delete later
     * fails; the outcome is reported by DELETED or ERROR. The callback reads currentCache when it
     * runs, not when the delete started. A file already gone from disk resets the item to not
     * downloaded and READY without any broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache == null || key == null || key.length() <= 0)
            return false;
        if (!CacheSettings.isStorageAvailable())
            return false;
        if (currentCache.isCached(key)) {
            final String absolutePath = currentCache.getFilePath(key);
            if (absolutePath != null && absolutePath.length() > 0) {
		        File file = new File(absolutePath);
		        if (file.exists()) {
		        	new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setDownloaded(key, false);
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, absolutePath);
                            } else {
            					broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file,
                                        absolutePath));
                            }
						}
					}).execute(absolutePath);
		        } else {
					currentCache.setDownloaded(key, false);
			        currentCache.setStatus(key, CacheItem.CacheState.READY);
		        }
            }
            return true;
        }
        return false;
    }

    /**
     * Command actions handled by onStartCommand; START only brings the service up.
     */
    public static final String ACTION_START = "net.rendavo.mohamedelfaid.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
        "net.rendavo.mohamedelfaid.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
        "net.rendavo.mohamedelfaid.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand but has no effect.
     */
    public static final String ACTION_SET_ITEM =
        "net.rendavo.mohamedelfaid.AudioCache.action.SET_ITEM";

    /**
     * Actions of this service's outgoing local broadcasts.
     */
    public static final String ACTION_DOWNLOADED =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED";

    public static final String ACTION_STATUS_CHANGE =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DOWNLOADING =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ALREADY_IN_CACHE =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_SAVED =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR";
    public static final String ACTION_LOADED =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED";

    public static final String ACTION_DELETE =
        "net.rendavo.mohamedelfaid.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD =
        "net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETED =
        "net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED";

    public static final String EXTRA_STATUS =
        "net.rendavo.mohamedelfaid.extra.STATUS";
    public static final String EXTRA_FILE =
        "net.rendavo.mohamedelfaid.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED =
        "net.rendavo.mohamedelfaid.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME =
        "net.rendavo.mohamedelfaid.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE =
        "net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE";
    /**
     * Marks loader requests made by loadAndMerge; the loader receiver reads it from the loader's
     * results to tell merges from plain loads.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
        "net.rendavo.mohamedelfaid.extra.MERGE_AND_DELETE";
    /**
     * Names the cache file a download or updater request belongs to, so results can be matched to
     * a cache after the user switches files.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
        "net.rendavo.mohamedelfaid.extra.AUDIO_CACHE_FILENAME";
}
