/*
 * Fills the radio object's track-info fields from the fetched info and the audio item, then swaps
 * dialog 3 for dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio158699 radio;
	final AudioItem audioItem;
	TrackInfoLoadCallback(Radio158699 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
	    radio.loadVibrator();
	   	radio.trackInfoTitle = audioItem.title;
	   	// A null info still opens the dialog, with artist, album and year set to empty strings.
	   	if (info != null) {
	   		radio.trackInfoArtist = info.artist;
	   		radio.trackInfoAlbum = info.album;
	   		radio.trackInfoYear = info.year;
	   	} else {
	   		radio.trackInfoArtist = "";
	   		radio.trackInfoAlbum = "";
	   		radio.trackInfoYear = "";
	   	}
    	radio.trackInfoShoutcast = "";
	   	radio.trackInfoDescription = audioItem.description;
	   	radio.deleteLastInlineFetcherId();
	   	radio.showingTrackInfo = true;
	   	radio.restoreListScrollPosition();
	   	radio.showDialog(2);		
	}
}
