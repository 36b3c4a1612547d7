/*
 * Runs each request on the IntentService's single worker thread, one at a time. It reads the
 * AudioItem, its asset folder and the sound type from the intent, copies the track's bytes into a
 * new media-store entry, and sets that entry as the device default for the type. The track's last
 * path segment names the new file and supplies the guessed MIME type. Any I/O or runtime failure
 * turns the reply into ERROR carrying the exception's text.
 */
package net.rendavo.mohamedelfaid;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The system can only use a file
 * it can read, so the track (asset, device file or download) is first copied into the media store,
 * in the shared folder of that sound type; the copy runs on the IntentService worker.
 * Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "net.rendavo.mohamedelfaid.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM. */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without the extra the track becomes the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(RINGTONE_SET);
		try {
			// The type also picks the shared folder, e.g. TYPE_ALARM goes to the alarms folder;
			// anything that is neither alarm nor notification goes to ringtones.
			String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
			// For the three known types exactly one flag is true, so the entry is listed only
			// under its own sound type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			// From Android 10 the media store writes the shared file itself; before, the app does.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The insert creates the entry first and the bytes are then written through the
				// store's stream; a null uri skips the copy and fails below.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(open(item, folder), resolver.openOutputStream(uri));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// Here the file is written before the insert, so the entry's DATA column points at
				// the finished file.
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			// Reached only when an entry exists and the copy succeeded, so a failed copy never
			// changes the device's sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = new Intent(ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Every category of an intent must appear in a receiver's filter, so receivers of these
		// replies have to list CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset tracks are opened by joining the playlist's folder and the item's uri.
			return getAssets().open(folder + "/" + item.uri);
		}
		if (item.isLocalFile()) {
			// Device files are opened by the path part of their file uri; any other uri is fetched
			// with URL.openStream.
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, and the finally closes both streams even
			// when the copy fails.
			for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
