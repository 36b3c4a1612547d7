/*
 * Each request names a cache file, an episode key and the path of the downloaded file.
 * onHandleIntent prefers the map AudioCacheService has registered for that file and otherwise
 * reads the file itself. It records the file name, the downloaded flag and the DOWNLOADED state,
 * then writes the whole map back with AudioCacheSaver.write. It broadcasts SAVED, ERROR or
 * CANCELLED with the key; only SAVED also echoes the path and the autoplay extras for the receiver
 * to act on.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles SET_DOWNLOADED, the one request AudioCacheService sends it: records a finished
 * download in a cache file that is no longer the current one (the user moved to another podcast
 * while it ran). It loads that map, marks the key downloaded and writes it back. It always
 * answers, so AudioCacheService can end the download's notification.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.rendavo.mohamedelfaid.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A separate notification id from the saver's, so a save and an update running at the same
        // time each hold their own foreground notification.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        // If any of the three extras is missing, nothing is read or written and CANCELLED is sent,
        // still carrying the key, which may be null.
        if (filename != null && key != null && path != null) {
            try {
                // A registered map is the shared live object, so the changes below also reach
                // every other holder of it.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                    map = load(filename);
                // Only the file's name is stored. getFilePath later joins it with the cache
                // directory, so the download must lie in that directory to be found again.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setDownloaded and setStatus can each report a change, so a listener may hear
                // twice for one update.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Rewrites the whole file. If writing fails, the in-memory map keeps its changes
                // but ERROR is reported.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    AudioCacheSaver.write(out, map);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; when the request had no such
            // extra, null is stored.
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A file never written yet counts as an empty map.
     */
    private AudioCacheMap load(String filename) throws IOException {
        try {
            InputStream in = openFileInput(filename);
            try {
                // A damaged file throws IOException, or IllegalArgumentException for an unknown
                // state, and onHandleIntent reports either as ERROR.
                return AudioCacheLoader.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // The same default size as the loader's maps. Nothing reaches the disk until
            // onHandleIntent writes it.
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
