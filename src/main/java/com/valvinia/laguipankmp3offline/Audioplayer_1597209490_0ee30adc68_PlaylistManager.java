/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build intents (createLoadIntent for loading),
 * and onHandleIntent dispatches them one at a time by action to loadPlaylist, to the
 * resource-based expansion, or to savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can check progress from other components. The last loaded or expanded
 * playlist lives in a static field that outlasts any one service instance. Cancel intents act in
 * onStartCommand on the main thread by flagging and cancelling the current store and expander,
 * which is why those fields are volatile.
 */
package com.valvinia.laguipankmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading playlists through a service (and thus
 * potentially in the background).
 */
public class Audioplayer_1597209490_0ee30adc68_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name; getActionPrefix exposes it so receivers can
     * match these names.
     */
    private static final String ACTION_BASE = "com.valvinia.laguipankmp3offline.Audioplayer_1597209490_0ee30adc68.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * These names are sent through LocalBroadcastManager, so only receivers in this app's process
     * see them.
     */
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Load extra giving the oldest acceptable age of a saved playlist; zero or less turns the
     * staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast extras: STATUS carries a PlaylistStatus name, and PLAYLIST_ID carries the id of
     * the playlist concerned.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Preferences file and key under which writeStatus stores the current status name.
     */
    private static final String PREFS_NAME = "com.valvinia.laguipankmp3offline.Audioplayer_1597209490_0ee30adc68.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives the service instance; getLoadedPlaylist, the expand action
     * and the save action all read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written; sendError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store and expander are written on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander playlistExpander;
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1597209490_0ee30adc68_PlaylistManager() {
        super("Audioplayer_1597209490_0ee30adc68_PlaylistManager");
    }

    /**
     * Creates an {@link android.content.Intent} for loading a playlist with the given filename.
     *
     * @param context Some context.
     * @param filename The playlist filename.
     *
     * @return The intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597209490_0ee30adc68_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted; an intent without this extra would default to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the named playlist into a new store and returns it, or returns null when it is stale,
     * missing, failed or cancelled. Each of the first three cases sets its own status, while a
     * cancelled load leaves the status at LOADING for onHandleIntent to override.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistStore = new Playlist.Store();
        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                final long age = now - playlistStore.timestamp;
                // Example: with the default one-day limit of 86,400,000 ms, a playlist saved 25
                // hours ago has an age of 90,000,000 and is rejected as STALE; a timestamp in the
                // future gives a negative age and is rejected too.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored status so any component can check progress without a reference to the
     * service; returns UNKNOWN when nothing has been written. The stored text must be a
     * PlaylistStatus constant name, as writeStatus writes it, because valueOf rejects any other
     * string.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other code replace the shared playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file, marking SAVING then SAVED and broadcasting
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException instead marks
     * ERROR_SAVING and sends an error broadcast carrying that status.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.Store(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Updates both the field and the preferences copy, so readStatus stays in step with this
     * service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts BROADCAST_ERROR with the current status name; the filename and playlist id are
     * added only when non-null, so receivers must allow for them to be missing.
     */
    private void sendError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read only the stored status, and onDestroy never changes it, so a service
     * stopped mid-task still reads as in progress.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, so every send method depends on onCreate having
        // run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a store that is still loading or saving is marked
        // CANCELLED, so a save started by savePlaylist is not cut off. A pending or running
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread and dispatches on its action; a
     * null intent is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack this extra get a one-day limit; createLoadIntent passes 0 to
                // turn the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and outranks the result: the status
                    // becomes CANCELLED_LOADING, and any loaded playlist is dropped without being
                    // stored.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status holds STALE, NOT_FOUND or ERROR_LOADING as set
                        // in loadPlaylist, so receivers can tell why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success and before the
                        // broadcast, so receivers can fetch it through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so it needs a successful load or a
                // setLoadedPlaylist call first.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each of these ids must name a string-array resource; the default 0 names
                    // none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a requested save with no filename ends
                    // in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expanded;
                    // The cancel flag, set from onStartCommand, is checked once here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res == null) {
                            expanded = null;
                        } else {
                            // The expander is built from the playlist's id and title, given its
                            // description, category, author and cover, and then expands the four
                            // arrays into the new playlist.
                            playlistExpander = new Playlist.Expander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.coverUri = playlist.coverUri;
                                expanded = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        }
                    } else {
                        expanded = null;
                    }

                    // An expander cancelled mid-run takes priority over its result; apart from
                    // that, a null result counts as ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first, and the shared playlist
                        // is replaced before receivers are told.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // We have a complete playlist now, so save it if requested
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks its inputs and sets the final status; a null shared playlist
                // or a missing filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Cancel intents act here because onStartCommand runs on the main thread at once, while
     * onHandleIntent would see them only after the current request finishes. The flag and cancel
     * calls reach the store and expander the worker is using, and stopSelf asks the system to stop
     * the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent, where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
