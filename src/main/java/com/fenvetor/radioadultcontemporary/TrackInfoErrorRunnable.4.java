/*
 * A Runnable that removes dialog 3 from the Radio158703 activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio158703 radio;

	TrackInfoErrorRunnable(Radio158703 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
