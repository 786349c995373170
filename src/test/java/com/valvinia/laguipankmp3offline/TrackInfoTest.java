/*
 * Tests the track info shown on a long press of a grid tile. The activity reads the tag of the
 * track's MP3 on its trackInfoFetcher thread behind a progress dialog, then shows an alert. When
 * the MP3 can't be read, dialog 3 stays up until a timeout and is replaced by the track's own
 * title and description. After that, a long press shows only a toast.
 */
package com.valvinia.laguipankmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final AppHost host = new AppHost();

    public TrackInfoTest() throws Exception {
    }

    private Audioplayer_1597209490_0ee30adc68 start() throws Exception {
        Audioplayer_1597209490_0ee30adc68 activity = Robolectric.buildActivity(Audioplayer_1597209490_0ee30adc68.class).setup().get();
        host.runStartedServices();
        return activity;
    }

    /**
     * Message of the latest dialog, which must be showing and be an AlertDialog.
     */
    private static String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * A cached MP3 shows its artist, album and year next to the playlist's title and description.
     */
    @Test
    public void longPressShowsTheTagOfTheCachedMp3() throws Exception {
        Audioplayer_1597209490_0ee30adc68 activity = start();
        AudioItem track = Audioplayer_1597209490_0ee30adc68_PlaylistManager.getLoadedPlaylist().tracks.get(0);
        AudioCacheMap cache = AudioCacheService.getCache(Audioplayer_1597209490_0ee30adc68.CACHE_KEY);
        File file = new File(host.app.getFilesDir(), "cached.mp3");
        Files.write(file.toPath(), AppHost.mp3("Terlalu Cinta", "Ipank", "Best of Ipank", "2015"));
        // Pointing the cache item at a local file makes the long press read its tag instead of
        // downloading.
        cache.setFilePath(track.uri, file.getPath());

        LauncherTest.grid(activity).getChildAt(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits for the fetch thread, then AppHost.idle runs pending work before the dialog is
        // checked.
        activity.trackInfoFetcher.join();
        AppHost.idle();

        // Title and description come from the playlist entry; artist, album and year come from the
        // tag; the fifth field is empty.
        assertEquals(activity.getString(R.string.track_info, track.title, "Ipank", "Best of Ipank", "2015", "", track.description), shownInfo());
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void unreadableTrackShowsItsOwnInfoAfterTheTimeoutThenCannotBeAskedAgain() throws Exception {
        // Plain text served as audio/mpeg, so the tag can't be read.
        HttpServer server = AppHost.serve("audio/mpeg", "no mp3 at all".getBytes());
        Playlist playlist = new Playlist.Expander("album", "Album").expand(new String[]{AppHost.url(server, "/track.mp3")},
                new String[]{"Not an mp3"}, new String[]{"Plain text"}, new String[]{"audio/mpeg"}).build();
        new Playlist.Store(playlist).save(host.app, Audioplayer_1597209490_0ee30adc68.PLAYLIST_FILE);
        Audioplayer_1597209490_0ee30adc68 activity = start();

        LauncherTest.grid(activity).getChildAt(0).performLongClick();
        activity.trackInfoFetcher.join();
        AppHost.idle();
        // After the failed read, dialog 3 is showing and showingTrackInfo is false.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        assertFalse(activity.showingTrackInfo);

        // Advancing the main looper 15 seconds passes the timeout and replaces dialog 3 with the
        // track's own info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(activity.getString(R.string.track_info, "Not an mp3", "", "", "", "", "Plain text"), shownInfo());
        assertNull(shadowOf(activity).getDialogById(3));

        ShadowDialog.getLatestDialog().dismiss();
        // A new long press opens no dialog 3 and only shows the unable_to_get_track_info toast.
        LauncherTest.grid(activity).getChildAt(0).performLongClick();
        AppHost.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }
}
