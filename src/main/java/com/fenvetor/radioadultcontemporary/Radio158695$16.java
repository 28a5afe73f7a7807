/*
 * Handles the track-info result for one song: it closes dialog 3, fills the owner's track-info
 * fields from the song and the result, and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158695$16 implements TrackInfoCallback {
    final Radio158695 this$0;
    final AudioItem val$song;
    
    Radio158695$16(final Radio158695 this$0, final AudioItem val$song) {
        this.this$0 = this$0;
        this.val$song = val$song;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	this.this$0.removeDialog(3);
    	this.this$0.safeUnLock();
    	this.this$0.trackInfoTitle = this.val$song.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
        	this.this$0.trackInfoArtist = trackInfo.artist;
        	this.this$0.trackInfoAlbum = trackInfo.album;
        	this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$song.description;
        this.this$0.showTrackInfoLogo();
        // safeLock is called only after the fields and flag are set, just before dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.safeLock();
        this.this$0.showDialog(2);
    }
}
