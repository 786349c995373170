/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * leaving the info fields and showingTrackInfo as they were.
 */
package com.valvinia.laguipankmp3offline;

import android.widget.Toast;

final class Audioplayer_1597209490_0ee30adc68_TrackInfoUnavailable implements Runnable {
    final Audioplayer_1597209490_0ee30adc68 audioplayer;

    Audioplayer_1597209490_0ee30adc68_TrackInfoUnavailable(Audioplayer_1597209490_0ee30adc68 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
