/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158716$18 implements Runnable {
	final Radio158716 radio;
	
	Radio158716$18(Radio158716 paramRadio) {
		radio = paramRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
