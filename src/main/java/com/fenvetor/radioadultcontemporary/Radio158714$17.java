/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left empty. It first closes dialog 3 and the track-info message, then shows
 * dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final
	 class Radio158714$17 implements Runnable {
    final Radio158714 this$0;

	final AudioItem item;

	Radio158714$17(Radio158714 radio158714, AudioItem audioitem) {
	    this$0 = radio158714;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(0x3);
		this$0.removeTrackInfoMessage();
		this$0.setStatusReady();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTitle();
		this$0.showingTrackInfo = true;
		this$0.showDialog(0x2);
		return;
	}

}
