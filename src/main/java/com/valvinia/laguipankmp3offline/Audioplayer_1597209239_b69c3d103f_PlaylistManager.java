/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll readStatus, isLoading or
 * isSaving without binding. The playlist in use lives in a static field: load and expand replace
 * it, and save writes it out. Cancel intents are caught in onStartCommand on the main thread,
 * because a queued intent would only run after the current job ends. An expand can chain a save
 * when it is given a filename and the save flag.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597209239_b69c3d103f_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; load and expand replace it, while save and
     * expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts copy its name into PARAM_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the Store for either a load or a save, whichever ran last, so that a cancel or
     * onDestroy can reach it from the main thread.
     */
    private volatile Playlist.Store playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only ever set to true, by a cancel intent, so later load and expand requests handled by the
     * same instance are treated as cancelled.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.action.CANCEL";
    

    private static final String PARAM_FILENAME = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Public because receivers read the playlist id from loaded and expanded broadcasts under this
     * key.
     */
    public static final String PARAM_PLAYLIST_ID = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String PREFS_PLAYLISTMANAGER = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager";
    public static final String PARAM_STATUS = "com.valvinia.laguipankmp3offline.PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    public static final String BROADCAST_ERROR = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public Audioplayer_1597209239_b69c3d103f_PlaylistManager() {
        super("Audioplayer_1597209239_b69c3d103f_PlaylistManager");

    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597209239_b69c3d103f_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A value of 0 makes loadPlaylist skip the age test; an intent without this extra defaults
        // to one day in onHandleIntent.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant in this class starts with this string.
     */
    public static String getActionPrefix() {
        return "com.valvinia.laguipankmp3offline.Audioplayer_1597209239_b69c3d103f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted status, so it works while the service is not running, but then it
     * reports whatever status the last run left.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return pStatus == PlaylistStatus.LOADING ||
               pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return pStatus == PlaylistStatus.SAVING ||
               pStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A Store is marked cancelled unless the status is SAVING, so destroying the service
        // interrupts a load but leaves a save to finish.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isLoading() || playlistLoader.isSaving()) ) {
            playlistLoader.state = Playlist.Store.State.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the extras are checked, so pollers see LOADING
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing filename gives an error broadcast without a filename extra; an empty
                // one gives ERROR_LOADING as well.
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // The result counts only if nothing was cancelled: not the service flag, not
                    // the Store, and not an Expander left over from an earlier expand in this
                    // instance.
                    if ( !cancelled && ( playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled()) ) {
                        // PARAM_STATUS tells receivers which status loadPlaylist left behind, such
                        // as STALE or NOT_FOUND.
                        if (pl == null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(PARAM_STATUS, status.name());
                            bintent.putExtra(PARAM_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(bintent);
                        } else {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = pl;
                            bintent.putExtra(PARAM_FILENAME, filename);
                            bintent.putExtra(PARAM_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = null;
                String playlistId = null;
                // The static field is read once into a local, so setCurrentPlaylist on another
                // thread cannot swap the playlist partway through the expansion.
                Playlist cpl = currentPlaylist;
                if (cpl != null){
                    playlistId = cpl.id;
                    // These are resource ids of string arrays; a missing extra yields 0.
                    int filesResId=intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A save follows only when the flag is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                  intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId) ;
                    } else {
                        if (cpl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new Expander takes the id and title of the current playlist,
                                // and the lines below copy its remaining metadata.
                                playlistExpander = new Playlist.Expander(cpl.id, cpl.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = cpl.description;
                                    playlistExpander.author = cpl.author;
                                    playlistExpander.coverUri = cpl.coverUri;
                                    playlistExpander.category = cpl.category;
                                    // The four arrays are passed in parallel to expand, and build
                                    // produces the expanded playlist.
                                    pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancel that arrives
                    // during expansion wins over a playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId) ;
                    } else {
                        if (pl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified on the worker thread before the broadcast
                            // goes out.
                            AudioService.onPlaylistExpanded(pl);

                            if (pl != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                bintent.putExtra(PARAM_PLAYLIST_ID, pl.id);
                                localBroadcastManager.sendBroadcast(bintent);
                            }
                            // The save runs on the same worker thread, so the status then moves to
                            // SAVING and on to SAVED or ERROR_SAVING, and a second broadcast
                            // follows.
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // If the static playlist is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here lets a cancel or onDestroy reach this save.
            playlistLoader = new Playlist.Store(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(PARAM_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bintent);
    }

    /**
     * Returns the playlist only when the load succeeded and, where a maximum age is given, the
     * file is not too old; in every case it leaves a status behind for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        playlistLoader = new Playlist.Store();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        //  Check maximum age of playlist cache.
                        //  If maxAgeMillisecs == 0 (and playlist loaded), allow to use playlist anyway.
                        long ageMillisecs = now - playlistLoader.timestamp;
                        // With the default of 86,400,000 ms, a cache stamped 90,000,000 ms ago is
                        // STALE; a negative age, meaning a timestamp in the future, is STALE as
                        // well.
                        if (maxAgeMillisecs > 0 &&
                                (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                            //  Playlist cache is stale.
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            pl = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the loaded playlist before onHandleIntent
                            // broadcasts it.
                            AudioService.onPlaylistLoaded(pl);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                } else {
                    // A cancelled load returns null without changing the status; onHandleIntent
                    // then sets CANCELLED_LOADING.
                    return null;
                }
            } catch (FileNotFoundException e){
                // A missing file leaves the result null with status NOT_FOUND, which
                // onHandleIntent reports as PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                // Cancel running loader or expander.
                if (playlistLoader != null){
                    playlistLoader.state = Playlist.Store.State.CANCELLED;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service regardless of queued intents, and
                // onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so callers can read the status with any ContextWrapper; it returns UNKNOWN when no
     * status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored string must be a PlaylistStatus name, or valueOf throws
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field and the preference are updated together, because broadcasts read the field while
     * pollers read the preference.
     */
    private void setStatus(PlaylistStatus pstatus) {
        status = pstatus;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String pref, PlaylistStatus pstatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor eprefs = prefs.edit();
            if (eprefs != null) {
                eprefs.putString(pref, pstatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in any
                // component sees the new value.
                eprefs.commit();
            }
        }
    }

    /**
     * PARAM_STATUS comes from the current field, so each caller sets the status first; the
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
