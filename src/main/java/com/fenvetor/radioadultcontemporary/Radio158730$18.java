/*
 * Removes dialog 3 and shows R.string.unable_to_get_track_info as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158730$18 implements Runnable {
	final Radio158730 radio;

	Radio158730$18(Radio158730 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
