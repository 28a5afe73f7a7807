/*
 * Fills Radio158711's track-info fields for one item from a TrackInfo result, with empty artist,
 * album and year when the result is null. resetTrackInfo runs first so the values set here
 * survive, and showDialog(2) is called after the view is refreshed.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158711$16 implements TrackInfoCallback {
	final Radio158711 adapter;

	final AudioItem item;

	Radio158711$16(Radio158711 radio, AudioItem audioItem) {
		adapter = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		adapter.removeDialog(3);
		adapter.resetTrackInfo();
		adapter.trackInfoTitle = item.title;
		if (info != null) {
			adapter.trackInfoArtist = info.artist;
			adapter.trackInfoAlbum = info.album;
			adapter.trackInfoYear = info.year;
		} else {
			adapter.trackInfoArtist = "";
			adapter.trackInfoAlbum = "";
			adapter.trackInfoYear = "";
		}
		adapter.trackInfoShoutcast = "";
		adapter.trackInfoDescription = item.description;
		adapter.prepareTrackInfoDialog();
		adapter.showingTrackInfo = true;
		adapter.refreshTrackInfoView();
		adapter.showDialog(2);
	}
}
