package com.valvinia.laguipankmp3offline;

import android.widget.Toast;

final class Audioplayer15972097594effcb361bClosure19 implements Runnable {
	final Audioplayer_1597209759_4effcb361b outer;

	Audioplayer15972097594effcb361bClosure19(final Audioplayer_1597209759_4effcb361b outer) {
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
