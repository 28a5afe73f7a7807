/*
 * Callback that ends a track lookup for one item: it closes dialog 3, fills the radio's track-info
 * fields from the item and any found track info, saves them and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158720$16
implements TrackInfoCallback {
    final Radio158720 radio;
    final AudioItem item;

    Radio158720$16(Radio158720 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
