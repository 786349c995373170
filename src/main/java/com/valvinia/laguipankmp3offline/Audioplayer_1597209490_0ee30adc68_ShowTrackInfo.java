/*
 * Callback that fills the player's track-info fields once a track-info result arrives, then
 * updates and shows the info dialog and marks it as showing.
 */
package com.valvinia.laguipankmp3offline;

final class Audioplayer_1597209490_0ee30adc68_ShowTrackInfo implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1597209490_0ee30adc68 audioplayer;

    Audioplayer_1597209490_0ee30adc68_ShowTrackInfo(Audioplayer_1597209490_0ee30adc68 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1597209490_0ee30adc68.cancelTrackInfoTimeout(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // The title and description always come from the item and the comment is always empty;
        // artist, album and year come from trackInfo, or are empty when it is null.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1597209490_0ee30adc68.updateTrackInfoDialog(this.audioplayer);
        this.audioplayer.showingTrackInfo = true;
        Audioplayer_1597209490_0ee30adc68.cancelTrackInfoFetcher(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
