/*
 * Forwards a track-info lookup result, with the stored radio and item, to Radio158698.access$3100.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158698$15
implements TrackInfoLookup.ResultListener
{
	
	final Radio158698 radio;
	final AudioItem item;
	
	Radio158698$15( Radio158698 radio, AudioItem audioitem )
	{
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void onResult( TrackInfo2 trackinfo )
	{
		Radio158698.access$3100( radio, item, trackinfo );
	}
	
	@Override
	public final void onStatusChanged( String s, int i )
	{
		// For status codes -3 and -1, the accompanying string is kept in lastBadHtml.
		if( i == -3 || i == -1 )
			radio.lastBadHtml = s;
	}
}
