/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with Radio158711
 * as the context.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158711$18 implements Runnable {
	final Radio158711 adapter;

	Radio158711$18(Radio158711 radio) {
		this.adapter = radio;
	}

	@Override
	public final void run() {
		adapter.removeDialog(3);
		Toast.makeText(adapter,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
