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
	public final void onTrackInfo(final TrackInfo storedTrackInfo) {
		outer.removeDialog(3);
		Audioplayer_1597209759_4effcb361b.cancelTrackInfoTimeout(outer);

		outer.trackUri = audioItem.uri;
		if (storedTrackInfo != null) {
			outer.trackTitle = storedTrackInfo.title;
			outer.trackArtist = storedTrackInfo.artist;
			outer.trackAlbum = storedTrackInfo.album;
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
