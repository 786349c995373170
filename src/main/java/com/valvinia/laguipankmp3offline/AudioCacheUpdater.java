/*
 * Records a finished download in the audio cache named by AUDIO_CACHE_FILENAME, using the
 * registered copy or else reading the stored one, then saves it and broadcasts SAVED or ERROR.
 */
package com.valvinia.laguipankmp3offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the audio cache AUDIO_CACHE_FILENAME, registered or stored,
 * and saves that cache.
 */
public class AudioCacheUpdater extends LocalReportingService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();

        String fileName = intent.getStringExtra(EXTRA_BASE + "AUDIO_CACHE_FILENAME");
        String fromURI = intent.getStringExtra(EXTRA_BASE + "KEY");

        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            if (cache == null) {
                // A missing file throws here and ends as ERROR; a cache read this way is changed
                // and saved, but this code doesn't register it.
                cache = AudioCacheMap.load(this, fileName);
            }

            cache.setFilePath(fromURI, intent.getStringExtra(EXTRA_BASE + "PATH"));
            cache.setAvailable(fromURI, true);
            // Set after the path and the flag, so a status listener sees the finished item.
            cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
