/*
 * Fills Radio158707's info fields from an AudioItem and its fetched metadata, then removes dialog
 * 3 and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class TrackInfoDialogCallback implements TrackMetadataCallback {
    final Radio158707 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio158707 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        radio.removeDialog(3);

        radio.hideStreamingImage();
        radio.infoTitle = item.title;

        // With no metadata, artist, album and year are blanked, while title and description still
        // come from the item.
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Album art is assigned after the text fields are set and before prepareInfoLayout.
        radio.assignAlbumArtBitmap();
        radio.showingTrackInfo = true;
        radio.prepareInfoLayout();
        radio.showDialog(2);
    }
}
