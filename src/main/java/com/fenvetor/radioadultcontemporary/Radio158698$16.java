/*
 * On receiving track info, removes dialog 3 and fills the radio's track-info fields from the
 * item's title and description and from the result. It then marks track info as showing and shows
 * dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158698$16
		implements TrackInfoCallback
{
	
	final Radio158698 radio;
	final AudioItem item;
	
	Radio158698$16( Radio158698 radio, AudioItem audioitem )
	{
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackinfo )
	{
		radio.removeDialog( 3 );
		Radio158698.access$5200( radio );
		radio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings; the shoutcast field is
		// always cleared.
		if( trackinfo != null )
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158698.access$5000( radio );
		radio.showingTrackInfo = true;
		Radio158698.access$5400( radio );
		radio.showDialog( 2 );
	}
}
