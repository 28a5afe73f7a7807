/*
 * Callback that fills the owner's track fields from a loaded TrackInfo, closes dialog 3 and the
 * loading indicator, and opens dialog 2; the title and description always come from the item, not
 * from the result.
 */
package com.fenvetor.radioadultcontemporary;

/**
* Shows the track info of an item once it has been loaded.
*/
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio158721 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio158721 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank instead of
		// failing.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Ignore any shoutcast title
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoViews();
		owner.showDialog(2);
	}
}
