/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the outer Radio158701 context.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158701$18
        implements Runnable {
    Radio158701$18(Radio158701 radio158701) {
        outer = radio158701;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio158701 outer;
}
