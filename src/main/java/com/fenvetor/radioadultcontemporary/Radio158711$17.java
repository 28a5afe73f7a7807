/*
 * Shows the track-info dialog for one item with only its title and description, like
 * Radio158711$16 with a null result. Here the view is refreshed right after the reset, before the
 * new fields are set.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158711$17 implements Runnable {
	final Radio158711 adapter;

	final AudioItem item;

	Radio158711$17(Radio158711 radio, AudioItem audioItem) {
		adapter = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		adapter.removeDialog(3);
		adapter.resetTrackInfo();
		adapter.refreshTrackInfoView();
		adapter.trackInfoTitle = item.title;
		adapter.trackInfoArtist = "";
		adapter.trackInfoAlbum = "";
		adapter.trackInfoYear = "";
		adapter.trackInfoShoutcast = "";
		adapter.trackInfoDescription = item.description;
		adapter.prepareTrackInfoDialog();
		adapter.showingTrackInfo = true;
		adapter.showDialog(2);
	}
}
