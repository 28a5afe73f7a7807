/*
 * Fills the outer activity's track fields when track info arrives: title and description come from
 * the AudioItem, and artist, album and year come from trackInfo, or are empty strings when it is
 * null. Shoutcast is cleared, then dialog 3 is removed and dialog 2 shown.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158724$16 implements TrackInfoCallback {
	final Radio158724 outer;
	final AudioItem item;
	Radio158724$16(Radio158724 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio158724.access$5200(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio158724.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio158724.access$5400(outer);
		outer.showDialog(2);
	}
}
