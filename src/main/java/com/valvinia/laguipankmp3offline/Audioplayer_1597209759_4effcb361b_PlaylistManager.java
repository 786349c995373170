/*
 * Runs playlist loading, expansion and saving as queued work on a background worker thread, chosen
 * by the intent action (LOAD, EXPAND, SAVE; CANCEL is acted on earlier). Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can query
 * progress from other components, and results go out as local broadcasts. The static
 * currentPlaylist is shared state: LOAD and EXPAND replace it on success, while EXPAND and SAVE
 * read it, so one of them must follow a successful LOAD or a setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand on the calling thread, and the worker checks the flags it sets.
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

public class Audioplayer_1597209759_4effcb361b_PlaylistManager
        extends IntentService
{

    /**
     * Static, so it outlives each service instance; replaced only by a successful load or expand,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
     * the write visible there. Nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * The expander and store below are kept so onStartCommand and onDestroy can cancel work the
     * worker thread is running.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Store playlistFile;
    /**
     * Last status set, mirrored to preferences by setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597209759_4effcb361b_PlaylistManager()
    {
        super (Audioplayer_1597209759_4effcb361b_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns the staleness check in loadPlaylist off; an intent lacking the extra
     * gets one day instead, the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.LOAD", null, context, Audioplayer_1597209759_4effcb361b_PlaylistManager.class);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, setting the matching
     * status except on cancellation, which the caller detects from the flags.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.Store();
        if (playlistFile != null)
        {
            try
            {
                // Taken before load so the age covers the time since the stored timestamp.
                // Example: max age 86,400,000 ms and a timestamp 90,000,000 ms before now give
                // STALE. A timestamp in the future (negative age) is also treated as stale.
                long age = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // age of the stored playlist; a max age of 0 disables the check
                    age -= playlistFile.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read by other components without a running service. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, so only setStatus should
     * write this key.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name yields ERROR_SAVING plus an error broadcast with no
     * playlist id. On success SAVED is stored before the PLAYLIST_SAVED broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.Store(playlist);
        if (playlistFile == null)
            return;
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. Null arguments
     * are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is mid-load is marked cancelled when the service stops, but not while the
        // status is SAVING, so a save started earlier runs to its end.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.Store.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may pass a null intent; it is ignored.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before validation, so isLoading reports true even for a request
            // that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load because onStartCommand can cancel from another thread while
            // it runs; each source of cancellation reports CANCELLED_LOADING.
            if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a playlist was actually loaded.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        // EXPAND builds a new playlist from currentPlaylist's metadata and four string-array
        // resources whose ids come in the intent.
        if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.EXPAND".equals(action))
        {
            Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing extras default to 0; getStringArray throws Resources.NotFoundException for
            // an id that does not exist, so callers must pass all four ids.
            int filesResId = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Saving after expansion is honoured only when the filename is not empty; a null
            // filename passes this test and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expanded;
            String files[];
            String titles[];
            String descriptions[];
            String trackTypes[];
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                expanded = null;
            } else
            if (playlist == null)
                expanded = null;
            else
            {
                Resources resources = getResources();
                if (resources == null)
                {
                    expanded = null;
                } else
                {
                    // Held in the field so a CANCEL arriving during expand can call cancel on it.
                    expander = new Playlist.Expander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.coverUri = playlist.coverUri;
                        // expand takes the four arrays and build returns the finished playlist;
                        // the arrays are read in this fixed order.
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                }
            }
            // Cancellation is checked before the null result so a cancelled expand reports
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced and before the broadcast.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcast.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
                // Saves the expanded playlist, which by now is also currentPlaylist.
                savePlaylist(expanded, filename);
                return;
            }
        } else
        {
            if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL needs no work here; onStartCommand has already acted on it.
            if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // worker that is still busy with an earlier intent. stopSelf leads to onDestroy, which
        // cancels what is left.
        if (intent != null && "com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.Store.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
