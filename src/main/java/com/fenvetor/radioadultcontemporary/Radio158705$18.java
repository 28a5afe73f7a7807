/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158705$18 implements Runnable
{
	final Radio158705 outer;
	
	Radio158705$18(Radio158705 radio)
	{
		outer = radio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
