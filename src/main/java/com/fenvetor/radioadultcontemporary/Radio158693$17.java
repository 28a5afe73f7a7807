package com.fenvetor.radioadultcontemporary;

/**
 * Fallback that shows the item's title and description with every other track field blank.
 */
final class Radio158693$17 implements Runnable
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	Radio158693$17(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void run()
    {
    	// Same dialog swap as the track info callback, without any fetched metadata.
    	this.this$0.removeDialog(3);
        Radio158693.resetTrackInfo(this.this$0);
        Radio158693.prepareTrackDialog(this.this$0);
        this.this$0.trackTitle = this.quasiFinal$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.quasiFinal$item.description;
        Radio158693.refreshTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
