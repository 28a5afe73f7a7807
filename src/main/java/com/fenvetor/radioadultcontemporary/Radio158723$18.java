/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string resource.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158723$18 implements Runnable {

	 Radio158723$18(Radio158723 radio) {
		this.radio = radio;
	}

	final Radio158723 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
