package com.fenvetor.radioadultcontemporary;

/**
 * Fills the track fields for one item from fetched info, then replaces dialog 3 with dialog 2.
 */
final class Radio158693$16 implements TrackInfoCallback
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	Radio158693$16(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	this.this$0.removeDialog(3);
        Radio158693.resetTrackInfo(this.this$0);
        this.this$0.trackTitle = this.quasiFinal$item.title;
        // Without track info, artist, album and year are set to empty strings, so no previous
        // track's values remain.
        if (trackInfo != null)
        {
        	this.this$0.trackArtist = trackInfo.artist;
        	this.this$0.trackAlbum = trackInfo.album;
        	this.this$0.trackYear = trackInfo.year;
        }
        else
        {
        	this.this$0.trackArtist = "";
        	this.this$0.trackAlbum = "";
        	this.this$0.trackYear = "";
        }
        // Title and description always come from the item, and the shoutcast text is always
        // cleared.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.quasiFinal$item.description;
        Radio158693.refreshTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Runs after the fields and the showingTrackInfo flag are set.
        Radio158693.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
