/*
 * Fills the owner's track-info fields when a TrackInfo lookup for one AudioItem completes. It
 * removes dialog 3 and stops progress, sets the title and description from the item and the
 * artist, album and year from the result, then restarts progress and shows dialog 2.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158706TrackInfoCallback implements TrackInfoCallback
{
        final Radio158706 owner;
        final AudioItem item;

        Radio158706TrackInfoCallback(Radio158706 owner_, AudioItem item_)
        {
            owner =  owner_;
            item = item_;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            owner.removeDialog(3);
            owner.stopProgress();
            owner.trackInfoTitle = item.title;
            // A null result leaves artist, album and year as empty strings, so the dialog shows
            // only the title and the description.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showIcon();
            owner.showingTrackInfo = true;
            owner.startProgress();
            owner.showDialog(2);
        }
}
