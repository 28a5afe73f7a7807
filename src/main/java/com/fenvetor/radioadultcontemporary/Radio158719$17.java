/*
 * Shows the same track-info dialog as Radio158719$16, built from the item alone, with artist,
 * album, year and the shoutcast field left empty.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158719$17 implements Runnable {
    
	private final Radio158719 outer;
	private final AudioItem item;

	Radio158719$17(Radio158719 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

    @Override
	public final void run() {
		outer.removeDialog(3);
		outer.unlockOrientation();
    	// Orientation is locked again here before the dialog is built, whereas Radio158719$16
    	// locks it afterwards.
    	outer.lockOrientation();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = ""; 
    	outer.trackInfoDescription = item.description;
    	outer.createTrackInfoDialog();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
	
}
