/*
 * Shows dialog 2 for an audio item using only its title and description, with artist, album, year
 * and shoutcast blanked, after removing dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158705$17 implements Runnable
{
	final AudioItem item;
	final Radio158705 outer;
	
	Radio158705$17(Radio158705 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio158705.access$5200(outer);
		// Here access$5400 runs before the fields are filled.
		Radio158705.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio158705.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
