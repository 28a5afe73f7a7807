/*
 * Shows dialog 2 with only the item's title and description, with every other track-info field
 * blank; unlike the loaded-info handler, it prepares the dialog before filling the fields.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158731$17 implements Runnable {
    final Radio158731 radio;
    final AudioItem item;

    Radio158731$17(Radio158731 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
