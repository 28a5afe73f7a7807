/*
 * Callback for a track info lookup on one AudioItem; it removes dialog 3, copies the item's title
 * and description and the result's artist, album and year into the Radio158701 fields, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158701$16
        implements TrackInfoCallback {
    Radio158701$16(Radio158701 radio158701, AudioItem audioItem) {
        outer = radio158701;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio158701.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            Radio158701 radio158701 = outer;
            String s = "";
            radio158701.trackInfoAlbum = s;
            radio158701.trackInfoArtist = s;
            radio158701.trackInfoYear = s;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio158701.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio158701.access$5400(outer);
        outer.showDialog(2);
    }

    final Radio158701 outer;
    final AudioItem item;
}
