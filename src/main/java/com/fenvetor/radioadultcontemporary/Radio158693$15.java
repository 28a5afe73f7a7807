package com.fenvetor.radioadultcontemporary;

/**
 * Fetch listener bound to one audio item. A result shows track info for that item.
 */
final class Radio158693$15 implements MetadataFetchTask.ResultListener
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	Radio158693$15(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void onResult(final TrackMetadata trackInfo)
    {
        Radio158693.showTrackInfoFor(this.this$0, this.quasiFinal$item, trackInfo);
    }

    @Override
    public final void onStatus(final String s, final int n)
    {
        // Only codes -3 and -1 keep the text in lastHtml. Other status codes are ignored.
        if (n == -3 || n == -1)
        {
        	this.this$0.lastHtml = s;
        }
    }
}
