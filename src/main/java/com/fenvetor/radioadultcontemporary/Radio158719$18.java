/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.radioadultcontemporary;

import android.widget.Toast;

final class Radio158719$18 implements Runnable {
    
	final private Radio158719 outer; 
	
	Radio158719$18(Radio158719 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
    	outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
