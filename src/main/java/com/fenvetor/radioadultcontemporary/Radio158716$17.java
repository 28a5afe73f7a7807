/*
 * Runnable that shows track details for one AudioItem without any TrackInfo: after removing dialog
 * 3, title and description come from the item, the other trackInfo fields are blanked, and dialog
 * 2 opens.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158716$17 implements Runnable {
	final Radio158716 radio;
	final AudioItem item;
	
	Radio158716$17(Radio158716 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio158716.access$5200(radio);
		Radio158716.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158716.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
