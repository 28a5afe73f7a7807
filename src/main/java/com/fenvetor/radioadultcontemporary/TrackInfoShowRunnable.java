/*
 * Shows the info dialog for an item without metadata: removes dialog 3, blanks artist, album, year
 * and Shoutcast fields, and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoShowRunnable implements Runnable {
    final Radio158707 radio;
    final AudioItem item;

    TrackInfoShowRunnable(Radio158707 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideStreamingImage();
        // Unlike TrackInfoDialogCallback, this calls prepareInfoLayout before the fields are
        // filled.
        radio.prepareInfoLayout();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.assignAlbumArtBitmap();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
