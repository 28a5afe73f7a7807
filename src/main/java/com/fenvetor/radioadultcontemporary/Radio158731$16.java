/*
 * Handles loaded track info for one AudioItem: it removes dialog 3, resets the track-info state,
 * fills the fields from the item and the result, refreshes the views, and then prepares and shows
 * dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158731$16 implements TrackInfoCallback {
    final Radio158731 radio;
    final AudioItem item;

    Radio158731$16(Radio158731 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
