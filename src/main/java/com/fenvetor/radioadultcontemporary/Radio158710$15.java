/*
 * Listens for a track-info fetch on behalf of one Radio158710 and one AudioItem: status messages
 * with code -3 or -1 are stored in radio.trackInfoMessage and all other codes are ignored, while
 * fetched info is passed with the item to radio.showTrackInfo.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158710$15 implements TrackInfoFetcher.Listener {
    final com.fenvetor.radioadultcontemporary.Radio158710 radio;
    final com.fenvetor.radioadultcontemporary.AudioItem item;

    Radio158710$15(com.fenvetor.radioadultcontemporary.Radio158710 radio, com.fenvetor.radioadultcontemporary.AudioItem item)
    {
       this.radio = radio;
       this.item = item;
    }


    @Override
    public final void onStatus(String s, int p)
    {
        if(p != -3 && p != -1)
            return;
        radio.trackInfoMessage = s;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }
}
