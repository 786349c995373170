package com.valvinia.laguipankmp3offline;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache files.
 */
final class StorageState {

    /**
     * @return true if the external storage is mounted for reading and writing
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
