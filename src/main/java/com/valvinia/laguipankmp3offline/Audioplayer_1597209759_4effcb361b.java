package com.valvinia.laguipankmp3offline;

/**
 * The same screen as {@link Audioplayer_1597209490_0ee30adc68}, under the name that its track
 * info callbacks use, with the track info fields that they fill.
 */
public class Audioplayer_1597209759_4effcb361b extends Audioplayer_1597209490_0ee30adc68 {

    /**
     * The URL of the last track whose info couldn't be read
     */
    String failedContentId;

    String trackUri;

    String trackTitle;

    String trackArtist;

    String trackAlbum;

    String trackComment;

    String trackName;

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1597209759_4effcb361b_ShowTrackInfo(this, item);
    }

    @Override
    String trackInfoText() {
        // The item's title goes in the title slot, the year slot stays empty and the tag's title
        // fills the description slot.
        return getString(R.string.track_info, trackName, trackArtist, trackAlbum, "", trackComment, trackTitle);
    }
}
