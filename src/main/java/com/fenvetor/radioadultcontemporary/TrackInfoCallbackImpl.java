/*
 * Callback that, when track info arrives, closes dialog 3, refills the Radio158717 track-info
 * fields from the item and the result, refreshes the display and shows dialog 2; a null result
 * leaves artist, album and year empty.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	private final Radio158717 radio;
	private final AudioItem item;

	TrackInfoCallbackImpl(Radio158717 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio158717.clearTrackInfoFields(radio);
		radio.trackInfoTitle = item.title;
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158717.fillTrackInfoFields(radio);
		// Set before updateTrackInfoDisplay runs.
		radio.showingTrackInfo = true;
		Radio158717.updateTrackInfoDisplay(radio);
		radio.showDialog(2);
	}
}
