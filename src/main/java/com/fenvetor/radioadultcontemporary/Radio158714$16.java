/*
 * Callback for track info about one AudioItem. It closes dialog 3 and any track-info message,
 * fills the activity's track-info fields and shows dialog 2. Title and description come from the
 * item; artist, album and year come from records, or are empty when records is null.
 */
package com.fenvetor.radioadultcontemporary;

final
	 class Radio158714$16 implements TrackInfoCallback {
    final Radio158714 this$0;

	final AudioItem item;

	Radio158714$16(Radio158714 radio158714, AudioItem audioitem) {
	    this$0 = radio158714;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo records) {
		this$0.removeDialog(0x3);
		this$0.removeTrackInfoMessage();
		this$0.trackInfoTitle = item.title;
		if (records == null) {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		} else {
			this$0.trackInfoArtist = records.artist;
			this$0.trackInfoAlbum = records.album;
			this$0.trackInfoYear = records.year;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTitle();
		this$0.showingTrackInfo = true;
		this$0.setStatusReady();
		this$0.showDialog(0x2);
		return;
	}

}
