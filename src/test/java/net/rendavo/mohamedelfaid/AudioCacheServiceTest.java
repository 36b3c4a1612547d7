/*
 * Each test gets a fresh AudioCacheService and a loopback HttpServer with three fixed files, and
 * records every broadcast the cache side sends on the local bus. await moves the work along by
 * starting requested services and idling the main looper. Tests then check files on disk, states,
 * positions and the download notification. tearDown releases the slow file, stops the server and
 * resets the static cache registration so the next test starts empty.
 */
package net.rendavo.mohamedelfaid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the screens do (bound calls and intents) against a loopback HTTP
 * server, playing the system's part by starting each service the cache asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extras and broadcast actions that the cache and downloader use.
     */
    private static final String PREFIX = "net.rendavo.mohamedelfaid.";
    private static final String PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";

    /**
     * Holds the slow file after its first kilobyte; counted down by the cancel test and always by
     * tearDown, so no server thread stays blocked.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Every intent the listener received, in arrival order; filled on the main thread while the
     * looper is idled.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    /** The loaders, savers and updaters run for this test; tearDown destroys them. */
    private final List<ServiceController<?>> requests = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts are matched by path prefix, and each maps to a size: 20000 and 3000 bytes, and
        // 20000 for the slow file.
        server.createContext("/a.mp3", exchange -> serve(exchange, 20000, false));
        server.createContext("/b.mp3", exchange -> serve(exchange, 3000, false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, 20000, true));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // One filter for the downloader's progress and every result action of the cache, so
        // heard() can find any of them.
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[] { AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_ERROR })
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        // Created fresh for each test; selectCache is left to each test, since one test sends an
        // intent before calling it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    /** Destroys all this test started: nothing of it may still hear the static LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Released first so that a handler still waiting can finish before the server stops.
        releaseSlow.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        controller.destroy();
        for (ServiceController<?> request : requests) request.destroy();
        if (downloader != null) downloader.destroy();
        // Resets the static registration for the file name, the same step the save test uses to
        // act like a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Sends a file of the given size; a slow one stops after its first kilobyte until released. */
    private void serve(HttpExchange exchange, int size, boolean slow) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        // The full size is declared up front; size must be at least 1000, or the second write gets
        // a negative length.
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        out.write(new byte[1000]);
        // The flush gets the first kilobyte to the client before any wait, so a progress broadcast
        // can arrive while the slow file is held.
        out.flush();
        try {
            // Waits at most 10 seconds, after which the rest is sent anyway.
            if (slow) releaseSlow.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new java.io.IOException(e);
        }
        out.write(new byte[size - 1000]);
        out.close();
    }

    /** The system's part: starts every service the app asked for, the downloader as one instance. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // One downloader instance takes all of its intents; every start id here is 1.
            if (type == FileDownloader.class) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                // Intents for the cache go to the instance under test, not to a new one.
                cache.onStartCommand(intent, 0, 1);
            } else {
                requests.add(Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1));
            }
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 10 seconds, polled every 10 ms; each round starts queued services and runs
        // main-thread work before the condition is tested.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Returns the first broadcast with this action whose FROM_URI extra equals uri, or null if
     * none has come yet.
     */
    private Intent heard(String action, String uri) {
        for (Intent intent : heard)
            if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI")))
                return intent;
        return null;
    }

    /**
     * Matches by action alone; used for the load error and for SAVED, where no URI is checked.
     */
    private boolean heardAction(String action) {
        for (Intent intent : heard)
            if (action.equals(intent.getAction())) return true;
        return false;
    }

    /** The "Downloading" notification, if shown. */
    private Notification downloading() {
        // Looks the notification up by the id the cache uses for downloads; null means it is not
        // showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsThroughBoundCallAndDownloadIntent() throws Exception {
        final String a = base + "/a.mp3", b = base + "/b.mp3";
        // A screen's DOWNLOAD request can arrive before its bind selects the cache file.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(PREFIX + "extra.FROM_URI", b), 0, 1);
        cache.selectCache("audio_cache.dat");
        // a is started through the bound call, so both ways in are exercised together.
        assertTrue(cache.startDownload(a, false, false, null));

        await(() -> heard(AudioCacheService.ACTION_DOWNLOADED, a) != null
                && heard(AudioCacheService.ACTION_DOWNLOADED, b) != null);
        // The file lengths match what the server declared, 20000 and 3000 bytes, so neither
        // download was cut short.
        assertEquals(20000, new File(cache.getFilePath(a)).length());
        assertEquals(3000, new File(cache.getFilePath(b)).length());
        for (String uri : new String[] { a, b }) {
            assertTrue(heard(PROGRESS, uri).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) > 0);
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
            // A finished download reports progress 0, while an unknown URI gives -1.
            assertEquals(0, cache.getProgress(uri));
        }
        assertEquals(-1, cache.getProgress(base + "/unknown.mp3"));
        assertNull(downloading());

        // Asked again, it answers from the cache and leaves no "Downloading" notification behind.
        assertTrue(cache.startDownload(a, false, false, null));
        await(() -> heard(AudioCacheService.ACTION_ALREADY_IN_CACHE, a) != null);
        assertNull(downloading());
    }

    @Test
    public void savedPositionSurvivesSaveAndFreshLoad() throws Exception {
        final String a = base + "/a.mp3";
        cache.selectCache("audio_cache.dat");
        // The first selectCache finds no saved file and broadcasts ACTION_ERROR; waiting for it
        // means that load has ended before any position is set.
        await(() -> heardAction(AudioCacheService.ACTION_ERROR)); // a first run finds no file
        cache.setProgress(a, 12345);
        // saveCache asks for an AudioCacheSaver start; runSave takes that intent and runs it.
        AudioCacheService.saveCache(app, cache);
        runSave();
        // A change made after the save wrote the file, before its SAVED arrives, is saved next.
        Thread.sleep(5);
        cache.setProgress(a, 23456);
        await(() -> heardAction(AudioCacheService.ACTION_SAVED));
        // Destroying the service asks for one more save, which runSave runs; the file then holds
        // 23456.
        controller.destroy();
        runSave();

        // A new process: nothing in memory, so the position can only come from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectCache("audio_cache.dat");
        await(() -> cache.getProgress(a) == 23456);
    }

    /** Runs the save that the cache service asked for, here and now. */
    private void runSave() {
        // Fails unless the next started service is the saver, so no other request may be queued
        // ahead of it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), intent.getComponent().getClassName());
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, intent).create();
        requests.add(saver);
        // onHandleIntent is called directly on the test thread, so the save is complete when
        // runSave returns.
        saver.get().onHandleIntent(intent);
    }

    @Test
    public void cancellingRunningDownloadEndsCancelledWithoutFile() throws Exception {
        final String slow = base + "/slow.mp3";
        cache.selectCache("audio_cache.dat");
        cache.startDownload(slow, false, false, null);
        // Progress for the slow file means its first kilobyte arrived and the transfer is now
        // held.
        await(() -> heard(PROGRESS, slow) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(slow));

        cache.cancelDownload(slow);
        // Runs whatever cancelDownload asked to start before the server sends the rest.
        runStartedServices();
        // Releasing lets the server handler finish; the transfer must still end as CANCELLED.
        releaseSlow.countDown();

        await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        File file = new File(cache.getFilePath(slow));
        assertFalse(file.exists());
        assertEquals(0, file.getParentFile().list().length);
        assertNull(downloading());
    }

    @Test
    public void deletingCachedFileRemovesItAndBroadcastsDeleted() throws Exception {
        final String a = base + "/a.mp3";
        cache.selectCache("audio_cache.dat");
        cache.startDownload(a, false, false, null);
        // isCached turns true once a.mp3 is fully downloaded; the path is read then, while the
        // file still exists.
        await(() -> cache.isCached(a));
        String path = cache.getFilePath(a);
        assertTrue(new File(path).exists());

        assertTrue(cache.deleteCachedFile(a));
        await(() -> heard(AudioCacheService.ACTION_DELETED, a) != null);
        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(path, heard(AudioCacheService.ACTION_DELETED, a).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(a));
    }

    @Test
    public void notFoundEndsInErrorWithMessage() throws Exception {
        final String missing = base + "/missing.mp3";
        cache.selectCache("audio_cache.dat");
        // The server has no context matching /missing.mp3, so it answers 404.
        cache.startDownload(missing, false, false, null);

        await(() -> heard(AudioCacheService.ACTION_ERROR, missing) != null);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        String message = heard(AudioCacheService.ACTION_ERROR, missing).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // The error message must name the HTTP status; assertTrue shows the message when it does
        // not.
        assertTrue(message, message.contains("404"));
        assertNull(downloading());
    }
}
