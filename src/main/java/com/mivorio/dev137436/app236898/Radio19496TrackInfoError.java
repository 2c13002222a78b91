/*
 * A Runnable for a failed track info lookup: it drops the progress dialog and shows a long toast
 * saying the info could not be got.
 */
package com.mivorio.dev137436.app236898;

import android.widget.Toast;

final class Radio19496TrackInfoError implements Runnable {

	final Radio19496 activity;

	Radio19496TrackInfoError(Radio19496 radio) {
		this.activity = radio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Radio19496.DIALOG_GETTING_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
