/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and shoutcast blanked. It removes dialog 3 and shows dialog 2. Unlike the TrackInfoCallback
 * path, it refreshes the view before filling the fields.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158723$17 implements Runnable {
	final Radio158723 radio;
	final AudioItem item;

	 Radio158723$17(Radio158723 radio, AudioItem item) {
		this.radio = radio;

		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.refreshTrackInfoView();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.applyTrackInfoFields();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}
}
