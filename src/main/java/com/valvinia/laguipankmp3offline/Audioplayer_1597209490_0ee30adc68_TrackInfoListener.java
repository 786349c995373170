/*
 * Passes fetched metadata, together with the item, to the player's postTrackInfo, and keeps the
 * URL of a failed request.
 */
package com.valvinia.laguipankmp3offline;

final class Audioplayer_1597209490_0ee30adc68_TrackInfoListener implements TrackInfoFetcher.Listener {
    final AudioItem item;
    final Audioplayer_1597209490_0ee30adc68 audioplayer;

    Audioplayer_1597209490_0ee30adc68_TrackInfoListener(Audioplayer_1597209490_0ee30adc68 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        Audioplayer_1597209490_0ee30adc68.postTrackInfo(this.audioplayer, item, info);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the URL; any other code leaves failedTrackUrl unchanged.
        if (code == -3 || code == -1) {
            this.audioplayer.failedTrackUrl = url;
        }
    }
}
