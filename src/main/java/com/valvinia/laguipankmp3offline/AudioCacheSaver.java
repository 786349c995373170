/*
 * Writes the audio cache registered under FILENAME to the app file of that name while running in
 * the foreground, and broadcasts SAVED or ERROR.
 */
package com.valvinia.laguipankmp3offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the registered audio cache FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends LocalReportingService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();

        String fileName = intent.getStringExtra(EXTRA_BASE + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        if (cache != null) {
            try {
                cache.save(this, fileName);
                broadcast("SAVED", intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both when no cache is registered and after a failed write.
        broadcast("ERROR", intent);
    }
}
