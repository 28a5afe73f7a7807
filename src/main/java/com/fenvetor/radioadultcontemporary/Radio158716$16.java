/*
 * Callback that shows track details for one AudioItem: it removes dialog 3, fills the radio's
 * trackInfo fields from the item and the received TrackInfo, then sets showingTrackInfo and opens
 * dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158716$16 implements TrackInfoCallback {
	final Radio158716 radio;
	final AudioItem item;
	
	Radio158716$16(Radio158716 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio158716.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year so earlier values are not shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158716.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio158716.access$5400(radio);
		radio.showDialog(2);
	}
	
}
