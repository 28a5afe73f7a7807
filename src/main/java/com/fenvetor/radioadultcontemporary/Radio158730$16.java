/*
 * Fills the activity's track-info fields from a TrackInfo result plus the item's title and
 * description, then removes dialog 3, refreshes the UI and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158730$16 implements TrackInfoCallback {
	final Radio158730 radio;
	final AudioItem item;

	Radio158730$16(Radio158730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();

		radio.trackInfoTitle = item.title;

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

		radio.setAudioInfoViewText();
		radio.showingTrackInfo = true;
		radio.updateUiOnDispatcherThread();
		radio.showDialog(2);
	}

}
