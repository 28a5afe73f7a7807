/*
 * Shows the track-info dialog using only the item's own data: it closes dialog 3 and the loading
 * dialog, sets title and description, then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio158702 radio;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio158702 r, final AudioItem i) {
		radio = r;
		item  = i;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// The chained assignment sets artist, album and year all to the empty string.
		radio.trackInfoArtist = 
		radio.trackInfoAlbum = 
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
