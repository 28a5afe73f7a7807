/*
 * Removes dialog 3 and shows a long toast saying the track information could not be retrieved;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158713$18 implements Runnable
{

	final Radio158713 this$0;

	Radio158713$18(Radio158713 radio)
	{
		this.this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
