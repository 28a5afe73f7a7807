/*
 * Closes dialog 3 and tells the user through a toast that track info could not be obtained.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158728$18 implements Runnable {
  final Radio158728 radio;

  Radio158728$18(final Radio158728 radio) {
    super();
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
