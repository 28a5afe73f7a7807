/*
 * When track tags arrive for an AudioItem, fills Radio158715's track fields from the item and the
 * tags, then swaps dialog 3 for dialog 2 to show them.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158715$16
implements TrackTagsListener {
    final Radio158715 outer;
    final AudioItem val$item;

    Radio158715$16(Radio158715 radio, AudioItem item) {
        this.outer = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackTags tags) {
        this.outer.removeDialog(3);
        Radio158715.access$5200(this.outer);
        this.outer.trackTitle = this.val$item.title;
        // A null tags object blanks artist, album and year, so no values are kept from an earlier
        // track.
        if (tags != null) {
            this.outer.trackArtist = tags.artist;
            this.outer.trackAlbum = tags.album;
            this.outer.trackYear = tags.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // trackShoutcast is always cleared on this path.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.val$item.description;
        // All track fields hold this item's values before showingTrackInfo is set and dialog 2
        // opens.
        Radio158715.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio158715.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
