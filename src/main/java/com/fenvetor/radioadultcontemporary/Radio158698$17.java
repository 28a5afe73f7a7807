/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description filled in,
 * clearing artist, album, year and shoutcast. Here access$5400 runs before the fields are set.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158698$17
implements Runnable
{
	
	final Radio158698 radio;
	final AudioItem item;
	
	Radio158698$17( Radio158698 radio, AudioItem audioitem )
	{
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Radio158698.access$5200( radio );
		Radio158698.access$5400( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio158698.access$5000( radio );
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
