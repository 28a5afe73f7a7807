/*
 * Callback for a track-info lookup: it closes dialog 3 and the loading dialog, copies artist,
 * album and year from the result, and shows dialog 2 with the item's title and description.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Radio158702 radio;
	
	final AudioItem item;
	
	TrackInfoLoadListener(final Radio158702 r, final AudioItem i) {
		radio = r;
		item  = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {
		radio.removeDialog(3);
		radio.hideLoadingDialog();

		radio.trackInfoTitle = item.title;

		// A null result blanks artist, album and year instead of failing.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = 
			radio.trackInfoAlbum = 
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
