package com.valvinia.laguipankmp3offline;

import android.app.PendingIntent;

/**
 * What callers use of the audio cache service through its binder.
 */
public interface AudioCacheController {

    /**
     * Listens to the status changes of the audio cache items
     */
    interface StatusListener {
        void onStatusChanged(String fromURI, CacheItem.Status status);
    }

    void useCache(String cacheKey);

    boolean download(String fromURI, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromURI);

    boolean isDownloading(String fromURI);

    String getFilePath(String fromURI);
}
