/*
 * Closes dialog 3 and reports the failure with the unable_to_get_track_info toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158715$18
implements Runnable {
    final Radio158715 outer;

    Radio158715$18(Radio158715 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
