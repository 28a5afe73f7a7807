/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio158702 radio;
	
	TrackInfoErrorRunnable(final Radio158702 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
