/*
 * Unlike the fallback runnable, it takes artist, album and year from the loaded result when there
 * is one.
 */
package com.fenvetor.radioadultcontemporary;

/**
 * Fills in the track info fields from the loaded info and shows the track info dialog.
 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		TrackInfoLoadedCallback(Radio158727 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		final Radio158727 radio;
		final AudioItem item;
		
		@Override
		public final void onTrackInfoLoaded(TrackInfo info)
		{
			this.radio.removeDialog(3);
			this.radio.clearTrackInfoLoading();
			this.radio.trackInfoTitle = item.title;
			// A null result still shows the dialog, with the three fields blanked as in the
			// fallback path.
			if(info != null)
			{
				this.radio.trackInfoArtist = info.artist;
				this.radio.trackInfoAlbum = info.album;
				this.radio.trackInfoYear = info.year;
			}
			else
			{
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = item.description;
			this.radio.updateTrackInfoDisplay();
			this.radio.showingTrackInfo = true;
			// Here the display state is reset after the refresh and after the showing flag is set,
			// whereas the fallback resets it before filling the fields.
			this.radio.resetTrackInfoDisplayState();
			this.radio.showDialog(2);
		}
	}
