/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158712TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Radio158712TrackInfoErrorTask(Radio158712 radio158712)
    {
        activity = radio158712;
    }

    final Radio158712 activity;
}
