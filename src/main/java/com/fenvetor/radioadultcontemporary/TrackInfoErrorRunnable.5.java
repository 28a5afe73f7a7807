/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Radio158717 radio;

	TrackInfoErrorRunnable(Radio158717 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
