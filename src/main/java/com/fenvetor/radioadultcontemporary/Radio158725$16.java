/*
 * Once track info arrives, removes dialog 3, fills the radio's item and track fields, refreshes
 * the display, marks the info ready, resets state and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158725$16 implements TrackInfoCallback {

	final Radio158725 radio;
	final AudioItem item;

	Radio158725$16(final Radio158725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		radio.removeDialog(3);

		Radio158725.clearTrackInfo(radio);

		radio.itemName = item.name;
		// A null trackInfo still completes this path, leaving artist, album and label empty.
		if (null != trackInfo) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackLabel = trackInfo.label;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackLabel = "";
		}
		radio.trackExtra = "";
		radio.itemUrl = item.url;

		Radio158725.updateDisplay(radio);

		radio.infoReady = true;

		Radio158725.resetState(radio);

		radio.showDialog(2);
	}
}
