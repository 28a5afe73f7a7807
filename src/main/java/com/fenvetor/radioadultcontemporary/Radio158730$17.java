/*
 * Shows the track-info dialog with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158730$17 implements Runnable {
	final Radio158730 radio;
	final AudioItem item;

	Radio158730$17(Radio158730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		// Unlike Radio158730$16, the UI refresh here runs before the fields are filled.
		radio.updateUiOnDispatcherThread();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.setAudioInfoViewText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
