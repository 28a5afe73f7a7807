/*
 * Receives the TrackInfo for one audio item, copies it into the activity's track fields, refreshes
 * the track info and then shows dialog 2 after closing dialog 3.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158712TrackInfoCallback
    implements TrackInfoCallback
{

    Radio158712TrackInfoCallback(Radio158712 radio158712, AudioItem audioitem)
    {
        activity = radio158712;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio158712.clearTrackInfoRequest(activity);
        activity.trackItemName = item.name;
        // A null result blanks artist, title and album. This way the values from an earlier item
        // are not kept.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackTitle = trackinfo.title;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.trackItemDescription = item.description;
        Radio158712.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        // The dialog is prepared after updateTrackInfo and trackInfoReady, so it sees the new
        // values.
        Radio158712.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Radio158712 activity;
	final AudioItem item;
}
