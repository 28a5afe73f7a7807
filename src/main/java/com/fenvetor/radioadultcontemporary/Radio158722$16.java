/*
 * Handles a track info lookup for one AudioItem: it removes dialog 3, fills the Radio158722 track
 * info fields from the item and the result, then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158722$16 implements TrackInfoCallback {
    final Radio158722 this$0;
    final AudioItem val$a;

    Radio158722$16(Radio158722 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio158722.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null result blanks artist, album and year instead of leaving earlier values in those
        // fields.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared on every call, whether or not a result arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio158722.access$5000(this.this$0);
        // Set only after every field has been filled, just before showDialog(2).
        this.this$0.showingTrackInfo = true;
        Radio158722.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
