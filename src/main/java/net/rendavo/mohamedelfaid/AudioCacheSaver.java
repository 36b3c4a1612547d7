/*
 * onStartCommand promotes the service to the foreground with the saving notification for each
 * start request. onHandleIntent then looks up the map AudioCacheService holds for the requested
 * file name and serialises it with write into the private file of the same name. It broadcasts
 * SAVED, ERROR or CANCELLED together with the file name. write is shared with AudioCacheUpdater,
 * and its layout must stay in step with AudioCacheLoader.read.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 * AudioCacheService starts it as a foreground service so a save also runs in the background, which
 * obliges it to call startForeground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix only; the result word is appended to form the broadcast action.
     */
    private static final String BROADCAST = "net.rendavo.mohamedelfaid.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request is queued for the worker. On
        // Android 8 and later the system ends an app that starts a foreground service which does
        // not call startForeground promptly.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Looked up when the request runs, not when it was sent, so the map is written as it
        // stands at that moment.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the name, nothing is written and CANCELLED is reported.
        String result = "CANCELLED";
        if (map != null) {
            try {
                // MODE_PRIVATE truncates the existing file, so a failure part-way through write
                // leaves a short file. On a later load, read then meets the end of input and
                // reports ERROR.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    write(out, map);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of a save or update, on the channel AudioCacheService creates.
     */
    static android.app.Notification savingNotification(Context context) {
        // "audio_cache" is also the id of the channel AudioService creates. On Android 8 and later
        // a notification is shown only on a channel that exists.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }

    /**
     * See AudioCacheLoader.read for the format.
     */
    static void write(OutputStream stream, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // getItems copies under the map's lock, so the count and the entries written agree even if
        // the map changes during the save.
        Map<String, CacheItem> items = map.getItems();
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF limits a string to 65535 encoded bytes. A longer key or name throws
            // UTFDataFormatException, an IOException, and the save reports ERROR.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            // Stored by name, so reordering CacheState constants leaves old files readable, but
            // renaming one does not.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // Passes the flush through to the caller's stream; closing that stream is left to the
        // caller.
        out.flush();
    }
}
