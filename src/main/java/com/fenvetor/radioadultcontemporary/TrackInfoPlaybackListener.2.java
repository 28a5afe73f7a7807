/*
 * Forwards fetched track info to the radio's showTrackInfo with the item given at construction.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoPlaybackListener implements TrackInfoFetcher.PlaybackListener
	{
		TrackInfoPlaybackListener(Radio158727 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		final Radio158727 radio;
		final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo)
		{
			this.radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onHtmlFetched(String html, int tag)
		{
			// Keeps the HTML only for tags -1 and -3 and drops it for any other tag; each kept
			// fetch overwrites the previous one.
			switch(tag)
			{
				case -3:
				case -1:
					radio.lastFetchedHtml = html;
					break;
				default:
					break;
			}
		}
	}
