/*
 * Receives track details for one AudioItem, then closes dialog 3, fills the track-info fields of
 * Radio158700 and opens dialog 2 to show them.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158700$16 implements TrackInfoCallback {
    final Radio158700 radio;
    final AudioItem item;

    Radio158700$16(Radio158700 radio158700, AudioItem audioItem) {
        this.radio = radio158700;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio158700.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // With no details, artist, album and year become empty strings, so the dialog shows only
        // the item's title and description.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, whether or not details arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The fields are set before this call and before showDialog, so the dialog is built from
        // the new values.
        Radio158700.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio158700.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
