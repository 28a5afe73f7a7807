/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158725$18 implements Runnable {
	final Radio158725 radio;

	Radio158725$18(final Radio158725 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
