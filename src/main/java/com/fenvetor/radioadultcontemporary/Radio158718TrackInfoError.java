/*
 * Removes the owner's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158718TrackInfoError implements Runnable {

    private final Radio158718 owner;

    Radio158718TrackInfoError(final Radio158718 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }

}
