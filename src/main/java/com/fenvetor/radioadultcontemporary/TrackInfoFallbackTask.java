/*
 * Runnable that shows track info built only from the item: it closes dialog 3 and the loading
 * indicator, blanks the artist, album, year and shoutcast fields, and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

/**
* Shows the track info with only the item's own title and description.
*/
final class TrackInfoFallbackTask implements Runnable {
	final Radio158721 owner;
	final AudioItem item;

	TrackInfoFallbackTask(final Radio158721 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.clearTrackInfoViews();
		owner.trackTitle = item.title;
		// Blank strings rather than null are stored for the fields the item itself does not
		// supply.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
