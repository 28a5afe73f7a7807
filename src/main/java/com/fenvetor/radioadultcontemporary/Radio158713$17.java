/*
 * Shows dialog 2 for an audio item without looked-up details. It removes dialog 3, keeps only the
 * item's title and description, and sets artist, album, year and shoutcast to empty strings before
 * the display update and showDialog.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158713$17 implements Runnable
{

	final Radio158713 this$0;

	final AudioItem val$a;

	Radio158713$17(Radio158713 radio, AudioItem audioitem)
	{
		this.this$0 = radio;
		this.val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
