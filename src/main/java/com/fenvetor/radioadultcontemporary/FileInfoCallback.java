package com.fenvetor.radioadultcontemporary;

final class FileInfoCallback implements TrackInfoCallback {
	final Radio158726 owner;
	final AudioItem item;

	FileInfoCallback(Radio158726 activity, AudioItem ai) {
		super();
		owner = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
        // All fields are set before the scroll reset and dialog 2. A null TrackInfo leaves artist,
        // album and year as empty strings, not null.
        owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
