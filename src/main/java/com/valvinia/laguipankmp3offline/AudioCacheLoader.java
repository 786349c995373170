/*
 * Loads the audio cache stored in the app file named by the FILENAME extra on the worker thread,
 * registers it under that name, and broadcasts the outcome with the request's extras.
 */
package com.valvinia.laguipankmp3offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME as an audio cache and registers it under that name.
 */
public class AudioCacheLoader extends LocalReportingService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_BASE + "FILENAME");

        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            broadcast("LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
