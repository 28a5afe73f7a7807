/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the outer activity.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158724$18 implements Runnable {
	final Radio158724 outer;
	Radio158724$18(Radio158724 radio) {
		this.outer = radio;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
