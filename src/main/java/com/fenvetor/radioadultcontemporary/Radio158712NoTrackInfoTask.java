/*
 * Runnable that closes dialog 3, clears the activity's pending track-info request and shows dialog
 * 2 with only the audio item's name and description, and with artist, title, album and comment set
 * to empty strings.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158712NoTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio158712.clearTrackInfoRequest(activity);
        Radio158712.prepareTrackInfoDialog(activity);
        activity.trackItemName = item.name;
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackItemDescription = item.description;
        Radio158712.updateTrackInfo(activity);
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Radio158712NoTrackInfoTask(Radio158712 radio158712, AudioItem audioitem)
    {
        activity = radio158712;
        item = audioitem;
    }

    final Radio158712 activity;
	final AudioItem item;
}
