/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio158707 radio;

    TrackInfoFailureRunnable(Radio158707 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
