/*
 * Runnable that shows track info for an AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158709$17 implements Runnable {
	final AudioItem item;
	final Radio158709 radio;
	
	Radio158709$17(Radio158709 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.refreshOptionsMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoPubDate();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
