/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast; the
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158704$18 implements Runnable
  {
    final Radio158704 this$0;
    
    Radio158704$18(Radio158704 radio158704)
    {
        this.this$0 = radio158704;
    }
    
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
