/*
 * Receives a track info request result for one audio item, forwarding it to the outer Radio158705
 * with that item.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158705$15 implements TrackInfoRequest.ResultListener
{
	final AudioItem item;
	final Radio158705 outer;
	
	Radio158705$15(Radio158705 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Radio158705.access$3100(outer, item, trackinfo2);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
		if(i != -3 && i != -1)
			return;
		outer.lastBadHtml = s;
	}
}
