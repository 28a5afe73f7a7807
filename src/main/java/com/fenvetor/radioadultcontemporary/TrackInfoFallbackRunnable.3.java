/*
 * Shows dialog 2 using only the item's own title and description; it first removes dialog 3,
 * clears the loading state and resets the display state.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoFallbackRunnable implements Runnable
	{
		TrackInfoFallbackRunnable(Radio158727 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		final Radio158727 radio;
		final AudioItem item;
		
		@Override
		public final void run()
		{
			this.radio.removeDialog(3);
			this.radio.clearTrackInfoLoading();
			this.radio.resetTrackInfoDisplayState();
			this.radio.trackInfoTitle = item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = item.description;
			// Artist, album, year and shoutcast are blanked before the refresh, so none is left
			// over from an earlier track.
			this.radio.updateTrackInfoDisplay();
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}
