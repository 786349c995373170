package com.valvinia.laguipankmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597209759_4effcb361b_PlaylistManager
        extends IntentService
{

    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.Store playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597209759_4effcb361b_PlaylistManager()
    {
        super (Audioplayer_1597209759_4effcb361b_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.LOAD", null, context, Audioplayer_1597209759_4effcb361b_PlaylistManager.class);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.Store();
        if (playlistFile != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // age of the stored playlist; a max age of 0 disables the check
                    l1 -= playlistFile.timestamp;
                    if (l > 0L && (l1 < 0L || l1 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, ((String) (null)));
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.Store(playlist);
        if (playlistFile == null)
            return;
        try
        {
            playlistFile.save(this, s);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(s);
        } catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, ((String) (null)));
        }
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = true;
        if (readStatus(contextwrapper) != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.Store.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String s = intent.getAction();
        if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s4 = intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME");
            long l = intent.getLongExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (s4 == null || "".equals(s4))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s4, ((String) (null)));
                return;
            }
            Playlist playlist = loadPlaylist(s4, l);
            if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s4, ((String) (null)));
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent2.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", s4);
                    intent2.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;
            } else
            {
                Intent intent1 = new Intent();
                intent1.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                intent1.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME", s4);
                broadcastManager.sendBroadcast(intent1);
                return;
            }
        }
        if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.EXPAND".equals(s))
        {
            Playlist playlist1;
            setStatus(PlaylistStatus.EXPANDING);
            playlist1 = currentPlaylist;
            if (playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(((String) (null)), ((String) (null)));
                return;
            }
            String s1 = playlist1.id;
            int i = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i1 = intent.getIntExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s2 = intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME");
            boolean flag = false;
            if (!"".equals(s2))
            {
                flag = intent.getBooleanExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist playlist2 = null;
            Playlist playlist3;
            String as[];
            String as1[];
            String as2[];
            String as3[];
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), s1);
                playlist3 = playlist2;
            } else
            if (playlist1 == null)
                playlist3 = null;
            else
            {
                Resources resources = getResources();
                if (resources == null)
                {
                    playlist3 = null;
                } else
                {
                    expander = new Playlist.Expander(playlist1.id, playlist1.title);
                    if (expander != null)
                    {
                        as = resources.getStringArray(i);
                        as1 = resources.getStringArray(j);
                        as2 = resources.getStringArray(k);
                        as3 = resources.getStringArray(i1);
                        expander.description = playlist1.description;
                        expander.author = playlist1.author;
                        expander.category = playlist1.category;
                        expander.coverUri = playlist1.coverUri;
                        playlist3 = expander.expand(as, as1, as2, as3).build();
                    } else
                    {
                        playlist3 = null;
                    }
                }
            }
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), s1);
                return;
            }
            if (playlist3 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(((String) (null)), s1);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist3);
            if (playlist3 != null)
            {
                Intent intent3 = new Intent();
                intent3.setAction("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent3.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist3;
                intent3.putExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                broadcastManager.sendBroadcast(intent3);
            }
            if (flag)
            {
                savePlaylist(playlist3, s2);
                return;
            }
        } else
        {
            if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.valvinia.laguipankmp3offline.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.CANCEL".equals(s))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.valvinia.laguipankmp3offline.Audioplayer_1597209759_4effcb361b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.Store.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
