/*
 * Forwards each lookup result, together with its audio item, to
 * Radio158712.handleTrackLookupResult. A message is kept in the activity's trackInfoMessage only
 * for codes -3 and -1.
 */
package com.fenvetor.radioadultcontemporary;

final class Radio158712TrackLookupListener
    implements TrackLookup.ResultListener
{

    @Override
    public final void onMessage(String message, int code)
    {
        if(code == -3 || code == -1)
            activity.trackInfoMessage = message;
    }

    @Override
    public final void onResult(TrackLookupResult result)
    {
        Radio158712.handleTrackLookupResult(activity, item, result);
    }

    Radio158712TrackLookupListener(Radio158712 radio158712, AudioItem audioitem)
    {
        activity = radio158712;
        item = audioitem;
    }

    final Radio158712 activity;
    final AudioItem item;
}
