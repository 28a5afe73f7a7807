/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and the shoutcast field cleared.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158720$17
implements Runnable {
    final Radio158720 radio;
    final AudioItem item;

    Radio158720$17(Radio158720 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        // The dialog is reset here before the fields are filled, while Radio158720$16 resets it
        // after saving them.
        this.radio.resetTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
