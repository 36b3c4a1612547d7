/*
 * Keeps the download directory in a static field, which init fills from the app's external files
 * folder, and reports whether that folder can be used.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded episodes are kept. The cache map is built without a Context, so
 * AudioCacheService sets the directory here once it has one.
 */
public class CacheSettings {
    /**
     * Volatile, so a value set by init on one thread is seen by readers on other threads; it stays
     * empty until init finds a folder.
     */
    private static volatile String directory = "";

    static void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Without external storage the directory stays empty and storage counts as unavailable.
        if (dir != null)
            directory = new File(dir, "audio").getAbsolutePath();
    }

    public static String getDirectory() {
        return directory;
    }

    /**
     * True when the download directory exists or can be made.
     */
    public static boolean isStorageAvailable() {
        if (directory.length() <= 0)
            return false;
        File dir = new File(directory);
        // mkdirs also creates missing parent folders and returns false when the folder cannot be
        // made.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Downloads left QUEUED by an earlier run are restarted when the screens sync with the cache;
     * there is no setting to turn this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
