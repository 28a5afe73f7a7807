/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158706ToastRunnable implements Runnable
{
    final Radio158706 owner;
    
    Radio158706ToastRunnable(Radio158706 owner_)
    {
        owner = owner_;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
