/*
 * Removes dialog 3 from the owning activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class ClearTrackInfoAction implements Runnable {
	final Radio158726 owner;

	ClearTrackInfoAction(Radio158726 activity) {
		super();
		owner = activity;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
