/*
 * Runnable that, when run, removes dialog 3 from the given Radio158693 activity and shows a long
 * toast saying track info is unavailable.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
	final Radio158693 this$0;

	NoTrackRunnable(Radio158693 radio) {
		this.this$0 = radio;
	}

    @Override
    public final void run()
    {
    	this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
