/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158697$18 implements Runnable
{
  final Radio158697 radio;

  Radio158697$18(Radio158697 radio) {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
