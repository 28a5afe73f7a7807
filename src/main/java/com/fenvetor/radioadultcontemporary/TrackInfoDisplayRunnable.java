/*
 * Shows the track-info dialog for an item using only its title and description, with the other
 * fields empty, after closing dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoDisplayRunnable implements Runnable {

	private final Radio158717 radio;
	private final AudioItem item;

	TrackInfoDisplayRunnable(Radio158717 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio158717.clearTrackInfoFields(radio);
		// The display is refreshed after clearing, before the fields are filled.
		Radio158717.updateTrackInfoDisplay(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158717.fillTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
