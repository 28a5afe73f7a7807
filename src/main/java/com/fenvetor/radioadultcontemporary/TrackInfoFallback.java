/*
 * Shows track info for one AudioItem without fetched details. It removes dialog 3, clears infoTask
 * and trackInfoItem, fills title and description from the item, empties the other fields, resets
 * scroll and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoFallback implements Runnable {
	final Radio158726 owner;
    final AudioItem item;

    TrackInfoFallback(Radio158726 activity, AudioItem ai) {
		super();
		owner = activity;
		item = ai;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
