package com.valvinia.laguipankmp3offline;

/**
 * A track's tag as the track info dialog shows it.
 */
class TrackInfo {

    String title = "";

    String artist = "";

    String album = "";

    String year = "";
}
