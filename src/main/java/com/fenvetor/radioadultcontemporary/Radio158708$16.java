/*
 * Callback that removes dialog 3, fills the Radio158708 info fields from the captured item and the
 * received track info, then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158708$16 implements TrackInfoCallback {
    final Radio158708 this$0;
    final AudioItem val$item;

    Radio158708$16(Radio158708 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio158708.access$5200(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre set to empty
        // strings; title and description come from the item either way.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Radio158708.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio158708.access$5400(this$0);
        this$0.showDialog(2);
    }
}
