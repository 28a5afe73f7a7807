package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

/**
* Shows a toast if track info is not available.
*/
final class TrackInfoErrorNotifier implements Runnable {
	final Radio158721 owner;

	TrackInfoErrorNotifier(final Radio158721 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Toast.makeText needs a thread with a Looper, so this has to run on the UI thread.
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
			.show();
	}
}
