/*
 * Receives track info for one audio item, removes dialog 3 and fills the radio's track info fields
 * before showing dialog 2. Title and description come from the item. Artist, album and year come
 * from the info, or become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158723$16 implements TrackInfoCallback {
	final Radio158723 radio;
	final AudioItem item;

	 Radio158723$16(Radio158723 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.applyTrackInfoFields();

		radio.showingTrackInfo = true;

		radio.refreshTrackInfoView();
		radio.showDialog(2);
	}
	
	
}
