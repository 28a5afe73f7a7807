/*
 * Switches the owner to its track-info dialog for one AudioItem using only the item's title and
 * description: it removes dialog 3, restarts progress, clears artist, album, year and shoutcast,
 * then shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158706ShowInfoRunnable implements Runnable
{
    final Radio158706 owner;
    final AudioItem item;

    Radio158706ShowInfoRunnable(Radio158706 owner_, AudioItem item_)
    {
        owner = owner_;
        item = item_;
    }
        
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopProgress();
        owner.startProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showIcon();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
