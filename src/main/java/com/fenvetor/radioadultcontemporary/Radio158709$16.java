/*
 * Callback that fills radio's track-info fields from a received TrackInfo for one AudioItem, swaps
 * dialog 3 for dialog 2 and refreshes the options menu.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158709$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio158709 radio;
	
	Radio158709$16(Radio158709 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfoReceived(TrackInfo newTrackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year, but the item's title and description are
		// still shown.
		if (newTrackInfo != null) {
			radio.trackInfoArtist = newTrackInfo.artist;
			radio.trackInfoAlbum = newTrackInfo.album;
			radio.trackInfoYear = newTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoPubDate();
		radio.showingTrackInfo = true;
		radio.refreshOptionsMenu();
		radio.showDialog(2);
	}
}
