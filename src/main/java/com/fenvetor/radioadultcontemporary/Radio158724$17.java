/*
 * Does the same field setup as the TrackInfoCallback in Radio158724$16 but without track info:
 * artist, album, year and shoutcast are blanked, title and description come from the item, and
 * dialog 2 replaces dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158724$17 implements Runnable {
	final Radio158724 outer;
	final AudioItem item;
	Radio158724$17(Radio158724 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio158724.access$5200(outer);
		Radio158724.access$5400(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio158724.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
