/*
 * Callback for a finished track info lookup. It drops dialog 3 and fills the Radio158696 track
 * info fields from the AudioItem's title and description, plus the TrackInfo's artist, album and
 * year. It then updates the views and refreshes the dialog before showing dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

// track info obtained
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio158696 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio158696 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // show the result, if any
        outer.removeDialog(3);
        Radio158696.resetTrackInfo(outer);

        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio158696.updateTrackInfoViews(outer);

        outer.showingTrackInfo = true;

        Radio158696.refreshTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
