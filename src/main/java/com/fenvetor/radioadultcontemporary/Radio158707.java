/*
 * Plays a radio playlist through a bound AudioService and shows it as a list with play, pause and
 * stop controls. The activity never plays audio itself: it sends action intents to the service and
 * redraws from the local broadcasts the service sends back. The playlist comes from resource
 * arrays, or from Radio158707_PlaylistManager, which loads, expands and saves it as JSON and
 * reports back by broadcast. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the playlist, the service and the list are kept in step
 * only between those two calls. Long-pressing a row opens a context menu for sharing, track info,
 * cache actions and setting system sounds; the last goes through write-settings and storage
 * permission steps first.
 */
package com.fenvetor.radioadultcontemporary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the buttons' click listener and as both adapter callbacks, which is why updateAdapter
 * passes this activity three times when it builds the PlaylistAdapter.
 */
public class Radio158707 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no station is chosen yet; onCreate replaces it with StationNames.getDefaultId, and
     * the id is only read to name the station in share text when no track text can be built.
     */
    int stationId = -1;

    /**
     * A row tap moves the playlist to that row and starts it through playTrack; a negative index
     * returns before anything changes.
     */
    @Override
    public final void onItemClick (int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the action in its group id and the row's track index in its item id,
     * and onContextItemSelected decodes both; an index the playlist rejects returns before a
     * header or any entry is added.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // Without an item the header is the generic menu title and the track-info entry (group 6)
        // is left out.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        // Notification
        if (notificationAllowed) {
            // Group ids 1, 2 and 3 equal REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and
            // REQUEST_ALARM_SOUND, because the group id is later reused as the permission request
            // code.
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        // Alarm
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareAllowed) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Yields "radio_event": the fixed name is lower-cased and "_event" is appended.
     */
    private static String buildEventName () {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio158707_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    /**
     * The play, pause and stop buttons send their actions to the service, prev and next either go
     * to the service or move the local cursor, and the two indicators cycle shuffle and repeat
     * modes.
     */
    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }


        int id = view.getId();

        if (id == R.id.play) {
            // Before the service connects, audioService is null and play does nothing.
            if (audioService != null) {
                // Start playing now
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                // The action string comes from the service itself and the class is named
                // explicitly, so startService reaches the bound AudioService instance's own class.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist; otherwise the playlist's current
                // index, which prev and next may have moved while nothing was playing.
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop playing completely
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is not on this playlist, prev moves only the activity's cursor, so
            // the next play press starts from the chosen row.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();


                    // Rebinding every row lets the list show the moved current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    // MANUAL is passed as the advance reason, unlike an advance at the end of a
                    // track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle treats any mode other than SEQUENTIAL as on, so one press from SHUFFLE or
            // a null mode turns it to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press always gives
            // ONE_TRACK.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Each press moves one step round OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
            // each step shows its own toast through setRepeatMode.
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    return;
                }

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    return;
                }
            }

            return;
        }
    }

    /**
     * The item id is the track index and the group id selects the action; a case that breaks out
     * still reaches the final return true, so only the default case and an item id of -1 reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int id = menuItem.getGroupId();

        switch (id) {
            // Ringtone, notification or alarm sound
            case 1:
            case 2:
            case 3: {
                // A sound type whose flag is off is consumed with no action, even if such an entry
                // arrives.
                if (((id == 1) && !ringtoneAllowed) || ((id == 2) && !notificationAllowed) || ((id == 3) && !alarmAllowed)) {
                    break;
                }


                // Setting a system sound needs write-settings access first; without it the user is
                // sent to the settings screen and onActivityResult resumes the request with the
                // saved id and index.
                if (canWriteSettings()) {
                    setSoundWithPermission(id, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(id, trackIndex);
                }

                break;
            }

            // Play
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Only downloadable items that are not live streams qualify; other rows fall
                    // through to break and return true with nothing done.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in their extras are treated as the same,
                        // so a fresh request code from NotificationIds.next keeps this one from
                        // reusing an earlier one's extras.
                        int requestCode = NotificationIds.next();
                        Playlist sourcePlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

                        if (sourcePlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylist.id);
                        }

                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio158707_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        // A second PendingIntent starts the playlist manager's load of
                        // playlistFilename and travels inside the play intent.
                        Intent pmIntent = Radio158707_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, NotificationIds.next(), pmIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent whose extras carry the uri, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }

                break;
            }

            // Enqueue
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Cache (Download)
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.downloadIfAbsent(audioItem.uri);
                        return true;
                    }
                }

                break;
            }

            // Uncache (Delete)
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Play
            case 14: {
                playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause
            case 15: {
                playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Toggle pause
            case 16: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }

                break;
            }

            // Stop
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }

                break;
            }

            // Restart
            case 18: {
                boolean playlistChanged = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }

                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        playlistChanged = true;
                    }

                    // Either way the list is redrawn so rows show the reset progress.
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            // Show track info (metadata)
            case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
            }


            // Share builds the text with buildNowPlayingText and falls back to "listening to" plus
            // the station name when that is empty.
            case 4: {
                if (!shareAllowed) {
                    break;
                }

                // Share the track with the system share mechanism.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // The intent stays null when there is no playlist or item, and the toast shown
                // then is the only result.
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }




    /**
     * Checks in order that external storage is mounted, the playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones, that the device has telephony; each
     * failure shows its own toast and stops.
     */
    private void startSetSound (int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }


            // SetRingtoneService receives the item, the playlist's folder and the RingtoneManager
            // type; it reports back through the RINGTONE_SET and ERROR broadcasts that
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName (int soundType) {
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(stringId);
    }

    /**
     * Sets the playlist's current index first, then reads the item from the adapter; recyclerView
     * must be set by onCreate because it is cast without a check, and a null item returns before
     * the service is touched.
     */
    private void playTrack (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is turned off before the play intent, as the pause, stop and restart menu
            // actions also do.
            audioService.setAutoStart(false);

            // Start playing now
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi set the now-playing title again, since it
            // writes the title only while titleView is null.
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind it and
            // onServiceConnected redraws later; when bound, the redraw happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony, and a null TelephonyManager counts as having
     * it.
     */
    private boolean hasTelephony () {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /** Shows the progress UI for a refresh. */
    private void showRefreshSpinner () {
        // When the menu is not built yet, showProgress records the request and onCreateOptionsMenu
        // shows the spinner once refreshMenuItem exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        }
        else {
            showProgress = true;
        }
    }

    /** Hides the progress UI for a refresh. */
    private void hideRefreshSpinner () {
        if (refreshMenuItem != null) {
            // Passing a null view puts the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        showProgress = false;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds "title (album, artist, shoutcast)", with empty parts left out and the uri appended
     * after a space when it is remote. For example, title "T", album "Al" and artist "Ar" give "T
     * (Al, Ar)". With no title, the uri alone is used. The result is wrapped in the
     * listening_to string unless it is empty, in which case an empty string is returned.
     */
    private String buildNowPlayingText (AudioItem audioItem) {
        String text = "";

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            text = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            // The third bracketed part is taken from the item's year field.
            String shoutcast = audioItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

            if (hasAlbum || hasArtist || hasShoutcast) {
                text += " (";

                if (hasAlbum) {
                    text += album;

                    if (hasArtist) {
                        text += ", " + artist;
                    }

                    if (hasShoutcast) {
                        text += ", " + shoutcast;
                    }
                }
                else {
                    if (hasArtist) {
                        text += artist;

                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        text += shoutcast;
                    }
                }

                text += ")";
            }

            // A remote item's uri follows the text after one space, so title "T" with no other
            // fields gives "T" plus a space and the uri before wrapping.
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += audioItem.uri;
            }
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            text = audioItem.uri;
        }

        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    // Pending permission request
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;




    /**
     * Applies the mode to the service, to this playlist and to stored preferences under
     * REPEAT_MODE; commit writes at once, and a null or empty message, as the menu passes, shows
     * no toast.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same listener gets both the OK and Cancel clicks and tells them apart by the button id;
     * the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated presses update the shown toast
     * instead of stacking new ones.
     */
    private void showToast (String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows play or pause, never both; the playing flag is forced false when the service is on
     * another playlist, so this screen then offers play.
     */
    private void updatePlayButtons (boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    /**
     * One JSON file name shared by the load, save and expand requests and by the load
     * PendingIntent made for group 11.
     */
    private static final String playlistFilename = "Radio158707_playlist.json";
    private static boolean enabledByDefault = true;
    /**
     * Returns the class names in the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * One helper is shared by every instance since it is static; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }





    private static final String EXTRA_PLAYER_TYPE = "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE";
    private static final String AUDIO_ACTION_PLAY = "com.fenvetor.radioadultcontemporary.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fenvetor.radioadultcontemporary.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID";
    /**
     * The three sound codes match the context menu group ids, and 50 lies outside that range so
     * onActivityResult can tell the settings return apart.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Replaced when a load or expand broadcast arrives, and in onServiceConnected by the service's
     * own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB values with alpha 0xdf; applyToolbarTheme overwrites both.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private View infoView;
    private String statusText;
    private boolean autoPlayFirst;
    /**
     * Nothing in this class changes these flags, so the context menu and onContextItemSelected
     * follow these values.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Views looked up lazily on first use; onStop clears titleView and seekBar so they are looked
     * up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Builds the controls, restores saved state, decides whether to autoplay, then gets the
     * playlist: loaded through the manager when expandable, built at once from resource arrays
     * when not, or left to a load or expand the manager is already running.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158707_activity_title);

        ViewStub v = (ViewStub)findViewById(R.id.music_controls);

        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in its layout instead of taking the
            // stub's.
            v.setInflatedId(View.NO_ID);

            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in playTrack and the broadcast
        // handlers, so the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean savedShowTrackInfo = false;

        // Keys mirror onSaveInstanceState; a saved trackInfoItem means a fetch was running, so it
        // counts as showing track info even if the dialog was not yet open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                savedShowTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay index is read only on a fresh start, so a rotation does not start the
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is allowed only on a fresh start that did not come from the
        // notification; onServiceConnected or updateAdapter consume it.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        if (!Radio158707_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager: needRefresh keeps the refresh menu item,
            // and the load allows a saved file up to one day old (86,400,000 ms is 24 × 60 × 60 ×
            // 1000), or 0 ms when the track info dialog was up.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158707_track_types, R.array.Radio158707_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = (showingTrackInfo || savedShowTrackInfo
                        ? 0L
                        : 86400000L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built here from the resource arrays, with repeat OFF, the
                // current shuffle mode and the class name as id, as expandPlaylist uses too.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158707/radio_playlist_557379_504518_158707";

                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Radio158707_track_files, R.array.Radio158707_track_titles,
                                R.array.Radio158707_track_descriptions, R.array.Radio158707_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                this.playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is busy no new request is sent; expandability is recomputed only
            // on a fresh start, since the saved value is already restored otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158707_track_types, R.array.Radio158707_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio158707_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the marker applyToolbarTheme reads as "take the text color from the
        // toolbar theme".
        applyToolbarTheme(0xffffffff);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks a configuration change; onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For textColor 0xffffffff the text color comes from the theme's toolbar style when the
     * attribute resolves, otherwise the given color is used; it tints the play, pause and stop
     * icons and the title and time text, while the accent color is only stored.
     */
    private void applyToolbarTheme (int textColor) {
        int theme;

        if (textColor == 0xffffffff) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
            }
        }
        else {
            toolbarTextColor = textColor;
        }

        toolbarAccentColor = toolbarTextColor;

        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), toolbarTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }



    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    /**
     * Each step is guarded, by the binding flags or a null receiver field, so a second onStart
     * does not bind or register twice; onStop undoes each step.
     */
    @Override
    protected void onStart () {
        super.onStart();

        // Get player type preference after returning from configuration screen.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action; the bind alone does not send a play
            // request.
            Intent playIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are local broadcasts, so only senders in this app using
        // LocalBroadcastManager reach them.
        if (audioServiceReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }



        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service is on this playlist; a position of -1 shows "0:00", and the
     * one-second progress updates start only while the service is actually playing.
     */
    private void refreshPlaybackUi () {
        boolean isPlaying = false;

        if (audioService != null) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (isPlaying) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when titleView is null, that is, after playTrack or
                // onStop cleared it.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String text = (seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                setCurrentTimeText(text);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick shows or hides the time text and flips titleBlinkOn, so the time flashes while
     * paused; stopBlinking makes it visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private final Handler handler = new Handler();


    /**
     * Posts itself again after 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop; it posts on the seek bar when there is one, otherwise on the time
     * text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                // -1 means the service has no position, and the time then reads "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
                else {
                    seekBar.setProgress(seekPosition);

                    String text = "0:00";
                    setCurrentTimeText(text);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                hasTimeDisplay();

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
                else {
                    String text = "0:00";
                    setCurrentTimeText(text);
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fixed feature switches for this screen; every call site treats them as constants.
     */
    private static boolean isShowingCacheState () {
        return false;
    }

    private static boolean hasTimeDisplay () {
        return true;
    }

    private static boolean hasNowPlayingText () {
        return true;
    }

    private static boolean isCacheEnabled () {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode () {
        return Playlist.RepeatMode.OFF;
    }

    private void startBlinking () {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The time text is made visible after stopping, since a blink may have left it hidden.
     */
    private void stopBlinking () {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the three receivers and clears cached views.
     */
    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable && !Radio158707_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        // A bind still in progress is undone too, so a later connection does not arrive after
        // onStop.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        stopBlinking();

        hideRefreshSpinner();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Stores the list scroll position and the playlist's state and current index every time
        // the screen leaves the front.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy () {
        // The fetch is cancelled before super.onDestroy so its callback does not open dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when disabled; the
     * refresh item stays only while needRefresh, and a spinner requested earlier is shown now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuId = R.menu.radio_list_options_menu;
        inflater.inflate(menuId, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAsAction);

                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled to false also go to the superclass; the method returns false only
     * when neither this switch nor the superclass handles the item.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // Share text comes from the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote current item; without a current track the
                // playlist's current item is used, and last the station name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // Share the track with the system share mechanism.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop playing completely
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            // Always shows the no-current-track toast; nothing scrolls.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }


            // Shuffle items set handled to false, so the superclass also gets the item after the
            // mode is set without a toast.
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null) ;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null) ;
                handled = false;
                break;
            }
            // Repeat items need a playlist; without one the item goes on to the superclass
            // unchanged.
            case R.id.repeat_mode_off    : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_all    : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }

                break;
            }

            // Saves the scroll position first, then asks the manager to rebuild the playlist,
            // which also shows the spinner.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }



    /**
     * statusText keeps the last title for onSaveInstanceState and for the stopped-state checks in
     * AudioServiceReceiver.
     */
    private void setTitleText (String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror the reads in onCreate; the dialog's scroll position is read only while track
     * info is showing and infoView exists.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);


        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (infoView != null)) {
            View view = infoView.findViewById(R.id.scrollview);

            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }










    /** For onSaveInstanceState */
    boolean showingTrackInfo;

    /** For onSaveInstanceState */
    int infoScrollY;

    /** For onSaveInstanceState */
    String infoTitle;

    /** For onSaveInstanceState */
    String infoAlbum;

    /** For onSaveInstanceState */
    String infoArtist;

    /** For onSaveInstanceState */
    String infoYear;

    /** For onSaveInstanceState */
    String infoShoutcast;

    /** For onSaveInstanceState */
    String infoDescription;

    /**
     * Non-null while a track-info fetch is pending; it goes into the saved state as a parcelable
     * so the fetch can be picked up after a restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live uri whose status page gave a bad result; volatile so a write on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * For DIALOG_TRACK_INFO it fills the rows from the info fields; for DIALOG_GETTING_TRACK_INFO
     * it starts the fetch that later replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (infoView != null)) {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown together only when its
                    // value is non-empty; artist "" hides all three, artist "X" shows them with
                    // "X".
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);

                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);

                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);

                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);

                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old height.
                            ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                final ScrollView stableView = scrollView;

                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        stableView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // A final local copy lets the callbacks use the item after trackInfoItem is
                // cleared.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live uri equal to lastBadHtml is not fetched again, because its
                        // status page last came back bad. The dialog goes straight to the
                        // title-only info instead.
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult (TrackInfo2 info) {
                                    // A null result and the empty result both show title-only
                                    // info. The empty result also records the uri as lastBadHtml,
                                    // which suppresses the next fetch for that stream. The check
                                    // against TrackInfo2.empty() is a reference comparison.
                                    if (info == null) {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                    else if (info != TrackInfo2.empty()) {
                                        showTrackInfo(audioItem, info);
                                    }
                                    else {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                        lastBadHtml = audioItem.uri;
                                    }
                                }

                                @Override
                                public void onError (String url, int code) {
                                    // Only codes -3 and -1 record the uri as lastBadHtml, which
                                    // suppresses the next fetch for that stream; a network
                                    // failure (-2) is worth another try.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can stop it.
                            MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        // Clears the pending task and item, closes the progress dialog and fills
                        // the fields from the tags, using empty strings when the tags are null,
                        // before opening the info dialog.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo (TrackInfo tags) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                infoTitle = audioItem.title;
                                infoArtist = (tags != null) ? tags.artist : "";
                                infoAlbum = (tags != null) ? tags.album : "";
                                infoYear = (tags != null) ? tags.year : "";
                                infoShoutcast = "";
                                infoDescription = audioItem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset items are read from a file descriptor of the packaged asset; other
                        // items go to UrlMetadataTask with their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                final String uri = audioItem.uri;
                                String filePath = uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;

                                // A non-empty playlist folder is put in front of the uri, so
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, and the catch below then shows title-only info.
                                assetTask.execute(getAssets().openFd(filePath));
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;

                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run () {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlMetadataTask htmlTask = new UrlMetadataTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no item the progress dialog is removed and an error toast shown, posted
                    // so it runs after the current dialog step returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run () {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio158707.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last bad one.
     */
    private boolean isNewHtml (String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The info layout is inflated once per dialog creation and kept in infoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll from.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                int viewResId = R.layout.audio_track_info;

                infoView = factory.inflate(viewResId, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dlg, int button) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not reopened from the saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dlg) {
                        // Cancelling stops the fetch and clears its state; the dialog is removed,
                        // not only dismissed, so the next showDialog builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Clears the pending fetch at once, then does the dialog work in a posted runnable on the
     * handler made with the activity.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String livePart = "";

                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the info title is the track title, two line
                        // separators, then the song title; without one it is just the track title.
                        infoTitle = (info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title);

                        // The live part lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, and is shown in the live-status
                        // section of the dialog.
                        livePart = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // A null or empty result shows the track title with the live, artist,
                        // album and year sections empty.
                        infoTitle = item.title;
                    }

                    infoShoutcast = livePart;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }


    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean retainingConfig;

    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean showProgress;
    private boolean needRefresh;
    private boolean playlistExpandable;



    @Override
    protected void onResume () {
        super.onResume();
    }

    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * A track index from the launching intent to play once the service is ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;



    private static final String AUDIO_ACTION_START = "com.fenvetor.radioadultcontemporary.audio.action.START";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT";

    /**
     * On connect it takes the service from the binder, redraws the controls, starts blinking if
     * this playlist is paused, brings the activity and service playlists together and runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }



            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this one, with autostart set
                // from isCacheEnabled.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist  = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                isCacheEnabled();

                // Autoplay runs at most once per launch: a track index from the intent wins over
                // playing the first track, and both flags are cleared once either has been handled.
                // As in updateAdapter, it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (canPlay) {
                        playTrack(0);
                    }

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist () {
        if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            return playlist.isSamePlaylist(audioPlaylist);
        }

        return false;
    }



    /**
     * Keeps the request in the pending fields, then asks for confirmation; OK opens this package's
     * write-settings screen with REQUEST_WRITE_SETTINGS, and any other answer or a cancel clears
     * the pending request.
     */
    private void requestWriteSettingsPermission (int id, int trackIndex) {
        this.permissionRequestCode = id;
        this.pendingItemIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio158707.this.permissionRequestCode = -1;
                        Radio158707.this.pendingItemIndex = -1;
                        break;
                    }

                    default:
                        Radio158707.this.permissionRequestCode = -1;
                        Radio158707.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel (DialogInterface dialogInterface) {
                Radio158707.this.permissionRequestCode = -1;
                Radio158707.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Brings the cache records in line with the files on disk and with playback state, off the
     * main thread, and reports through its Boolean result whether the list needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio158707 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheOnWifi = CacheSettings.isCacheEnabled();
                boolean cacheOnData = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isThisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem trackItem = (isThisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isTrack = item.isSameAs(trackItem);

                        if (activity.audioCacheService.isItemStored(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            CacheItem.CacheState currentState;

                            // A cached flag is kept only while caching is enabled and the named
                            // file exists; otherwise the flag is cleared and the list marked
                            // changed.
                            if (cacheItem.cached) {
                                boolean ok = false;

                                if (cacheOnWifi) {
                                    if (activity.audioCacheService != null) {
                                        ok = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                }

                                if (!ok) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = false;

                                if (cacheOnWifi) {
                                    if (activity.audioCacheService != null) {
                                        ok = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                }

                                if (ok) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            currentState = cacheItem.state;

                            // Queued items are downloaded here only when auto-download is enabled
                            // and the item is downloadable and not live.
                            if (cacheOnData && (currentState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                if (!isThisPlaylistPlaying || !isTrack) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is otherwise.
                        if (isThisPlaylistPlaying && isTrack) {
                            CacheItem.CacheState newState;
                            AudioCacheService ss = activity.audioCacheService;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            ss.setItemState(uri, newState);
                            dataChanged = true;
                        }
                    }
                }
                else {
                    // With no service only the files are checked; the continue statements skip
                    // rows that need no change, so dataChanged stays false for them.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemStored(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            CacheItem.CacheState currentState = cacheItem.state;

                            if (cacheItem.cached) {
                                boolean ok = false;

                                if (cacheOnWifi) {
                                    if (activity.audioCacheService != null) {
                                        ok = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                }

                                if (!ok) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = false;

                                if (cacheOnWifi) {
                                    if (activity.audioCacheService != null) {
                                        ok = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    }
                                }

                                if (ok) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }

                            dataChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService ss = activity.audioCacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean b = (Boolean)result;

            // The list is redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled () {
        }
    }

    private PlaylistCacheTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the service's broadcasts, but only while the service is on this playlist, so another
     * playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while a different playlist is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();

                String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows the no_track string; while stopped, any other text
                // is blanked when the title already shows something other than no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows pause, stops blinking and resets the position to 0 before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String text = "0:00";
                        setCurrentTimeText(text);

                        break;
                    }

                    // Paused shows play and flashes the time text.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String text = "0:00";
                        setCurrentTimeText(text);
                        updatePlayButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    }

                    // Playing redraws through refreshPlaybackUi, which also restarts the
                    // one-second progress updates.
                    case Playing: {
                        isShowingCacheState();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();

                        break;
                    }

                    default: {
                        break;
                    }
                }


                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
                else {
                    hasTimeDisplay();

                    int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text when it carries a message.
                String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Current phase of the blink; flipped by each tick of blinkController.
     */
    private boolean titleBlinkOn = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            isCacheEnabled();
        }
    }


    private AudioCacheService audioCacheService;
    private boolean cacheBound;


    /**
     * On connect the cache service is set to the shared "audio_cache.dat" file and asked to load
     * this screen's cache file when it is not already loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158707_cache.dat");

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            cacheBound = false;
            pendingCallback = null;
            isCacheEnabled();
        }
    };

    private CacheLoader pendingCallback;


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Gives a freshly loaded playlist to the service while keeping its place: when the service
         * holds a playlist that is not equal to this one and is not the same as the loaded one,
         * the service is left alone.
         */
        private void setPlaylistFromLoad (Playlist loaded) {
            if ((audioService != null) && (loaded != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null) {
                    Playlist.prepare();

                    if (!audioPlaylist.isEqualTo(playlist)) {
                        if (!audioPlaylist.isSamePlaylist(loaded)) {
                            return;
                        }

                        // The service's index is kept when it still points at the service's
                        // current item; otherwise the loaded playlist is searched for that item,
                        // then for its uri, and an index the loaded playlist rejects is not set.
                        int itemIndex = audioPlaylist.getCurrentIndex();

                        if ((itemIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                            AudioItem target = audioService.getCurrentItem();

                            if (target != null) {
                                itemIndex = loaded.indexOf(target);

                                if (itemIndex == -1) {
                                    itemIndex = loaded.indexOfUri(target.uri);
                                }
                            }
                            else {
                                itemIndex = -1;
                            }
                        }

                        if (loaded.isValidIndex(itemIndex)) {
                            loaded.setCurrentIndex(itemIndex);
                        }
                    }

                    // The loaded copy takes the service's playback state before it replaces the
                    // service's playlist.
                    loaded.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(loaded);
                audioService.playerType = 3;
            }
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is worked out before the playlist is replaced, so it tells whether
                // the service held nothing or the old playlist.
                boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded playlists get repeat mode OFF and the current shuffle mode; a repeat mode
                // set earlier is not reapplied.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio158707_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromLoad(playlist);
                    updateAdapter();
                    // The loaded playlist is saved straight back to playlistFilename.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isShowingCacheState();
                    hasTimeDisplay();
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the manager is asked to expand a new
                // one.
                expandPlaylist();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio158707_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as a load but without saving, since expandPlaylist asks the
                    // manager to save after expanding; the spinner is hidden even when no playlist
                    // came back.
                    setPlaylistFromLoad(playlist);
                    updateAdapter();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                hideRefreshSpinner();
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");

                if (name != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expanding
                    // error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    protected static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";




    /**
     * Puts an empty playlist with this screen's path and id into the manager, then asks it to
     * expand it from the four resource arrays and save the result to playlistFilename.
     */
    private void expandPlaylist () {
        Intent expanderIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158707_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158707/radio_playlist_557379_504518_158707";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio158707_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158707_track_files);
        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158707_track_titles);
        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158707_track_descriptions);
        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158707_track_types);

        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", playlistFilename);
        expanderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        showRefreshSpinner();
    }

    /**
     * Sets the mode on this playlist and on the service's, which may be the same object, and
     * stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode (Playlist.ShuffleMode m, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = m;
        }

        AudioService ss = audioService;
        Playlist p = null;

        if (ss != null) {
            p = ss.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = m;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, m.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;


    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file holds the shuffle and repeat modes, while
     * getPreferences(MODE_PRIVATE) holds the scroll position and playback state; the two are
     * separate stores.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode () {
        Playlist.ShuffleMode playerMode = null;

        if (playerMode == null) {
            if (playlist != null) {
                // A playlist's mode is returned as it is, even when null.
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                playerMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playerMode;
    }

    /**
     * Builds the adapter on first use and only swaps its playlist afterwards, restores the saved
     * scroll position, then runs pending autoplay once the service is bound.
     */
    private void updateAdapter () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int itemLayoutId = R.layout.audio_list_row_radio158707;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, itemLayoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int lastListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A pending track index wins over first-track autoplay; either plays only when the
            // service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves autoPlayFirst false, so nothing is started.
                if (!autoPlayFirst) {
                    return;
                }

                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
     * before the SAVE intent is sent.
     */
    private void savePlaylist () {
        // Save the playlist.
        Intent saveIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.action.SAVE", null, this, Radio158707_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio158707_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePreferences () {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent loaderIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager.action.LOAD", null, this, Radio158707_PlaylistManager.class);
        loaderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", playlistFilename);
        loaderIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    /**
     * For expandable playlists it refreshes the ad, then either expands again when the manager's
     * status is EXPANDED or reloads with the one-day age limit when it is SAVED.
     */
    @Override
    protected void onRestart () {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158707_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint () {
    }



    /**
     * Below API 23 (M) no runtime check exists and writing is allowed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings () {
        return (((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this)));
    }

    /**
     * After the settings screen, a granted permission resumes the pending sound request and a
     * refused one clears it.
     */
    @Override
    protected void onActivityResult (int id, int result, Intent data) {
        if (id == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(id, result, data);
    }

    /**
     * The second gate is the storage permission: the group id is used as the request code so
     * onRequestPermissionsResult can map the answer back to a sound type; with the permission
     * granted the sound is set at once.
     */
    private void setSoundWithPermission (int id, int trackIndex) {
        permissionRequestCode = id;
        pendingItemIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio158707.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio158707.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested again after confirmation.
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // permissionRequestCode still holds the group id stored above, so
                                // the request code matches the sound type.
                                ActivityCompat.requestPermissions(Radio158707.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio158707.this.permissionRequestCode = -1;
                                Radio158707.this.pendingItemIndex = -1;
                                break;
                            }

                            default:
                                Radio158707.this.permissionRequestCode = -1;
                                Radio158707.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface) {
                        Radio158707.this.permissionRequestCode = -1;
                        Radio158707.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        }
        else {
            // The permission has already been granted.
            switch (id) {
                case REQUEST_RINGTONE: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_SOUND: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_SOUND: {
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // A request started directly is done, so the pending fields are cleared.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Only the three sound codes are handled here; each uses pendingItemIndex for the track, and a
     * denial just does nothing.
     */
    @Override
    public void onRequestPermissionsResult (int id, String permissions[], int[] grantResults) {
        switch (id) {
            case REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, handled or not.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady (int primaryColor, int textColor) {
        // A white primary color leaves the controls' background as it is; the text color is always
        // passed on, where white means the theme's color.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }


}
