/*
 * Fallback runnable for the Radio158696 activity. It drops dialog 3, resets and refreshes the
 * track info, and fills it from the AudioItem's title and description alone, leaving artist,
 * album, year and shoutcast empty. It then updates the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

// fallback
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio158696 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio158696 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // show only the item's own metadata
        outer.removeDialog(3);
        Radio158696.resetTrackInfo(outer);
        Radio158696.refreshTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio158696.updateTrackInfoViews(outer);

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
