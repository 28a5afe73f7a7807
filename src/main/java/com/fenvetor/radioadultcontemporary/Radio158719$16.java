/*
 * Fills the outer object's track-info fields from a fetched TrackInfo and the item, then removes
 * dialog 3 and shows dialog 2, unlocking orientation and locking it again around the update.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158719$16 implements TrackInfoCallback {
    
	private final Radio158719 outer;  
	private final AudioItem item;  

	Radio158719$16(Radio158719 radio, AudioItem item) {
		outer = radio; 
		this.item = item; 
	}
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.unlockOrientation();
    	outer.trackInfoTitle = item.title;
    	// A null result blanks artist, album and year, so the dialog still shows the item's title
    	// and description.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	} else {
    		outer.trackInfoArtist = ""; 
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.createTrackInfoDialog();
    	outer.showingTrackInfo = true;
    	outer.lockOrientation();
    	outer.showDialog(2);
	}

}
