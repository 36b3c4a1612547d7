/*
 * Each start intent either records a cancel time for a URL or queues a download on a single-thread
 * executor, with active requests counted on the main thread. The worker checks the cancel map
 * before it starts, between reads and after the copy loop. It writes to a ".part" file and then
 * moves that file onto the target. Progress and results go out through LocalBroadcastManager. The
 * service stops itself once the last request has finished and posted back.
 */
package net.rendavo.mohamedelfaid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL at a time into the cache folder on its own worker thread and reports each step
 * as a local broadcast that AudioCacheService and the episode screens hear. It is a plain Service
 * rather than an IntentService so that a CANCEL request reaches a download already running: the
 * worker checks for it between reads. The file is written under a temporary name and renamed only
 * when complete, so a cached name never points at a partial file.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "net.rendavo.mohamedelfaid.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    /**
     * The time a request or cancel was made; isCancelled compares the two to decide which requests
     * a cancel covers.
     */
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    /**
     * Lower-case MIME types without parameters; a response whose Content-Type matches one of them
     * is refused.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent for the first bytes and then at most this often.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * A single thread, so downloads run one after another in the order they arrived.
     */
    private ExecutorService worker;
    private Handler mainHandler;
    /**
     * Per URL, the time of the latest cancel: requests made at or before it are cancelled, a
     * request made after it runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Downloads queued or running, and the latest start id; touched on the main thread only.
     */
    private int activeCount;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Giving stopSelf the newest id means the service stops only if no later start has been
        // delivered.
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Without a timestamp, the cancel covers every request made up to now; a later cancel
            // for the same URL replaces the earlier time.
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // A cancel while nothing is queued stops the service at once; otherwise running
            // downloads see the new time and end themselves.
            if (activeCount == 0)
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Counted before queuing and decremented after download returns, so the count covers both
        // waiting and running requests.
        activeCount++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // The decrement is posted to the main thread, so the worker never touches
                // activeCount.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, with two downloads queued, the first to finish leaves 1 and
                        // the second leaves 0 and stops the service.
                        if (--activeCount == 0)
                            stopSelf(lastStartId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request stamped 1000 is cancelled by a cancel at 1000 or 1200, not by one at 900; this
        // class never removes entries.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Runs on the worker. Every request ends in exactly one of DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any recorded cancel for its URL covers it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        if (isCancelled(uri, timestamp)) {
            sendResult(BROADCAST_CANCELLED, request, null);
            return;
        }
        // With OVERWRITE unset, an existing file counts as done and no network request is made.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendResult(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        Intent downloading = result(BROADCAST_DOWNLOADING, request);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        send(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connecting and each read give up after 30 seconds, which surfaces as the IOException
            // handled below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200, including other 2xx codes, ends as an ERROR with the code
            // and reason text.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendResult(BROADCAST_ERROR, request,
                    getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are stripped and the case is folded, so "Text/HTML; charset=utf-8" is
            // compared as "text/html".
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendResult(BROADCAST_ERROR, request, getString(R.string.download_error_type, type));
                return;
            }
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, and
            // total is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one buffer,
                    // though a read can still block up to the read timeout.
                    if (isCancelled(uri, timestamp))
                        break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // The first chunk always reports; after it, chunks arriving 100 and 260 ms
                    // later send only the 260 ms one.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = result(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_TO_PATH, toPath);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, because a break leaves the file short and a cancel may
            // come after the last read.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                sendResult(BROADCAST_CANCELLED, request, null);
                return;
            }
            // The old target is removed first, because File.renameTo is not guaranteed to replace
            // an existing file.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                sendResult(BROADCAST_ERROR, request, getString(R.string.download_error_write, toPath));
                return;
            }
            sendResult(BROADCAST_DOWNLOADED, request, null);
        } catch (IOException e) {
            // Any IO failure, timeouts included, discards the partial file.
            temp.delete();
            sendResult(BROADCAST_ERROR, request, getString(R.string.download_error_io, e.toString()));
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Every broadcast carries the source URI and the cache file name, so it can be matched to its
     * request.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
            request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /**
     * DOWNLOADED also carries the path and echoes the autoplay extras, which AudioCacheService
     * acts on; ERROR carries the message.
     */
    private void sendResult(String action, Intent request, String errorMessage) {
        Intent intent = result(action, request);
        if (BROADCAST_DOWNLOADED.equals(action)) {
            intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Forwarded only when present, so a receiver can detect its absence as a null extra.
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // Null for DOWNLOADED and CANCELLED, so only ERROR carries a message.
        if (errorMessage != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
