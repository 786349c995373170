package com.valvinia.laguipankmp3offline;

final class Audioplayer15972097594effcb361bClosure16 implements TrackInfoFetcher.Listener {
	final Audioplayer_1597209759_4effcb361b outer;
	final AudioItem audioItem;

	Audioplayer15972097594effcb361bClosure16(final Audioplayer_1597209759_4effcb361b outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata track) {
		Audioplayer_1597209759_4effcb361b.postTrackInfo(outer, audioItem, track);
	}

	@Override
	public final void onStatus(final String content_id, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.failedContentId = content_id;
		}
	}
}
