/*
 * A callback run when track info loading ends. It closes dialog 3 and the progress dialog, then
 * sets the radio's track fields from the item and the loaded TrackInfo before showing the takeover
 * view and dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Radio158703 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio158703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.dismissDialogProgress();

		radio.trackInfoTitle = item.title;

		// A null result is treated as a miss: artist, album and year are blanked, and the dialog
		// still opens with only the item's title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.dispTrackInfoArtist();
		radio.showingTrackInfo = true;

		radio.showTakeoverView();
		radio.showDialog(2);
	}
}
