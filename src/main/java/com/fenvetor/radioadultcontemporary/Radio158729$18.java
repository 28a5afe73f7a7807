/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158729$18 implements Runnable {
    Radio158729$18(Radio158729 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Radio158729 this$0;
}
