/*
 * Runs the app under Robolectric for tests. The constructor resets shared state (the
 * LocalBroadcastManager singleton, external storage, the AsyncTask executor, the registered cache
 * and the loaded playlist) and creates an AudioCacheService that the app binds. runStartedServices
 * then drains the intents the app has started and hands each one to the matching service, so a
 * test drives the activity first and then runs its services in order. Static helpers record local
 * broadcasts, build an mp3 that ends with an ID3v1 tag, and serve it over a local HTTP server.
 */
package com.valvinia.laguipankmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric as the app's host: the audio cache service ready to be bound, and the services that
 * the app starts run on their intents, as Android would run them.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();

    final AudioCacheService cacheService;

    AudioService audioService;

    AppHost() throws Exception {

        // A new process: without the receivers of the app's former runs

        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the private singleton makes getInstance build a new manager, which drops
        // receivers registered by earlier tests.
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks then run on the calling thread, right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache(Audioplayer_1597209490_0ee30adc68.CACHE_KEY, null);
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding the app to this component returns this instance's binder, so the activity's
        // connection receives this same cacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * @return the local broadcasts of the given actions, as they arrive
     */
    static List<Intent> record(String... actions) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver belongs to the current manager, so a new AppHost drops it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    static void idle() {
        // Runs the main looper's pending tasks, such as handler posts and local broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services started so far, and those that they start in turn.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        idle();
        // Idling after each intent lets broadcasts and any new startService calls happen before
        // the next intent is taken; the loop ends when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // The cache and audio services each keep one instance for the whole test, while
                // any other service is an IntentService built new for each intent.
                cacheService.onStartCommand(intent, 0, 0);
            } else if (service == AudioService.class) {
                if (audioService == null) {
                    audioService = Robolectric.buildService(AudioService.class).create().get();
                }
                audioService.onStartCommand(intent, 0, 0);
            } else if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                // Cancel actions go through onStartCommand, while other intents are handled
                // directly by handleIntent.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().get().onStartCommand(intent, 0, 0);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
        }
    }

    /**
     * @return an mp3 that starts with an MPEG frame header and ends with an ID3v1 tag
     */
    static byte[] mp3(String title, String artist, String album, String year) {
        // 1024 bytes of frame data and then the 128-byte tag, so the last 128 bytes
        // TrackInfoFetcher keeps are exactly the tag; 0xFB & 0xE0 is 0xE0, so the first two bytes
        // pass its MPEG frame check.
        byte[] mp3 = new byte[1024 + 128];
        mp3[0] = (byte) 0xFF;
        mp3[1] = (byte) 0xFB;
        String[] fields = {"TAG", title, artist, album, year};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            // Each field goes at 1024 plus its offset, so "Song" as the title fills bytes 1027 to
            // 1030; the zero bytes after it end the field in TrackMetadata.
            System.arraycopy(field, 0, mp3, 1024 + offsets[i], field.length);
        }
        return mp3;
    }

    /**
     * Serves the body with the content type at /track.mp3 on this machine; other paths answer 404.
     */
    static HttpServer serve(String contentType, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the body's length, so the response is sent with a fixed size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
