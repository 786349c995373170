/*
 * Tests the audio cache service under Robolectric. Each test gets a new host, records the cache's
 * broadcasts, and serves a generated MP3 from a local HTTP server. Downloads are started by
 * intents and run by the host. Each run is then checked through its cache item, the file on disk
 * and the ordered short names of the broadcasts. The tests cover failing URLs, cancelling,
 * deleting, saving and loading, merging caches, downloads for a cache no longer in use, and the
 * least-recently-used limit of the cache map.
 */
package com.valvinia.laguipankmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every cache broadcast action; actions() cuts it so tests compare short
     * names such as SAVED.
     */
    private static final String BROADCAST = "com.valvinia.laguipankmp3offline.AudioCache.broadcast.";

    private static final String EXTRA = "com.valvinia.laguipankmp3offline.extra.";

    /**
     * A new host for each test instance, so services and recorded broadcasts don't carry over
     * between tests.
     */
    private final AppHost host;

    private final AudioCacheService service;

    /**
     * Intents with any of the seven actions listed in the constructor, in the order they arrive.
     * STATUS_CHANGE is not among them. Tests clear the list to look at one step at a time.
     */
    private final List<Intent> broadcasts;

    /**
     * Tagged MP3 bytes the server returns for /track.mp3; a finished download must match them byte
     * for byte.
     */
    private final byte[] mp3 = AppHost.mp3("Title", "Ipank", "Album", "2020");

    private final HttpServer server;

    private final String url;

    public AudioCacheServiceTest() throws Exception {
        host = new AppHost();
        service = host.cacheService;
        // The recorder is set up before any service starts, so even the first broadcast of a test
        // is in the list.
        broadcasts = AppHost.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "CANCELLED");
        server = AppHost.serve("audio/mpeg", mp3);
        url = AppHost.url(server, "/track.mp3");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so its port and threads don't outlive the test.
        server.stop(0);
    }

    /**
     * Sends one cache action as an explicit intent to AudioCacheService, with the URI as the
     * FROM_URI extra. It then lets the host run what was started, so when it returns the action
     * and any download it queued have been handled.
     */
    private void start(String action, String fromURI) throws Exception {
        host.app.startService(new Intent("com.valvinia.laguipankmp3offline.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", fromURI));
        host.runStartedServices();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example "com.valvinia.laguipankmp3offline.AudioCache.broadcast.SAVED" becomes
            // "SAVED".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /**
     * One download fetches the file into the cache directory, with statuses QUEUED, DOWNLOADING,
     * DOWNLOADED and a progress notification. A second queueDownload of the same URL starts no
     * service and only reports ALREADY_IN_CACHE.
     */
    @Test
    public void downloadFetchesTheFileOnceShowsProgressAndSavesTheCache() throws Exception {
        List<Intent> statuses = AppHost.record(BROADCAST + "STATUS_CHANGE");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the download notification at each progress broadcast, so the last one can be
        // checked for its channel and its final progress.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // Selects the cache named downloads before the download is started.
        service.useCache("downloads");
        start("DOWNLOAD", url);

        String path = service.getFilePath(url);
        assertArrayEquals(mp3, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getDirectory()));
        assertTrue(service.getItem(url).available);
        List<String> changes = new ArrayList<>();
        for (Intent status : statuses) {
            changes.add(status.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), changes);
        // The list holds every recorded action since the test began: one ERROR comes before
        // DOWNLOADED, and SAVED follows the download.
        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED"), actions());
        Notification progress = shown.get(shown.size() - 1);
        assertEquals("audio_cache", progress.getChannelId());
        // The final progress equals the file length, so the notification reported every byte.
        assertEquals(mp3.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        broadcasts.clear();
        // A cached URL is accepted (true) but answered from the cache: the status becomes READY,
        // no service is started and no foreground notification is shown.
        assertTrue(service.queueDownload(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // ALREADY_IN_CACHE is only checked after AppHost.idle has run pending work.
        AppHost.idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
    }

    /**
     * Three failing URLs each end with status ERROR, no file at the item's path, and a first
     * broadcast of ERROR with a non-empty FILE extra: an HTML page, a missing path, and a port
     * with no listener. With external storage unmounted, queueDownload returns false and shows no
     * notification.
     */
    @Test
    public void refusedOrFailedDownloadsLeaveNoFileAndUnmountedStorageRefusesThem() throws Exception {
        // A 200 response typed text/html with an empty body, so the download gets a page instead
        // of audio.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        String noServer;
        // Binding port 0 picks a free port; closing the socket at once leaves a URL on which
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            noServer = "http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3";
        }
        service.useCache("errors");
        // Runs whatever useCache started before the failing downloads are sent.
        host.runStartedServices();

        for (String uri : new String[]{AppHost.url(server, "/page.html"), AppHost.url(server, "/missing.mp3"), noServer}) {
            // Cleared for each URL, so index 0 is the first broadcast of this download.
            broadcasts.clear();
            start("DOWNLOAD", uri);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertEquals("ERROR", actions().get(0));
            assertFalse(broadcasts.get(0).getStringExtra(EXTRA + "FILE").isEmpty());
        }

        // Unmounted storage makes queueDownload refuse even the URL that works.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.queueDownload(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * The cached track is cancelled while still queued, and the long one while its body is half
     * sent. Both end CANCELLED with no partial file left.
     */
    @Test
    public void cancelStopsAQueuedOrARunningDownloadAndRemovesThePartialFile() throws Exception {
        // partSent opens once the MP3 bytes are flushed. cancelSent holds the handler until the
        // test has cancelled, so the cancel always falls in the middle of the transfer.
        CountDownLatch partSent = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mp3);
                out.flush();
                partSent.countDown();
                cancelSent.await(10, TimeUnit.SECONDS);
                // A further 1 MiB (1 << 20 bytes) after the cancel, so the response is still going
                // when the downloader should stop.
                out.write(new byte[1 << 20]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        service.useCache("cancel");
        host.runStartedServices();

        // The first URL is cancelled before the download runs, the second while it runs.
        for (String uri : new String[]{url, AppHost.url(server, "/long.mp3")}) {
            service.queueDownload(uri);
            // queueDownload started a FileDownloader intent. It is taken from the shadow and
            // handled directly, so the test decides when the download runs.
            Intent download = shadowOf(host.app).getNextStartedService();
            File partial = new File(service.getFilePath(uri));
            FileDownloader fileDownloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            Thread downloader = new Thread(() -> fileDownloader.onHandleIntent(download));
            // The cancel is handled before the downloader runs. run() executes on this thread, not
            // a new one.
            if (uri.equals(url)) {
                service.cancelDownload(uri);
                host.runStartedServices();
                downloader.run();
            } else {
                downloader.start();
                assertTrue(partSent.await(10, TimeUnit.SECONDS));
                // Polls until the downloader has created the partial file, so the cancel has a
                // file to remove.
                while (!partial.exists()) {
                    Thread.sleep(10);
                }
                service.cancelDownload(uri);
                host.runStartedServices();
                // Releases the server handler; join then waits for the downloader to finish.
                cancelSent.countDown();
                downloader.join();
            }
            // Runs services the cancelled download started before its status and file are checked.
            host.runStartedServices();
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
            assertFalse(partial.exists());
        }
    }

    /**
     * DELETE removes the file but keeps the item, marked not available, and broadcasts DELETED.
     * When a folder stands at that path, the file stays and an ERROR broadcast carries the
     * unable_to_delete_file message with the path.
     */
    @Test
    public void deleteRemovesTheFileButKeepsTheItemOrSaysItCannot() throws Exception {
        service.useCache("delete");
        start("DOWNLOAD", url);
        File file = new File(service.getFilePath(url));
        broadcasts.clear();

        start("DELETE", url);
        assertFalse(file.exists());
        assertTrue(service.contains(url));
        assertFalse(service.getItem(url).available);
        assertEquals(List.of("DELETED"), actions());

        // A folder that holds a file can't be deleted as a file

        assertTrue(new File(file, "inside").mkdirs());
        // broadcasts isn't cleared, so the DELETED of the first delete stays at index 0 and this
        // delete's broadcast is read at index 1.
        start("DELETE", url);
        assertTrue(file.exists());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * A saved cache, read by a new service instance, gives back the downloaded item with the same
     * path and status. It also gives back the QUEUED item, and the READY item set before useCache.
     */
    @Test
    public void savedCacheLoadsBackWithEveryItem() throws Exception {
        // Set before useCache, yet the reloaded cache still holds it as READY.
        service.setStatus("https://example.com/before.mp3", CacheItem.Status.READY);
        service.useCache("stored");
        start("DOWNLOAD", url);
        service.setStatus("https://example.com/queued.mp3", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", null);
        assertEquals("SAVED", actions().get(actions().size() - 1));
        String path = service.getFilePath(url);

        // After onDestroy and registerCache with null, the LOADED broadcast shows that the next
        // service read the stored cache.
        service.onDestroy();
        AudioCacheService.registerCache("stored", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.useCache("stored");
        host.runStartedServices();
        assertEquals("LOADED", actions().get(actions().size() - 1));
        CacheItem item = next.getItem(url);
        assertEquals(path, item.filePath);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals(CacheItem.Status.QUEUED, next.getItem("https://example.com/queued.mp3").status);
        assertEquals(CacheItem.Status.READY, next.getItem("https://example.com/before.mp3").status);
    }

    /**
     * Merging the saved cache named other adds its items, keeps the current ones and deletes its
     * file. Merging a name with no file also runs. When either name is merged again, no service is
     * started.
     */
    @Test
    public void loadAndMergeAddsTheOtherCacheDeletesItsFileAndRemembersMissingOnes() throws Exception {
        // defaultCacheSize is the capacity; the second argument, null here, is the eviction
        // listener seen in the LRU test.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("https://example.com/other.mp3", CacheItem.Status.READY);
        other.save(host.app, "other");
        service.useCache("main");
        start("DOWNLOAD", url);

        service.loadAndMerge("other");
        service.loadAndMerge("missing");
        host.runStartedServices();
        assertTrue(service.contains("https://example.com/other.mp3"));
        assertTrue(service.getItem(url).available);
        // getFileStreamPath resolves the name in the app's files directory; the merged cache file
        // is gone.
        assertFalse(host.app.getFileStreamPath("other").exists());

        // Both names again: other, whose file was deleted, and missing, which never existed.
        service.loadAndMerge("other");
        service.loadAndMerge("missing");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * A download queued while the cache old was in use, and run after switching to new, is
     * recorded in old. The item is absent from new, and old's saved map has it DOWNLOADED,
     * available, with its file on disk.
     */
    @Test
    public void downloadForACacheNoLongerInUseGoesIntoThatCachesFile() throws Exception {
        service.useCache("old");
        service.queueDownload(url);
        service.useCache("new");
        host.runStartedServices();

        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(service.contains(url));
        CacheItem item = AudioCacheMap.load(host.app, "old").getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertTrue(new File(item.filePath).exists());
    }

    @Test
    public void cacheDropsTheLeastRecentlyUsedItemWithItsFileAndMergeKeepsTheOtherItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each eviction as the URI and the result of
        // deleting its file.
        AudioCacheMap cache = new AudioCacheMap(2, (fromURI, path, result) -> deleted.add(fromURI + " " + result));
        File first = new File(host.app.getFilesDir(), "first");
        assertTrue(first.createNewFile());
        cache.setFilePath("first", first.getPath());
        cache.setStatus("second", CacheItem.Status.READY);
        // Reading first makes it the most recent, so adding third evicts second instead of first.
        cache.getItem("first");
        cache.setStatus("third", CacheItem.Status.READY);
        assertFalse(cache.contains("second"));

        // After third, the order from oldest is first, then third. Fourth therefore pushes out
        // first and deletes its file, which the listener records as "first true".
        cache.setStatus("fourth", CacheItem.Status.READY);
        assertFalse(cache.contains("first"));
        assertFalse(first.exists());
        assertEquals(List.of("first true"), deleted);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("fourth", CacheItem.Status.ERROR);
        // Merging the ERROR status of fourth overwrites that entry and doesn't evict third, so the
        // shared key counts once against the limit of 2.
        cache.merge(other);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus("fourth"));
        assertTrue(cache.contains("third"));
    }
}
