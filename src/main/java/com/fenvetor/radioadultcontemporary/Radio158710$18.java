/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info message on the
 * radio activity.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

 final class Radio158710$18 implements Runnable {
	    final com.fenvetor.radioadultcontemporary.Radio158710 radio;

	 Radio158710$18(com.fenvetor.radioadultcontemporary.Radio158710 radio)
	 {
	  this.radio = radio;
	 }
	 @Override
	 public final void run()
	 {
	  radio.removeDialog(3);
	  Toast.makeText(radio, com.fenvetor.radioadultcontemporary.R.string.unable_to_get_track_info, 1).show();
	 }
	}
