package com.mivorio.dev137436.app236898;

import android.widget.Toast;

final class Radio19496$18 implements Runnable {

	final Radio19496 this$0;

	Radio19496$18(Radio19496 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
