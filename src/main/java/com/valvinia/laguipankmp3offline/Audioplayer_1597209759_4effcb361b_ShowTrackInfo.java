/*
 * Callback that fills the outer object's track fields once track info arrives, then shows dialog 2
 * in place of dialog 3; a null TrackInfo leaves the title, artist and album empty. The URI and
 * name always come from the audio item, and the comment is always blank.
 */
package com.valvinia.laguipankmp3offline;

final class Audioplayer_1597209759_4effcb361b_ShowTrackInfo implements TrackInfoCallback {
	final Audioplayer_1597209759_4effcb361b outer;
	final AudioItem audioItem;

	Audioplayer_1597209759_4effcb361b_ShowTrackInfo(final Audioplayer_1597209759_4effcb361b outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1597209759_4effcb361b.cancelTrackInfoTimeout(outer);

		outer.trackUri = audioItem.uri;
		if (trackInfo != null) {
			outer.trackTitle = trackInfo.title;
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
		} else {
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
		}
		outer.trackComment = "";
		outer.trackName = audioItem.title;

		Audioplayer_1597209759_4effcb361b.updateTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1597209759_4effcb361b.cancelTrackInfoFetcher(outer);
		outer.showDialog(2);
	}
}
