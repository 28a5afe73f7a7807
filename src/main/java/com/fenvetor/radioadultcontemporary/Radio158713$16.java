/*
 * Fills the activity's track-info fields from the lookup result and the audio item, then removes
 * dialog 3 and shows dialog 2. A null result blanks artist, album and year. Title and description
 * always come from the item, and the shoutcast field is always cleared. The fields and display are
 * updated before showDialog, so the dialog opens with the new values.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158713$16 implements TrackInfoCallback
{

	final Radio158713 this$0;

	final AudioItem val$a;

	Radio158713$16(Radio158713 radio, AudioItem audioitem)
	{
		this.this$0 = radio;
		this.val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
