/*
 * Exercises the audio cache end to end inside one Robolectric process. setUp clears the cache maps
 * under the file names used here and starts a local HTTP server with four replies: a normal 4 KB
 * body, a slow 64 KB one, a 404 and an HTML page. It then creates an AppHost and records the
 * DOWNLOADED and ERROR local broadcasts. Tests send intents through host.start and poll with
 * await, which keeps settling the host while the downloader's own thread and the server threads
 * run. tearDown releases any held slow reply before it destroys the service and stops the server.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as the app drives it: AudioCacheService's commands, the services it starts
 * (FileDownloader against a local HTTP server, the saver, loader and updater) and the screen's
 * binding that merges the older cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String X = "com.cyrevik.ad3ya_ghamidi.";
    /**
     * Counted down once to let the slow reply send the rest of its body. Counting down again in
     * tearDown ends a handler that is still waiting even when a test never released it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every DOWNLOADED and ERROR broadcast received, in order of arrival. The error test reads the
     * last entry for its extras.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Registering null for every file name used here leaves no in-memory map under those
        // names.
        for (String name : new String[]{"audio_cache.dat", "Audio24008_cache.dat", "other_cache.dat"})
            AudioCacheService.registerCacheMap(name, null);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", true));
        server.createContext("/missing.mp3", ex -> reply(ex, 404, "text/plain", false));
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", false));
        // A cached pool lets a blocked slow reply hold one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        final IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(X + "AudioCache.broadcast.ERROR");
        // An intent's categories must all be present in the filter, so CATEGORY_DEFAULT is added
        // to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is released first so that a slow handler still waiting returns at once instead
        // of waiting out its 10 seconds.
        release.countDown();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        cache.onDestroy();
        server.stop(0);
    }

    @Test
    public void downloadAndPlayStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        final String url = base + "/a.mp3";
        // An immutable PendingIntent that broadcasts test.PLAY. The check below only looks for
        // that action among the sent broadcasts, which shows the autoplay intent was fired.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
        awaitStatus(url, CacheItem.Status.DOWNLOADED);
        assertTrue(cache.isCached(url));
        // 4096 is the size of the /a.mp3 body from reply, so the whole body reached the file.
        assertEquals(4096, new File(cache.getCachedPath(url)).length());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        // Asked again, the file is found in the cache and no download notification stays behind.
        host.start(download(url));
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAfterItsProgressIsShown() throws Exception {
        final String url = base + "/slow.mp3";
        host.start(download(url));
        final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Progress above zero can appear only once the first 1024 bytes have arrived, because the
        // rest of the body is held back by the latch.
        await(() -> {
            final Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        final Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // Exactly 1024 out of 65536: the reply stops after its first KB until release, and 65536
        // matches the length declared in sendResponseHeaders.
        assertEquals(1024, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(65536, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);
        final File partial = new File(cache.getCachedPath(url));
        assertTrue(partial.exists());

        host.start(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url));
        // The cancel is started while the body is still held back, and only then is the rest
        // released. The entry must still end CANCELLED, with the partial file gone.
        release.countDown();
        awaitStatus(url, CacheItem.Status.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        final String url = base + "/a.mp3";
        host.start(download(url));
        awaitStatus(url, CacheItem.Status.DOWNLOADED);
        final File file = new File(cache.getCachedPath(url));
        host.start(delete(url));
        awaitStatus(url, CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aDeleteThatFinishesAfterTheServiceIsDestroyedStillResetsTheEntry() throws Exception {
        final String url = base + "/a.mp3";
        host.start(download(url));
        awaitStatus(url, CacheItem.Status.DOWNLOADED);
        // The map is captured before onDestroy so that the entry can still be read after the
        // service is gone.
        final AudioCacheMap map = cache.cacheMap;
        host.start(delete(url));
        cache.onDestroy();
        await(() -> map.getStatus(url) == CacheItem.Status.READY);
        assertFalse(map.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        final String url = base + "/a.mp3";
        host.start(download(url));
        awaitStatus(url, CacheItem.Status.DOWNLOADED);
        // A distinctive progress value that is checked again after the save and reload.
        cache.setItemProgress(url, 1234);
        host.start(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "audio_cache.dat"));
        host.settle();

        // A new process: nothing in memory, the map comes from the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Built directly rather than through host.service, so it is a second instance next to the
        // shared one, and it is destroyed at the end.
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat", false);
        host.settle();
        final CacheItem item = fresh.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(cache.getCachedPath(url), item.filePath);
        assertEquals(1234, item.progress);
        fresh.onDestroy();
    }

    @Test
    public void screenMergesTheOlderCacheFileIntoTheSharedOneAndDeletesIt() throws Exception {
        // Two cache files, each holding one downloaded entry whose empty file is created under the
        // URL's last path segment.
        writeCache("audio_cache.dat", base + "/new.mp3");
        writeCache("Audio24008_cache.dat", base + "/old.mp3");
        final ActivityController<Audio24008> screen = Robolectric.buildActivity(Audio24008.class).setup();
        // Waits until the older cache file disappears, then checks that both URLs are cached in
        // the shared map and that the older name is marked not found.
        await(() -> !host.app.getFileStreamPath("Audio24008_cache.dat").exists());
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached(base + "/new.mp3"));
        assertTrue(cache.isCached(base + "/old.mp3"));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio24008_cache.dat"));
        screen.pause().stop().destroy();
    }

    @Test
    public void refusedRepliesEndInErrorWithTheirReason() throws Exception {
        // Each case pairs a path with text that the error message must contain: the status code
        // for the 404, and the content type for the HTML page.
        final String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            final String url = base + c[0];
            host.start(download(url));
            awaitStatus(url, CacheItem.Status.ERROR);
            assertFalse(new File(cache.getCachedPath(url)).exists());
            // Cases run one after another and each waits for ERROR, so the last recorded event is
            // the error for this URL.
            final Intent error = events.get(events.size() - 1);
            assertEquals(url, error.getStringExtra(X + "extra.FILE"));
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(c[1]));
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        final String url = base + "/a.mp3";
        cache.setCurrentFile("other_cache.dat", false);
        host.settle();
        host.start(download(url));
        // The screen's binding switches files while the download is still queued.
        AudioCacheService.registerCacheMap("other_cache.dat", cache.cacheMap);
        cache.saveCache("other_cache.dat");
        cache.setCurrentFile("audio_cache.dat", false);
        await(() -> events.stream().anyMatch(i -> (X + "AudioCache.broadcast.DOWNLOADED").equals(i.getAction())));
        // After the switch the current map no longer holds the URL. The download is found only by
        // clearing the in-memory registration and reloading other_cache.dat from storage.
        assertFalse(cache.hasItem(url));
        AudioCacheService.registerCacheMap("other_cache.dat", null);
        final AudioCacheMap other = AudioCacheMap.load(host.app, "other_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
        assertTrue(other.isCached(url));
        assertEquals(4096, new File(other.getPath(url)).length());
    }

    private Intent download(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url);
    }

    private Intent delete(String url) {
        return new Intent(X + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url);
    }

    private void writeCache(String name, String url) throws IOException {
        // The file is named after the URL's last segment, for example new.mp3. createNewFile must
        // return true, so the file must not already exist.
        final File file = new File(host.app.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
        assertTrue(file.createNewFile());
        // setPath, setDownloaded and setStatus together describe a finished download before the
        // map is saved under name.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.save(host.app, name);
    }

    private void awaitStatus(String url, CacheItem.Status status) throws InterruptedException {
        await(() -> cache.getItem(url).status == status);
    }

    /**
     * Runs started services and posted work until the condition holds, while the downloader's
     * worker thread and the server run on their own.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 seconds from the start. Each failed check sleeps 10 ms so the worker and
        // server threads can make progress, and settle runs before every check to deliver the work
        // they post.
        final long end = System.currentTimeMillis() + 10000;
        for (host.settle(); !condition.getAsBoolean(); host.settle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * An audio body (64 KB when slow, 4 KB otherwise). The slow one sends its first KB and then
     * waits for the test to release it.
     */
    private void reply(HttpExchange exchange, int code, String type, boolean slow) throws IOException {
        // The body bytes are all zero, because only their count matters.
        final byte[] body = new byte[slow ? 65536 : 4096];
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is the full body, so the client expects 65536 bytes even while only
        // 1024 have been sent.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = 0;
            if (slow) {
                out.write(body, 0, 1024);
                out.flush();
                sent = 1024;
                try {
                    // Waits at most 10 seconds, then sends the remainder either way.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt status. The remaining bytes are still written.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, sent, body.length - sent);
        }
    }
}
