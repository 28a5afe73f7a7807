/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158709$18 implements Runnable {
	final Radio158709 radio;
	
	Radio158709$18(Radio158709 radio) {
		this.radio = radio;
	}
	

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
