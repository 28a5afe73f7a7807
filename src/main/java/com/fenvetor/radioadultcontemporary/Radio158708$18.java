/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158708$18 implements Runnable {
    final Radio158708 this$0;

    Radio158708$18(Radio158708 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
