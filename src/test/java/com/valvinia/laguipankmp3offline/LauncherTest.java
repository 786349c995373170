/*
 * Drives the launcher activity under Robolectric. One test checks that the playlist is expanded
 * and saved on first start and loaded on the next. Another taps grid tiles to download, play, move
 * on to the next track and cancel. The last checks the column count ColumnGridLayoutManager picks.
 * grid and gridTitles lay the grid out and read its tiles, and other test classes reuse them.
 */
package com.valvinia.laguipankmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static final Class<Audioplayer_1597209490_0ee30adc68_PlaylistManager> MANAGER = Audioplayer_1597209490_0ee30adc68_PlaylistManager.class;

    /**
     * Measures and lays out at exactly 480 by 2000 pixels, since nothing draws the view; only then
     * does the RecyclerView create its child tiles.
     */
    static RecyclerView grid(Audioplayer_1597209490_0ee30adc68 activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        return grid;
    }

    /**
     * Titles of the tiles in grid order. Each child is cast to TextView, so a tile of another view
     * type would fail here.
     */
    static List<String> gridTitles(Audioplayer_1597209490_0ee30adc68 activity) {
        RecyclerView grid = grid(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * The first start builds the playlist from resources, saves it and shows one tile per title. A
     * second start, with the in-memory playlist cleared, loads the saved file and shows the same
     * tiles.
     */
    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        AppHost host = new AppHost();
        List<String> albumTitles = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));

        ActivityController<Audioplayer_1597209490_0ee30adc68> first = Robolectric.buildActivity(Audioplayer_1597209490_0ee30adc68.class).setup();
        host.runStartedServices();
        assertEquals(albumTitles, gridTitles(first.get()));
        // SAVED after the first start: the playlist was expanded from resources and written.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1597209490_0ee30adc68_PlaylistManager.readStatus(host.app));
        first.destroy();

        // Clearing the loaded playlist makes the second activity read the saved file, which
        // reports FRESH.
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(null);
        ActivityController<Audioplayer_1597209490_0ee30adc68> second = Robolectric.buildActivity(Audioplayer_1597209490_0ee30adc68.class).setup();
        host.runStartedServices();
        assertEquals(albumTitles, gridTitles(second.get()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597209490_0ee30adc68_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappingTracksDownloadsThenPlaysThemCancelsADownloadAndPlayGoesOnToTheNextTrack() throws Exception {
        AppHost host = new AppHost();
        // Both URLs serve the same MP3, with empty tag fields.
        HttpServer server = AppHost.serve("audio/mpeg", AppHost.mp3("", "", "", ""));
        String first = AppHost.url(server, "/track.mp3");
        String second = AppHost.url(server, "/second.mp3");
        // Two tracks saved under PLAYLIST_FILE before the activity starts, so the activity shows
        // these tracks.
        Playlist playlist = new Playlist.Expander("album", "Album").expand(new String[]{first, second},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"audio/mpeg", "audio/mpeg"}).build();
        new Playlist.Store(playlist).save(host.app, Audioplayer_1597209490_0ee30adc68.PLAYLIST_FILE);

        Audioplayer_1597209490_0ee30adc68 activity = Robolectric.buildActivity(Audioplayer_1597209490_0ee30adc68.class).setup().get();
        host.runStartedServices();
        // The reserved path tells where the first track will be cached. Its media info can then be
        // registered before the file exists.
        String path = AudioCacheService.getCache(Audioplayer_1597209490_0ee30adc68.CACHE_KEY).getReservedFilePath(first);
        // ShadowMediaPlayer needs media info for each data source it plays; here a 1000 ms track
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Not cached: downloaded, then played from its file by the autoplay intent

        grid(activity).getChildAt(0).performClick();
        // The tap queued a download; running the services downloads it and then plays it.
        host.runStartedServices();
        assertTrue(host.cacheService.getItem(first).available);
        // The first track plays from its cached file path, not from its URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(host.audioService.player).getDataSource());
        assertTrue(host.audioService.player.isPlaying());

        // At its end the next track plays from its URL, as it isn't cached

        shadowOf(host.audioService.player).invokeCompletionListener();
        AppHost.idle();
        // The completion listener moves on to the second track, which plays straight from its URL.
        assertEquals(DataSource.toDataSource(second), shadowOf(host.audioService.player).getDataSource());

        // Cached: played at once

        grid(activity).getChildAt(0).performClick();
        // The cached track starts AudioService directly, with no download first.
        assertEquals(AudioService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        // Downloading: a second tap cancels it

        grid(activity).getChildAt(1).performClick();
        // The second tap on the same tile, while its download is still pending.
        grid(activity).getChildAt(1).performClick();
        // Skips the service started by the first tap; the next one is the cancel sent by the
        // second tap.
        shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.valvinia.laguipankmp3offline.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(second, cancel.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI"));
        // Stopped only at the end, since the download of the first track reads from it.
        server.stop(0);
    }

    /**
     * With adaptive_grid on, three screen widths give 6 columns from a default of 2, and one
     * screen width keeps 2. With the flag forced off, 2 stays even at three widths.
     */
    @Test
    public void adaptiveGridAddsColumnsWhenWiderThanTheScreenAndOtherwiseKeepsTheDefault() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        int screenWidth = ScreenUtils.getScreenWidth(app);
        // Context whose resources report false for adaptive_grid and defer to the real resources
        // for every other boolean.
        Context notAdaptive = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.adaptive_grid && super.getBoolean(id);
                    }
                };
            }
        };

        // Three screen widths with a default of 2 give 6 columns.
        assertEquals(6, spanCount(app, 3 * screenWidth));
        assertEquals(2, spanCount(app, screenWidth));
        assertEquals(2, spanCount(notAdaptive, 3 * screenWidth));
    }

    /**
     * Lays out a bare RecyclerView at the given width and 100 pixels high. It attaches a
     * ColumnGridLayoutManager with a default of 2 columns and returns the count it picked.
     */
    private static int spanCount(Context context, int width) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.layout(0, 0, width, 100);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
        layoutManager.onAttachedToWindow(recyclerView);
        int spanCount = layoutManager.getSpanCount();

        // Attached again, it adapts the same default anew

        layoutManager.onDetachedFromWindow(recyclerView, null);
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }
}
