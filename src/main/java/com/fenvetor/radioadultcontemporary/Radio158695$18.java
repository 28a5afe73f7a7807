/*
 * Closes dialog 3 and tells the user, in a long toast, that the track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158695$18 implements Runnable {
    final Radio158695 this$0;
    
    Radio158695$18(final Radio158695 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
