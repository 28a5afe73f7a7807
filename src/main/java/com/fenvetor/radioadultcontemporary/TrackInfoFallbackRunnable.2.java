/*
 * A Runnable that shows track info for one AudioItem from the item alone. It closes dialog 3 and
 * the progress dialog, shows the takeover view, fills the title and description from the item,
 * blanks the other track fields and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio158703 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio158703 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		radio.dismissDialogProgress();
		radio.showTakeoverView();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.dispTrackInfoArtist();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
