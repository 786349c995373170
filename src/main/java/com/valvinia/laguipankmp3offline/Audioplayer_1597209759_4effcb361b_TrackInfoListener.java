/*
 * Fetcher listener tied to one audio item: metadata goes to postTrackInfo together with that item,
 * and certain status codes mark the URL as failed on the outer object.
 */
package com.valvinia.laguipankmp3offline;

final class Audioplayer_1597209759_4effcb361b_TrackInfoListener implements TrackInfoFetcher.Listener {
	final Audioplayer_1597209759_4effcb361b outer;
	final AudioItem audioItem;

	Audioplayer_1597209759_4effcb361b_TrackInfoListener(final Audioplayer_1597209759_4effcb361b outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata track) {
		Audioplayer_1597209759_4effcb361b.postTrackInfo(outer, audioItem, track);
	}

	@Override
	public final void onStatus(final String url, final int errorCode) {
		// Only error codes -3 and -1 record the URL in failedContentId; every other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.failedContentId = url;
		}
	}
}
