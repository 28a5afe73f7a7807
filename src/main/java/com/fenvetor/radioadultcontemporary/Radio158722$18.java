/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158722$18 implements Runnable {
    final Radio158722 this$0;

    Radio158722$18(Radio158722 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
