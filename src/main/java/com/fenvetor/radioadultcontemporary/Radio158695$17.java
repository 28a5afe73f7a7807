/*
 * Shows dialog 2 for one song with only its title and description, blanking the other track-info
 * fields, after closing dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158695$17 implements Runnable {
    final Radio158695 this$0;
    final AudioItem val$song;
    
    Radio158695$17(final Radio158695 this$0, final AudioItem val$song) {
        this.this$0 = this$0;
        this.val$song = val$song;
    }
    
    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
        this.this$0.safeUnLock();
        // Unlike Radio158695$16, safeLock follows safeUnLock at once, before any field is set.
        this.this$0.safeLock();
        this.this$0.trackInfoTitle = this.val$song.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$song.description;
        this.this$0.showTrackInfoLogo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
