/*
 * Plays the track a PLAY intent names, from the audio cache's file for its URI when that file
 * exists and otherwise by streaming the URI. When a track ends it moves to the next one in the
 * shared playlist. The media player is made once, reset for each track and prepared
 * asynchronously, so onPrepared starts it. The service stops itself when preparing fails or there
 * is no next track.
 */
package com.valvinia.laguipankmp3offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The app's playback service: plays a track from its file in the audio cache, or from its URL while
 * it isn't cached, and goes on to the next track of the playlist it holds when one ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.valvinia.laguipankmp3offline.AudioService.action.PLAY";

    /**
     * The playlist that the playlist manager has loaded or expanded last
     */
    static volatile Playlist playlist;

    MediaPlayer player;

    private String cacheKey;

    private String uri;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            cacheKey = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME");
            play(intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI"));
        }
        // Not sticky: after the process is killed, the service isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String uri) {
        this.uri = uri;

        AudioCacheMap cache = AudioCacheService.getCache(cacheKey);
        File file = new File(cache != null ? cache.getFilePath(uri) : "");

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }

        // reset puts the player back in the idle state, which setDataSource needs when a track is
        // already loaded or playing.
        player.reset();

        try {
            // A cached path whose file is gone from storage falls back to streaming the URI.
            player.setDataSource(file.exists() ? file.getPath() : uri);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read once, so a playlist replaced meanwhile can't mix two track lists.
        Playlist current = playlist;

        if (current != null) {
            List<AudioItem> tracks = current.tracks;

            // Stops one short of the end, so the last track, or a URI that isn't in the list, ends
            // playback, and the first match wins. For example, with tracks a, b, c, the end of b
            // plays c and the end of c stops the service.
            for (int i = 0; i + 1 < tracks.size(); i++) {
                if (tracks.get(i).uri.equals(uri)) {
                    play(tracks.get(i + 1).uri);
                    return;
                }
            }
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
