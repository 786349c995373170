/*
 * Shows the album's tracks in a grid and ties each cell to the audio cache service that onCreate
 * starts and binds. A tap goes through playOrDownload, which cancels a running download, starts
 * the play service for a cached file, or asks the cache to download the track with a pending play
 * intent. A long press goes through requestTrackInfo, which shows the progress dialog, arms a
 * timeout on the shared handler and starts a TrackInfoFetcher; postTrackInfo brings results back
 * to the handler's thread. The playlist arrives through local broadcasts from the playlist
 * manager, and onDestroy unregisters them and cancels any pending info request.
 */
package com.valvinia.laguipankmp3offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the album's playlist in a grid. Tapping a track plays it from the offline
 * cache, or downloads it and then plays it; long-pressing one shows its tag.
 */
public class Audioplayer_1597209490_0ee30adc68 extends Activity {

    /**
     * Name of the stored playlist: onCreate loads it under this name, and expandPlaylist asks for
     * the expanded playlist to be saved under it.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * Key of this screen's cache: the connection passes it to useCache, and playOrDownload sends
     * it to the play service as the cache filename extra.
     */
    static final String CACHE_KEY = "audio_cache";

    private static final String PLAYLIST_EXTRA_BASE = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.";

    /**
     * In milliseconds, so the timeout runs 15 s after the fetch starts if it has not been
     * cancelled first.
     */
    private static final long TRACK_INFO_TIMEOUT = 15000;

    /**
     * The URL of the last track whose info couldn't be read
     */
    String failedTrackUrl;

    /**
     * These six fields fill R.string.track_info in trackInfoText in this order: title, artist,
     * album, year, comment, description.
     */
    String infoTitle;

    String infoArtist;

    String infoAlbum;

    String infoYear;

    String infoComment;

    String infoDescription;

    /**
     * The info dialog's dismiss listener clears this.
     */
    boolean showingTrackInfo;

    /**
     * Null until the service connects and again after it disconnects; playOrDownload does nothing
     * while it is null, and cachedFile then finds no file.
     */
    AudioCacheController audioCache;

    /**
     * At most one fetcher runs, because requestTrackInfo cancels the previous one before it starts
     * another.
     */
    TrackInfoFetcher trackInfoFetcher;

    private Runnable trackInfoTimeout;

    /**
     * Set only once onCreateDialog builds dialog 2; updateTrackInfoDialog does nothing until then.
     */
    private AlertDialog trackInfoDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the UI
     * thread, so every post and timeout runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Backing list of the adapter; each playlist broadcast replaces its whole content.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflated track_cell is itself the cell, which onBindViewHolder casts to
            // TextView; the empty subclass is needed because ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final, so both listeners capture the track of this position; rebinding a recycled
            // cell replaces both listeners.
            final AudioItem item = tracks.get(position);
            TextView cell = (TextView) holder.itemView;

            cell.setText(item.title);
            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    playOrDownload(item);
                }
            });
            cell.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    requestTrackInfo(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // run.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked: the service's onBind must return a ServiceBinder of an
            // AudioCacheService, which is then used only as an AudioCacheController.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selects the cache under CACHE_KEY before any tap can ask it for a download or a
            // path.
            audioCache.useCache(CACHE_KEY);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Follows the playlist manager: expands the playlist when there is no stored one, shows it when it is there
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, so prefix + "broadcast.ERROR" becomes
            // "broadcast.ERROR".
            final String action = intent.getAction().substring(Audioplayer_1597209490_0ee30adc68_PlaylistManager.getActionPrefix().length());

            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("broadcast.ERROR".equals(action)) {
                Toast.makeText(Audioplayer_1597209490_0ee30adc68.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                // Any other registered action, PLAYLIST_LOADED or PLAYLIST_EXPANDED, shows the
                // manager's loaded playlist.
                tracks.clear();
                tracks.addAll(Audioplayer_1597209490_0ee30adc68_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        grid.setAdapter(adapter);

        // Starting as well as binding means the unbind in onDestroy does not by itself destroy the
        // service.
        Intent cacheIntent = new Intent("com.valvinia.laguipankmp3offline.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        String broadcastBase = Audioplayer_1597209490_0ee30adc68_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastBase + "PLAYLIST_LOADED");
        filter.addAction(broadcastBase + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastBase + "PLAYLIST_EXPANDED");
        filter.addAction(broadcastBase + "ERROR");
        // The filter needs CATEGORY_DEFAULT because an intent matches only if the filter holds all
        // of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The load starts only after the receiver is registered, so its answer cannot be missed.
        startService(Audioplayer_1597209490_0ee30adc68_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Cancelling both first means no timeout or fetch result reaches the destroyed activity.
        cancelTrackInfoTimeout(this);
        cancelTrackInfoFetcher(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Hands the playlist manager a new playlist to expand from the album's arrays and save
     */
    private void expandPlaylist() {
        // The playlist built here becomes the manager's loaded playlist before the expand intent
        // starts the service.
        Audioplayer_1597209490_0ee30adc68_PlaylistManager.setLoadedPlaylist(new Playlist.Expander(PLAYLIST_FILE, getString(R.string.app_name)).build());

        Intent intent = new Intent(Audioplayer_1597209490_0ee30adc68_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1597209490_0ee30adc68_PlaylistManager.class);
        // The extras carry the ids of the array resources, not their contents.
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA_BASE + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * @return the track's file in the audio cache, or null if it has none
     */
    private File cachedFile(AudioItem item) {
        // A null result covers both an unbound service and a path that does not exist on disk.
        File file = new File(audioCache != null ? audioCache.getFilePath(item.uri) : "");
        return file.exists() ? file : null;
    }

    /**
     * Cancels the track's download if it runs, plays the track if it is cached, or else downloads it to play it
     */
    void playOrDownload(AudioItem item) {
        if (audioCache == null) {
            return;
        }

        // A second tap on a queued or downloading track cancels it rather than queuing another
        // download.
        if (audioCache.isDownloading(item.uri)) {
            audioCache.cancelDownload(item.uri);
            return;
        }

        // The same play intent is either started now or wrapped in the PendingIntent that the
        // download fires.
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        playIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", item.uri);
        playIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME", CACHE_KEY);

        if (cachedFile(item) != null) {
            startService(playIntent);
        }
        else {
            // force is false and autoplay is true; the request code from the URI's hash gives each
            // track its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of one that
            // already exists with that code.
            audioCache.download(item.uri, false, true, PendingIntent.getService(this, item.uri.hashCode(), playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Reads the track's tag in the background, with the progress dialog up until it comes or the time is out
     */
    void requestTrackInfo(AudioItem item) {
        // Dialog 3 is the progress dialog; it appears even when the cached failure below answers
        // at once.
        showDialog(3);

        // A URL that already failed is not fetched again; the unavailable runnable is posted
        // instead.
        if (item.uri.equals(failedTrackUrl)) {
            handler.post(new Audioplayer_1597209490_0ee30adc68_TrackInfoUnavailable(this));
            return;
        }

        // Clearing the previous request keeps one timeout and one fetcher at a time.
        cancelTrackInfoTimeout(this);
        cancelTrackInfoFetcher(this);

        trackInfoTimeout = new Audioplayer_1597209490_0ee30adc68_TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);

        // With no cached file, cachedFile gives null and the fetcher reads the track from its URL.
        trackInfoFetcher = new TrackInfoFetcher(item.uri, cachedFile(item), new Audioplayer_1597209490_0ee30adc68_TrackInfoListener(this, item));
        trackInfoFetcher.start();
    }

    /**
     * @return the callback that shows the track's tag in the info dialog
     */
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        // Subclasses override this to return their own callback.
        return new Audioplayer_1597209490_0ee30adc68_ShowTrackInfo(this, item);
    }

    String trackInfoText() {
        return getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog API builds each id once and then reuses it, so updateTrackInfoDialog
        // has to refresh the message of dialog 2 later.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return trackInfoDialog;
        }

        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Hands the tag that was read to the track info callback on the UI thread
     */
    static void postTrackInfo(final Audioplayer_1597209490_0ee30adc68 audioplayer, final AudioItem item, final TrackMetadata info) {
        // Posting moves the callback onto the handler's thread, whatever thread calls this.
        audioplayer.handler.post(new Runnable() {

            @Override
            public void run() {
                audioplayer.trackInfoCallback(item).onTrackInfo(info);
            }
        });
    }

    /**
     * Puts the info fields into the track info dialog
     */
    static void updateTrackInfoDialog(Audioplayer_1597209490_0ee30adc68 audioplayer) {
        // Does nothing before dialog 2 has been built.
        if (audioplayer.trackInfoDialog != null) {
            audioplayer.trackInfoDialog.setMessage(audioplayer.trackInfoText());
        }
    }

    /**
     * Ends the timeout of the pending track info request
     */
    static void cancelTrackInfoTimeout(Audioplayer_1597209490_0ee30adc68 audioplayer) {
        audioplayer.handler.removeCallbacks(audioplayer.trackInfoTimeout);
        audioplayer.trackInfoTimeout = null;
    }

    /**
     * Ends the fetcher of the pending track info request
     */
    static void cancelTrackInfoFetcher(Audioplayer_1597209490_0ee30adc68 audioplayer) {
        if (audioplayer.trackInfoFetcher != null) {
            audioplayer.trackInfoFetcher.cancel();
            audioplayer.trackInfoFetcher = null;
        }
    }
}
