/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * using the outer object as the toast's context.
 */
package com.valvinia.laguipankmp3offline;

import android.widget.Toast;

final class Audioplayer_1597209759_4effcb361b_TrackInfoUnavailable implements Runnable {
	final Audioplayer_1597209759_4effcb361b outer;

	Audioplayer_1597209759_4effcb361b_TrackInfoUnavailable(final Audioplayer_1597209759_4effcb361b outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
