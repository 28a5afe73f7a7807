/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio158699 radio;
	TrackInfoErrorRunnable(Radio158699 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
