/*
 * Runnable that stops waiting for track info: it removes dialog 3, cancels the timeout and the
 * fetcher, and then shows dialog 2 with only the audio item's URI and title and every metadata
 * field blank.
 */
package com.valvinia.laguipankmp3offline;

final class Audioplayer_1597209759_4effcb361b_TrackInfoTimeout implements Runnable {
	final Audioplayer_1597209759_4effcb361b outer;
	final AudioItem audioItem;

	Audioplayer_1597209759_4effcb361b_TrackInfoTimeout(final Audioplayer_1597209759_4effcb361b outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1597209759_4effcb361b.cancelTrackInfoTimeout(outer);
		Audioplayer_1597209759_4effcb361b.cancelTrackInfoFetcher(outer);

		// These values match the null-info case of ShowTrackInfo, so dialog 2 looks the same
		// whether the info timed out or arrived empty.
		outer.trackUri = audioItem.uri;
		outer.trackTitle = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.trackName = audioItem.title;

		Audioplayer_1597209759_4effcb361b.updateTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
