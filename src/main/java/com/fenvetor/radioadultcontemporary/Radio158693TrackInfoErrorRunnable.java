/*
 * Opens track-info dialog 2 for one track without server data, after removing dialog 3 and
 * clearing the station's pending fetch and track.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158693TrackInfoErrorRunnable implements Runnable
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	Radio158693TrackInfoErrorRunnable(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void run()
    {
    	this.this$0.removeDialog(3);
        this.this$0.bad7Task = null; this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.quasiFinal$item.title;
        // Server-only fields are blanked so values from an earlier track never show.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.quasiFinal$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
