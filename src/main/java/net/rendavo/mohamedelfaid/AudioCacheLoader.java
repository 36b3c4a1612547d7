/*
 * Runs on the IntentService worker thread. It opens the named private file, parses it with read,
 * and registers the resulting map with AudioCacheService under the same file name. It then
 * broadcasts the outcome locally: the action is BROADCAST plus LOADED, FILE_NOT_FOUND or ERROR.
 * The broadcast carries the file name and the merge flag back unchanged, so the receiver knows
 * which map was registered and what to do with it.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file written by AudioCacheSaver. An IntentService, so requests run one at a
 * time in order: selectCache's load comes before loadAndMerge's. The map is registered with
 * AudioCacheService before LOADED is sent, because the service only finds it there.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix only; the result word is appended to form the action that receivers filter on.
     */
    private static final String BROADCAST = "net.rendavo.mohamedelfaid.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            InputStream in = openFileInput(filename);
            try {
                // registerCache is reached only when read has parsed the whole file. A failure
                // part-way through registers nothing for this request.
                AudioCacheService.registerCache(filename, read(in));
            } finally {
                in.close();
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // A damaged file or an unknown state name.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Echoed back without being acted on here; the receiver of LOADED decides whether to
        // merge.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the format AudioCacheSaver.write writes: a count, then per entry the key, file name,
     * downloaded flag, state name and play position.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Built with no status listener, so filling it sends no change reports. Its size limit is
        // the service default, so a file holding more entries than that has its earliest-read
        // entries dropped again by trim, and the file of a dropped downloaded entry is deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A count of zero or less reads no entries and yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            // setFilename creates the entry; the setters after it fill in the same entry in the
            // order the fields were written.
            map.setFilename(key, in.readUTF());
            map.setDownloaded(key, in.readBoolean());
            // States are stored by enum name, so renaming a CacheState constant makes older files
            // fail here with IllegalArgumentException.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
            map.setProgress(key, in.readInt(), state);
        }
        return map;
    }
}
