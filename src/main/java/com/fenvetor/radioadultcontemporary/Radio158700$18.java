/*
 * Closes dialog 3 and reports that no track info could be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158700$18
implements Runnable {
    final Radio158700 radio;

    Radio158700$18(Radio158700 radio158700) {
        this.radio = radio158700;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
