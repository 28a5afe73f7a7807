/*
 * Handles a finished track-info lookup for the captured AudioItem. It closes dialog 3, then fills
 * the Radio158729 track-info fields from the response, or blanks artist, album and year when the
 * response is null. The item supplies the title and description either way, and the code then
 * marks track info as showing and opens dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158729$16 implements TrackInfoCallback {
    Radio158729$16(Radio158729 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfoResponse) {
        this$0.removeDialog(3);

        Radio158729.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;

        if (trackInfoResponse != null) {
            this$0.trackInfoArtist = trackInfoResponse.artist;
            this$0.trackInfoAlbum = trackInfoResponse.album;
            this$0.trackInfoYear = trackInfoResponse.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio158729.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio158729.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio158729 this$0;
    final AudioItem val$item;
}
