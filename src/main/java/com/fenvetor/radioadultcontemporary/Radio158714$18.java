/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final
	 class Radio158714$18 implements Runnable {
    final Radio158714 this$0;

	Radio158714$18(Radio158714 radio158714) {
	    this$0 = radio158714;
	}

	@Override
	public final void run() {
		this$0.removeDialog(0x3);
		// 0x1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 0x1).show();
		return;
	}

}
