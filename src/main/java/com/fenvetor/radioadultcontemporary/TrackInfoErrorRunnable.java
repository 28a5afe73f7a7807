/*
 * Handles a failed track-info lookup by closing dialog 3 and showing the unable-to-get-track-info
 * message as a long toast, with the owner as context.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
 
  final Radio158694 owner;

  TrackInfoErrorRunnable(Radio158694 inOwner) {
    owner = inOwner;
  }

  @Override
  public final void run() {
    // Dismiss the progress dialog
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
