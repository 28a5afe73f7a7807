/*
 * Fills the radio object's track-info fields from the audio item alone, blanking artist, album,
 * year and shoutcast, then swaps dialog 3 for dialog 2 with showingTrackInfo set.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoDialogRunnable implements Runnable {
	final Radio158699 radio;
	final AudioItem audioItem;
	TrackInfoDialogRunnable(Radio158699 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
	    radio.loadVibrator();
        radio.restoreListScrollPosition();
	   	radio.trackInfoTitle = audioItem.title;
	   	radio.trackInfoArtist = "";
	   	radio.trackInfoAlbum = "";
	   	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
	   	radio.trackInfoDescription = audioItem.description;
	   	radio.deleteLastInlineFetcherId();
	   	radio.showingTrackInfo = true;
	    radio.showDialog(2);		
	}
}
