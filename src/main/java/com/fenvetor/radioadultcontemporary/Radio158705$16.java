/*
 * When track info for one audio item arrives, removes dialog 3, fills the outer instance's track
 * info fields, and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158705$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Radio158705 outer;
	
	Radio158705$16(Radio158705 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo info)
	{
		outer.removeDialog(3);
		Radio158705.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year; the title and description always come from
		// the item.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio158705.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio158705.access$5400(outer);
		outer.showDialog(2);
	}
}
