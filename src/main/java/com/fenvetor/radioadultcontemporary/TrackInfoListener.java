/*
 * Callback for a track-info request on a Radio158693 activity: it removes dialog 3, clears
 * bad7Task and pendingTrack, fills the activity's trackInfo fields from the item and the result,
 * then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoListener implements TrackInfoCallback
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	TrackInfoListener(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	this.this$0.removeDialog(3);
        this.this$0.bad7Task = null; this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.quasiFinal$item.title;
        // A null result sets artist, album and year to empty strings, so values from the last
        // track never carry over.
        if (trackInfo != null)
        {
        	this.this$0.trackInfoArtist = trackInfo.artist;
        	this.this$0.trackInfoAlbum = trackInfo.album;
        	this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.quasiFinal$item.description;
        // Scroll position is reset so each new track's info opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
