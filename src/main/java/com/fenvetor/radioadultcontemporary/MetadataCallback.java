/*
 * Receives a MetadataFetchTask's outcome for the track captured at construction. Its status goes
 * with that track to the station's showTrackInfo, which also gets null after any failure.
 */
package com.fenvetor.radioadultcontemporary;

final class MetadataCallback implements MetadataFetchTask.ResultListener
{
	final Radio158693 this$0;
	final AudioItem quasiFinal$item;
	MetadataCallback(Radio158693 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.quasiFinal$item = item;
	}

    @Override
    public final void onResult(final TrackInfo2 trackInfo)
    {
        this.this$0.showTrackInfo(this.quasiFinal$item, trackInfo);
    }

    /**
     * s is the stream URL the task ran with; -1 and -3 are its bad-response and bad-format codes,
     * while -2, a network failure, is not recorded.
     */
    @Override
    public final void onError(final String s, final int n)
    {
        // Only codes -3 and -1 keep the text in lastBad7Html. Other status codes are ignored.
        if (n == -3 || n == -1)
        {
        	this.this$0.lastBad7Html = s;
        }
    }
}
