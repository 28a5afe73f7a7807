/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158698$18
implements Runnable
{
	
	final Radio158698 radio;
	
	Radio158698$18( Radio158698 radio )
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
	}
}
