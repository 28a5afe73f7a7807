/*
 * Does the same display update without track info, with every track field empty; unlike the
 * track-info callback, resetState runs before the fields are filled, not after updateDisplay.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158725$17 implements Runnable {
	final Radio158725 radio;
	final AudioItem item;

	Radio158725$17(final Radio158725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio158725.clearTrackInfo(radio);

		Radio158725.resetState(radio);

		radio.itemName = item.name;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackLabel = "";
		radio.trackExtra = "";
		radio.itemUrl = item.url;

		Radio158725.updateDisplay(radio);

		radio.infoReady = true;

		radio.showDialog(2);
	}
}
