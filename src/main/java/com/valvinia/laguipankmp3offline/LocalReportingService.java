package com.valvinia.laguipankmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} of the audio cache that reports on each request through the app's
 * {@link LocalBroadcastManager}, echoing the request's extras.
 */
abstract class LocalReportingService extends IntentService {

    static final String EXTRA_BASE = "com.valvinia.laguipankmp3offline.extra.";

    private final String broadcastBase;

    LocalReportingService(String name) {
        super(name);
        broadcastBase = "com.valvinia.laguipankmp3offline." + name + ".broadcast.";
    }

    void broadcast(String status, Intent request) {
        Intent intent = new Intent(broadcastBase + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows that the service runs, as one started in the foreground must
     */
    void startForeground() {
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
