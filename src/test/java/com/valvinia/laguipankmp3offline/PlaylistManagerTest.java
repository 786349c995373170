/*
 * Tests the playlist managers, which are IntentServices, by sending EXPAND, SAVE, LOAD and CANCEL
 * intents and reading the broadcasts and the stored status. run handles one intent on a newly
 * created service and returns the last broadcast with the status, so one string such as
 * "broadcast.PLAYLIST_SAVED SAVED" checks both. The loaded or expanded playlist is also handed to
 * AudioService.playlist, which the tests check by identity. Two other managers are checked for the
 * same handover.
 */
package com.valvinia.laguipankmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action prefix comes from the manager itself, and both actions and broadcasts are built
     * from it.
     */
    private static final String PREFIX = Audioplayer_1597209490_0ee30adc68_PlaylistManager.getActionPrefix();

    private static final String EXTRA = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new process for each test: its own broadcast manager and no loaded playlist
     */
    private final AppHost host = new AppHost();

    /**
     * Records the five broadcasts the manager can send; run reads the last one.
     */
    private final List<Intent> broadcasts = AppHost.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    /**
     * Explicit intent for the launcher's manager with the FILENAME extra; a null name still adds
     * the extra.
     */
    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Audioplayer_1597209490_0ee30adc68_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Runs the manager on the intent; returns the last broadcast, with the manager's status after the action
     */
    private String run(Intent intent) {
        // handleIntent runs the intent on this thread; AppHost.idle then runs before the broadcast
        // list is read.
        Robolectric.buildIntentService(Audioplayer_1597209490_0ee30adc68_PlaylistManager.class, intent).create().handleIntent();
        AppHost.idle();
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" becomes "broadcast.PLAYLIST_SAVED".
        String action = broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
        return action + " " + Audioplayer_1597209490_0ee30adc68_PlaylistManager.readStatus(app);
    }

    public PlaylistManagerTest() throws Exception {
    }

    /**
     * Playlist header with every field set and no tracks, used as the base for expanding.
     */
    private static Playlist.Expander header() {
        Playlist.Expander expander = new Playlist.Expander("ipank", "Lagu Ipank");
        expander.description = "Album";
        expander.category = "Minang";
        expander.author = "Ipank";
        expander.coverUri = "https://example.com/cover.jpg";
        return expander;
    }

    /**
     * Compares the six header fields in order, so a field that was dropped or swapped shows up in
     * one assertion.
     */
    private static void assertHeader(Playlist playlist) {
        assertArrayEquals(new String[]{"ipank", "Lagu Ipank", "Album", "Minang", "Ipank", "https://example.com/cover.jpg"},
                new String[]{playlist.id, playlist.title, playlist.description, playlist.category, playlist.author, playlist.coverUri});
    }

    /**
     * EXPAND of the file album, with the four resource arrays that give each track its URI, title,
     * description and type.
     */
    private static Intent expandIntent() {
        return intent("EXPAND", "album").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Expanding keeps the loaded header and builds one track per index of the four arrays.
     * SAVE_AFTER_EXPANDING also saves it, and loading that file back reports FRESH.
     */
    @Test
    public void expandBuildsOneTrackPerEntryOfTheArraysAndSavesIt() {
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(header().build());

        // Broadcasts EXPANDED first, then SAVED, and the status ends as SAVED.
        assertEquals("broadcast.PLAYLIST_SAVED SAVED", run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audioplayer_1597209490_0ee30adc68_PlaylistManager.getLoadedPlaylist();
        assertHeader(expanded);
        // The same instance, not a copy, is handed to AudioService.
        assertSame(expanded, AudioService.playlist);
        Resources res = app.getResources();
        String[][] arrays = {res.getStringArray(R.array.playlist_files), res.getStringArray(R.array.playlist_titles),
                res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types)};
        assertEquals(arrays[0].length, expanded.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertArrayEquals(new String[]{arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]},
                    new String[]{track.uri, track.title, track.description, track.trackType});
        }
        assertEquals("broadcast.PLAYLIST_LOADED FRESH", run(Audioplayer_1597209490_0ee30adc68_PlaylistManager.createLoadIntent(app, "album")));
    }

    /**
     * The two other managers take their header from setCurrentPlaylist, and each hands a playlist
     * with one track per file to AudioService.
     */
    @Test
    public void theOtherManagersHandTheExpandedPlaylistToTheAudioService() {
        Audioplayer_1597209239_b69c3d103f_PlaylistManager.setCurrentPlaylist(header().build());
        Audioplayer_1597209759_4effcb361b_PlaylistManager.setCurrentPlaylist(header().build());

        for (Class<? extends IntentService> manager : List.of(Audioplayer_1597209239_b69c3d103f_PlaylistManager.class,
                Audioplayer_1597209759_4effcb361b_PlaylistManager.class)) {
            // Reset for each manager, so the assertion shows that this manager set it.
            AudioService.playlist = null;
            // The action is built from the class name, e.g.
            // ...Audioplayer_1597209239_b69c3d103f_PlaylistManager becomes
            // ...Audioplayer_1597209239_b69c3d103f.PlaylistManager.action.EXPAND.
            Intent expand = expandIntent().setClass(app, manager).setAction(manager.getName().replace("_PlaylistManager", ".PlaylistManager.action.EXPAND"));
            Robolectric.buildIntentService(manager, expand).create().handleIntent();
            assertEquals(app.getResources().getStringArray(R.array.playlist_files).length, AudioService.playlist.tracks.size());
        }
    }

    /**
     * A saved playlist loads back with its header, its id in the broadcast and every track field.
     */
    @Test
    public void saveThenLoadGivesBackEveryFieldAndTrack() {
        // Two tracks whose fields all differ, so a mix-up between tracks or fields fails.
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(header().expand(new String[]{"https://example.com/1.mp3", "https://example.com/2.mp3"},
                new String[]{"One", "Two"}, new String[]{"First", "Second"}, new String[]{"audio/mpeg", "audio/mp3"}).build());

        assertEquals("broadcast.PLAYLIST_SAVED SAVED", run(intent("SAVE", "saved")));
        // Cleared so the LOAD has to read the file rather than keep the playlist in memory.
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED FRESH", run(Audioplayer_1597209490_0ee30adc68_PlaylistManager.createLoadIntent(app, "saved")));

        Playlist loaded = Audioplayer_1597209490_0ee30adc68_PlaylistManager.getLoadedPlaylist();
        // The LOADED broadcast carries the playlist id as an extra.
        assertEquals("ipank", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertHeader(loaded);
        assertSame(loaded, AudioService.playlist);
        assertEquals(2, loaded.tracks.size());
        AudioItem second = loaded.tracks.get(1);
        assertArrayEquals(new String[]{"https://example.com/2.mp3", "Two", "Second", "audio/mp3"},
                new String[]{second.uri, second.title, second.description, second.trackType});
    }

    /**
     * A file older than MAX_AGE_MILLISECS is not loaded and gives STALE; a name with no file gives
     * NOT_FOUND.
     */
    @Test
    public void loadOfAnOldFileIsStaleAndOfNoFileNotFound() throws Exception {
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(header().build());
        run(intent("SAVE", "old"));
        // A 20 ms sleep against the 10 ms maximum age makes the saved file older than allowed.
        Thread.sleep(20);

        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", "missing")));
    }

    /**
     * Each failing case sends an ERROR broadcast with its own status.
     */
    @Test
    public void errorsAndCancellingAreReported() throws Exception {
        // No playlist is loaded here, so SAVE and EXPAND have nothing to work on; an empty file
        // name fails the load.
        assertEquals("broadcast.ERROR ERROR_LOADING", run(intent("LOAD", "")));
        assertEquals("broadcast.ERROR ERROR_SAVING", run(intent("SAVE", "nothing")));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", run(expandIntent()));

        // A file that exists but isn't a playlist gives PLAYLIST_NOT_LOADED, not ERROR, with
        // status ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("unreadable", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", "unreadable")));

        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(header().build());
        run(intent("SAVE", "saved"));
        IntentServiceController<Audioplayer_1597209490_0ee30adc68_PlaylistManager> manager =
                Robolectric.buildIntentService(Audioplayer_1597209490_0ee30adc68_PlaylistManager.class, intent("LOAD", "saved")).create();
        // CANCEL goes through onStartCommand (no flags, start id 1) before the queued LOAD is
        // handled, so the load ends with an ERROR broadcast and CANCELLED_LOADING.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        manager.handleIntent();
        AppHost.idle();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1597209490_0ee30adc68_PlaylistManager.readStatus(app));
    }
}
