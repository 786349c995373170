package com.valvinia.laguipankmp3offline;

/**
 * Takes a track's tag to the track info dialog, null when there is none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
