/*
 * Failure runnable for the Radio158696 activity: removes dialog 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

// failure
final class TrackInfoFailureRunnable implements Runnable {
    final Radio158696 outer;

    TrackInfoFailureRunnable(Radio158696 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // no details available
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
