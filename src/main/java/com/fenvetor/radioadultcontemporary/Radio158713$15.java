/*
 * Handles the result of a track-info search for one audio item. Success goes to
 * Radio158713.handleTrackInfo together with that item. Failure codes -3 and -1 keep the returned
 * HTML in lastHtml, and -2 and any other code are ignored.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158713$15 implements TrackInfoSearch.ResultListener
{

	final Radio158713 this$0;

	final AudioItem val$a;

	Radio158713$15(Radio158713 radio, AudioItem audioitem)
	{
		this.this$0 = radio;
		this.val$a = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Radio158713.handleTrackInfo(this$0, val$a, trackinfo2);
	}

	@Override
	public final void onFailure(String html, int code)
	{
		switch (code)
		{
		case -3:
			this$0.lastHtml = html;
			return;

		case -1:
			this$0.lastHtml = html;
			return;

		case -2:
		default:
			return;
		}
	}
}
