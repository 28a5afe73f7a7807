/*
 * Sets the owner's track-info fields from the current item alone and then shows the track-info
 * dialog, as the track-info callback does, but without any lookup result.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158718FallbackTrackInfo implements Runnable {

    private final Radio158718 owner;

    private final AudioItem currentItem;

    Radio158718FallbackTrackInfo(final Radio158718 owner, final AudioItem currentItem) {
        this.owner = owner;
        this.currentItem = currentItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.lockOrientation();
        // Only the title and description come from the item; artist, album, year and shoutcast
        // text are reset to empty strings, so values from an earlier track are not shown.
        owner.trackInfoTitle = currentItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = currentItem.description;
        owner.updateNotification();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
