/*
 * Removes dialog 3 from the given radio and shows the unable-to-get-track-info message as a long
 * toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
	{
		TrackInfoErrorRunnable(Radio158727 radio)
		{
			this.radio = radio;
		}
		
		final Radio158727 radio;
		
		@Override
		public final void run()
		{
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
