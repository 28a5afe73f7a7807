/*
 * Lists the tracks of one radio playlist in a RecyclerView and drives playback by sending intents
 * to AudioService, which it binds in onStart and unbinds in onStop, while three local broadcast
 * receivers are registered over the same span. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so for those arrays, loaded or expanded by
 * Radio158713_PlaylistManager and delivered through PLAYLIST_* broadcasts. After such a broadcast,
 * syncServicePlaylist hands the playlist to the service and refreshAdapter shows it. Playback
 * broadcasts update the title, buttons, seek bar and elapsed time, but only while the service
 * holds this activity's playlist. Per-track context menu actions cover sharing, cache downloads,
 * setting a track as a system sound after the settings and storage permissions, and a track-info
 * dialog filled by background metadata tasks; their pending state lives in fields and in the saved
 * instance bundle.
 */
package com.fenvetor.radioadultcontemporary;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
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
 * Activity that lists the tracks of the radio playlist and controls their playback through the AudioService.
 */
public class Radio158713 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the playlist through a PlaylistAdapter that refreshAdapter creates on first use. Other
     * methods cast the adapter back to PlaylistAdapter, or call notifyDataSetChanged to redraw
     * rows after a state change.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row, and by refreshAdapter to
     * scroll back to that row, stored as listIndex.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu. It is set only when needsRefresh is true and is null
     * otherwise, so showRefreshProgress and hideRefreshProgress check it before swapping its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown while the menu did not exist yet.
     * onCreateOptionsMenu replays the request, and the flag is saved under
     * StartProgressWhenActionReady so it survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable,
     * since expandPlaylist is what the refresh item triggers.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, onRestart
     * reloads or re-expands the playlist and onStop saves it through the playlist manager.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Rotation of the default display, read once in onCreate; it keeps -1 when getDefaultDisplay
     * returns null.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * from onStart to onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches for the per-track context menu. Each one decides whether
     * onCreateItemContextMenu adds the matching entry and whether onContextItemSelected acts on
     * it; shareMenuEnabled governs the share item of the options menu instead.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. The Stopped
     * handling and the now-playing handling compare it with the no_track string, and it is saved
     * under StatusText.
     */
    private String statusText;
    /**
     * Current playlist of this activity. It is replaced by each PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast, and swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist, so that index and state are shared.
     */
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, read only on a fresh
     * creation; -1 means no request. onServiceConnected or refreshAdapter consumes it, whichever
     * first finds both a playlist and a service reference.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start
     * once, unless autoPlayTrack names a track first.
     */
    private boolean autoPlayOnStart;

    // Toast object for showing toast messages.
    private Toast toast = null;

    // The broadcast manager.
    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheStateHelper;

    /**
     * Starts at -1; onCreate fills it from StationNames.getDefaultId. Both share actions pass it
     * to StationNames.getName to build the fallback listening_to text when a track gives no
     * description.
     */
    int accentColor = -1;
    /**
     * Sound type of a pending "set as" request (1 ringtone, 2 notification, 3 alarm), with
     * pendingTrack holding the track index. Both stay set across the settings screen and the
     * permission dialogs, and return to -1 on cancel, on denial or once the request completes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * A row tap starts the track at once. A negative index, such as -1, is ignored, so no playlist
     * position changes.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // Without a service reference, playTrack only moves the local playlist index, so a tap
        // before the first bind starts nothing.
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu only when a playlist exists and the index is valid. When the item
     * can be fetched, its title becomes the header and the info entry is added; otherwise a
     * generic title is used. Group ids 1 to 4 and 6 used here are the cases that
     * onContextItemSelected switches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int listItemResourceId) {
        // groupId selects the action, itemId holds the track index
        if (playlist != null && playlist.isValidIndex(listItemResourceId)) {
            AudioItem item = playlist.getItem(listItemResourceId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, listItemResourceId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony also reports true when no TelephonyManager is available, so the
            // ringtone entry is hidden only on devices that report PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, listItemResourceId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, listItemResourceId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, listItemResourceId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, listItemResourceId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the track index. An item id of -1, or
     * an unknown group, goes to the superclass. A handled case returns true at once; a case that
     * breaks out, such as a disabled feature or a missing item, still reaches the final return
     * true, so the event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listItemResourceId = item.getItemId();
        if (listItemResourceId != -1) {
            // groupId contains the group of item
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Setting a system sound needs the write-settings grant first. With the
                        // grant, the flow goes straight to the storage permission. Without it, a
                        // dialog leads to the system settings screen, and onActivityResult with
                        // request code 50 resumes with the stored pending values.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, listItemResourceId);
                        } else {
                            requestWriteSettingsThenSet(1, listItemResourceId);
                        }
                        return true;
                    }
                    break;

                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, listItemResourceId);
                        } else {
                            requestWriteSettingsThenSet(2, listItemResourceId);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, listItemResourceId);
                        } else {
                            requestWriteSettingsThenSet(3, listItemResourceId);
                        }
                        return true;
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        String msg;
                        Intent shareIntent = null;

                        // The share text comes from getTrackDescription. A missing playlist or
                        // item shows an error toast instead, and no share activity is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItemResourceId);
                            if (audioItem != null) {
                                // getTrackDescription returns an empty string for an item with
                                // neither title nor uri; that empty result is replaced by
                                // listening_to built from the station name.
                                msg = getTrackDescription(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Downloads a downloadable, non-live track and has it played once the download
                // finishes. The PLAY intent for AudioService is wrapped in a PendingIntent and
                // handed to the cache service, which fires it later.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemResourceId);
                        // Live streams and non-downloadable items are excluded; for them the case
                        // breaks out.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int id = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The PLAY intent carries the track index, player type 3, this
                            // playlist's id, the playlist manager's action prefix and the title
                            // when non-empty, so AudioService can start the right track without
                            // this activity being open.
                            Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", listItemResourceId);
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158713_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                            }
                            // A second PendingIntent starts the playlist manager's load of
                            // Radio158713_playlist.json. It travels as an extra of the PLAY intent
                            // to whatever component handles PLAY.
                            Intent loadIntent = Radio158713_PlaylistManager.createLoadIntent(this, "Radio158713_playlist.json");
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            // Each PendingIntent gets its own request code from NotificationIds.
                            // PendingIntent.getService with flags 0 returns any existing
                            // PendingIntent whose intent matches by action, component and request
                            // code, ignoring extras. A reused code could therefore fire an earlier
                            // track index or title.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a held AudioCacheService reference, the download is
                                // requested directly. Otherwise an AudioCache DOWNLOAD intent
                                // starts the service with the same uri, AUTOPLAY true and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemResourceId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Uses the same two routes as download-and-play, but without a
                            // PendingIntent: downloadIfAbsent on the direct route, AUTOPLAY false
                            // on the intent route.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs a held cache service reference. There is no intent route here,
                // so without one the case breaks out and the event still counts as handled.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listItemResourceId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both start the track exactly as a row tap does.
                case 14: // play
                case 15:
                    playTrack(listItemResourceId);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track. For any other row, the command is dropped.
                case 16: // pause current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemResourceId)) {
                        // Like playTrack, the menu commands set player type 3 and turn the
                        // service's auto start off before sending the command.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    } else {
                        break;
                    }

                case 17: // stop current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemResourceId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                // Resets a track's saved progress to 0 in the cache. For the current track of a
                // playlist the service holds, the service position is also rewound. For other
                // tracks only the cache entry changes, which needs a held cache service. The list
                // is then redrawn so rows show the cleared progress.
                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemResourceId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(listItemResourceId), 0);
                            }
                            updateUi = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(listItemResourceId), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track, either directly through a held cache
                // service or by starting AudioCacheService with a DELETE intent for the uri.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemResourceId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // metadata fetch for pendingItem, and the result opens dialog 2 through
                // showTrackInfo or MetadataCallback.
                case 6: // info
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(listItemResourceId);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reached by every case that breaks out without returning.
        return true;
    }

    /**
     * Both colors are replaced by applyToolbarTheme. primaryColor tints the play, pause and stop
     * buttons and colors the track title and elapsed time.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo or MetadataCallback.onTrackInfo until dialog 2 is dismissed with OK
     * or cancelled. It is saved across recreation, and when set it makes onCreate load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, filled before showDialog(2) and read by onPrepareDialog. An empty or null
     * field hides its heading, divider and text. All of these fields are saved and restored with
     * the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and saved as a parcelable under GettingTrackInfo. A recreated activity that
     * finds it loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and each result path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri recorded by StreamInfoCallback.onError for codes -1 and -3. isNewHtml compares
     * against it, so that stream is not queried again and its info falls back to the title alone.
     * Saved under LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Builds "title (artist, album, year)", leaving out any empty part, and appends the source
     * after a space when the item has a sharable URL. For example, title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". An empty title falls back to the source alone. A non-empty
     * result is wrapped in the listening_to string; without title or source it stays empty.
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " in the order artist, album, year. For example, artist
                // "A" and album "B" with no year give "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    // The title is non-empty on this branch, so a remote item always gets a space
                    // before its uri. Title "Song" and uri "u" give "Song u".
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";

        return description;
    }

    /**
     * Stores the request first, because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all read the pending fields rather than their own arguments. Without the
     * storage grant, it either explains and asks again or asks at once. With the grant, it sets
     * the sound immediately and clears the pending state.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int listItem) {
        pendingRequestCode = requestCode;
        pendingTrack = listItem;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry
                                ActivityCompat.requestPermissions(Radio158713.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // The permission request code is the sound type itself, 1 to 3, which is how
                // onRequestPermissionsResult knows which RingtoneManager type to apply.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Maps the request code to a RingtoneManager type. Any other code sets nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case 1: // ringtone
                    setTrackAsSound(listItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setTrackAsSound(listItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setTrackAsSound(listItem, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources instead. Callers pass 0 or 24 * 60 *
     * 60 * 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.LOAD", null, this, Radio158713_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158713_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted to it touch dialogs and views there.
     */
    private final Handler handler = new Handler();

    /**
     * Clears the pending fetch, then posts the dialog work to the handler so a callback from any
     * thread ends up on the main thread. The posted work removes the progress dialog, rebuilds the
     * fields for dialog 2 from the item and the stream info, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";

                    // The reference comparison with TrackInfo2.empty() separates a real result
                    // from the fallback passed by error paths. With no real result, only the item
                    // title is shown and artist, album, year and shoutcast stay empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String info_title = info.getSongTitle();
                        // A song title is appended after two line separators. Item title "Station"
                        // and song "Song" give "Station", a blank line, then "Song"; without a
                        // song title, the item title stands alone.
                        title = (info_title.length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title);
                        // Builds five lines, each through a formatted string resource: online or
                        // offline status from info.online, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; onPrepareDialog posts a scroll to
                    // this value.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }


    /**
     * Receives results for non-stream items from AssetInfoTask or UrlMetadataTask. onTrackInfo
     * fills artist, album and year and shows dialog 2 directly rather than through the handler.
     * The other two callbacks fall back to showTrackInfo without metadata, which shows the title
     * alone.
     */
    private class MetadataCallback implements TrackInfoCallback {
        private Radio158713 radio;
        private AudioItem item;

        public MetadataCallback(
                Radio158713 context,
                AudioItem trackingItem) {
            radio = context;
            item = trackingItem;
        }

        public void onHtmlFetched(String metadata) {
            radio.showTrackInfo(item, TrackInfo2.empty());
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            radio.pendingTask = null;
            radio.pendingItem = null;
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = (info != null) ? info.artist : "";
            radio.trackInfoAlbum = (info != null) ? info.album : "";
            radio.trackInfoYear = (info != null) ? info.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        public void onError(String message) {
            radio.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Receives results of MetadataFetchTask for live streams. A result goes through showTrackInfo;
     * both failure callbacks show the title alone.
     */
    private class StreamInfoCallback implements MetadataFetchTask.ResultListener {
        private Radio158713 radio;
        private AudioItem item;

        public StreamInfoCallback(
                Radio158713 context,
                AudioItem trackingItem) {
            radio = context;
            item = trackingItem;
        }

        public void onHtmlFetched(String metadata) {
            radio.showTrackInfo(item, TrackInfo2.empty());
        }

        @Override
        public void onResult(TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Codes -1 and -3 keep the url in lastHtml; -2 and any other code are ignored.
            if (code == -1 || code == -3) {
                radio.lastHtml = url;
            }
            radio.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Writes the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object after onServiceConnected, then stores its name under PLAYLIST_MODE with a
     * synchronous commit. The toast appears only for a non-empty message, so the options-menu
     * items, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newPlaylistMode;
        }

        // These preferences are the shared AudioActivity file from getActivityPreferences,
        // separate from the per-activity file that savePlaybackState writes.
        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Follows the pattern of setPlaylistMode for the repeat mode: the service is told first, then
     * the local playlist, then REPEAT_MODE is committed. A later PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast sets the new playlist's repeat mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True only for a non-null page that differs from lastHtml; null gives false. For example,
     * after a failed fetch of stream "s" has stored "s", opening info for "s" again skips the
     * fetch.
     */
    private boolean isNewHtml(String htmlPage) {
        boolean newHtml = false;

        if (htmlPage != null) {
            if (!htmlPage.equals(lastHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id it receives.
     * Dismissing with back or by touching outside goes to the cancel listener instead, which
     * callers use to clear pending state.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist. In
     * every other case the play button shows, so playback of another playlist reads as stopped
     * here. Buttons are looked up lazily and skipped when absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show either the play or the pause button
        boolean isPlaying = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the system screen where the user grants write-settings to this package, with request
     * code 50; onActivityResult continues from there. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int listItem) {
        pendingRequestCode = requestCode;
        pendingTrack = listItem;
        String msg = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Retry
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:" + "com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }


    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "take it from the toolbar_theme attribute"; if that attribute does not
     * resolve, primaryColor keeps its previous value. secondaryColor starts as primaryColor and is
     * adjusted against the theme style when the attribute resolves. The tint is then applied to
     * whichever controls the layout contains.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tt = (TextView) findViewById(R.id.track_title);
        if (tt != null) {
            tt.setTextColor(primaryColor);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone is set only on a device with telephony.
     * The first failure shows a toast and returns. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int listItem, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem currentItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listItem)) {
                    currentItem = playlist.getItem(listItem);
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Checked again here because this method is also reached from
                        // onRequestPermissionsResult, which does not pass through the menu's
                        // telephony filter.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the seek bar and elapsed time from the service position, then posts itself again
     * after 1000 ms while the service is playing, so the ticks end by themselves once playback
     * stops. A position of -1 shows "0:00". Without a seek bar, the repost goes through the time
     * view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Phase of the blink. Each tick shows the time when blinkOn is true and hides it when false,
     * then flips the flag. The Preparing, Playing and Stopped states stop the blinker and make the
     * time visible again.
     */
    private boolean blinkOn = false;
    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks up the time view lazily and does nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * currentTimeView and seekBar are cached lookups. onStop nulls seekBar and trackTitleView so
     * that views are looked up again after a restart.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Moves the local playlist to listItem. Then, when a service reference is held and the adapter
     * returns an item, it hands the playlist to the service and sends PLAY with the index. If the
     * service is not currently bound, the same intent is used to bind again; otherwise the UI is
     * refreshed at once.
     */
    private void playTrack(int listItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(listItem);
        }
        // The item is read through the adapter rather than the playlist, so a row the adapter
        // cannot resolve starts nothing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (playlistAdapter != null) {
            currentItem = (AudioItem) playlistAdapter.getItem(listItem);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Radio158713.this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", listItem);

                startService(intent);

                // update the UI to reflect the currently playing player
                trackTitleView = null;
                // Clearing trackTitleView above makes updatePlaybackUi rewrite the title, because
                // it calls setTrackTitle only while that cached view is null.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private TextView trackTitleView;

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    // The AudioService object to receive messages from.
    private AudioService audioService;
    /**
     * audioBound is set by onServiceConnected. bindRequested marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind twice. onStop unbinds when either
     * flag is set and clears both.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receive messages from the audio playback service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Every playback broadcast is ignored unless the service holds this activity's playlist.
         * STATE_CHANGED drives the buttons, blink and progress; POSITION_CHANGED moves the seek
         * bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }


            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws for any other value.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A track is being prepared: show its title and the pause button, stop the
                    // blink, and reset the progress to zero before the first position update.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also starts the one-second progress ticks when the service
                    // reports playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position and blinks the elapsed time until another
                    // state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up here if it is missing, then reset to zero along
                    // with the time. The title is cleared unless it already shows the no_track
                    // string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the list follows the service's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // The current track position has changed.
                if (seekBar != null) {
                    // Set the progress bar value.
                    final int seekPos = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already shows no_track. For example, "Song" arriving
                // after a stop, with statusText "Song", becomes "".
                String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // An error occurred playing an audio file.
                final String msg = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                // A playback error replaces the title with the service's message; a missing
                // message leaves the title unchanged.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * On connection, the service reference is stored, the UI refreshed, blinking resumed for a
     * paused track of this playlist, and the two playlists reconciled. A service without a
     * playlist, or with an empty one, gets this one. A service already on the same playlist keeps
     * its own instance, which this activity and the adapter adopt. A service on a different
     * non-empty playlist is left as it is, and auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keep a reference to the bound AudioService.
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            audioBound = true;

            Radio158713.this.updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent takes precedence over
                // starting at track 0. Both flags are cleared so auto-play happens at most once
                // per launch. As in refreshAdapter, playback starts only if the service is stopped,
                // or is paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same playlist gives canAutoPlay false, so
                // the launch does not restart it. A service paused on another playlist, or
                // stopped, gives true.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio158713.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays set.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Runs only when the layout manager exists. It stores the first fully visible row (0 when none
     * is fully visible), plus the playlist's playback state name and current index, in this
     * activity's private preferences. refreshAdapter later scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both references exist and isSamePlaylist judges the service's playlist to be
     * this activity's; most of the playback UI is gated on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlayingPlaylist = true;
            }
        }

        return isPlayingPlaylist;
    }

    /**
     * Registered between onStart and onStop for the RINGTONE_SET and ERROR broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens. When the service has no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already equals the activity's playlist, the index
                // transfer is skipped. A service on a different playlist identity is left
                // untouched by the early return.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched for in the new playlist, first by
                    // item and then by uri. For example, a current track that moved from index 4
                    // to 6 in the reloaded list is found at 6; an index of -1, or one outside the
                    // new list, is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The reloaded list takes over the service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one, is
     * synced to the service and shown. A playlist that could not be loaded is expanded from
     * resources, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap because it compares against the old playlist; it is
                // also true when the service holds no playlist.
                boolean wasOnCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before the swap, so the shuffle mode of the old playlist, or of the
                // service, carries over to the loaded one.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist mostRecentlyLoaded = Radio158713_PlaylistManager.getCurrentPlaylist();

                if (mostRecentlyLoaded != null) {
                    playlist = mostRecentlyLoaded;
                    // Repeat mode is reset to OFF on each load rather than read from the
                    // REPEAT_MODE preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded playlist back through the manager, after making it the
                    // manager's current playlist.
                    savePlaylist();

                    if (wasOnCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && Radio158713.this.isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasOnCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist mostRecentlyLoaded = Radio158713_PlaylistManager.getCurrentPlaylist();

                if (mostRecentlyLoaded != null) {
                    playlist = mostRecentlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The expanded playlist is not saved here, since expandPlaylist already sent
                    // SAVE_AFTER_EXPANDING with its request.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasOnCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner started by expandPlaylist, whether or not a playlist was
                // available.
                hideRefreshProgress();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf requires the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs an action, because only expansion shows progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set by cacheConnection. The context menu and CacheSyncTask use it directly when present; the
     * menu falls back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection, the reference is kept and the service is pointed at its cache files. On
     * disconnect, the bound flag and cacheStateHelper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set the AudioCacheService reference, which allows us to
            // send messages to the service.
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadIfNotCached("Radio158713_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStateHelper = null;
        }
    };

    /**
     * Registers a placeholder playlist, built without the resource arrays, as the manager's
     * current playlist. It then asks the manager to expand the four resource arrays and save the
     * result to Radio158713_playlist.json. The outcome comes back as PLAYLIST_EXPANDED or ERROR,
     * and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158713_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158713/radio_playlist_557379_504518_158713";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // This local playlist shadows the field, so the activity's playlist stays unchanged until
        // the broadcast arrives.
        Playlist playlist = expander.build();
        Radio158713_PlaylistManager.setCurrentPlaylist(playlist);

        // Only resource ids are sent; the manager reads the file, title, description and type
        // arrays itself.
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158713_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158713_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158713_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158713_track_types);

        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158713_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the saved listIndex and, when both a
     * playlist and a service reference exist, runs any pending auto-play as onServiceConnected
     * does.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158713));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean sameTrack;
            // && binds tighter than ||, so the test reads: stopped, or paused on another playlist.
            // A service paused on this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    Radio158713.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    Radio158713.this.playTrack(0);
                }
            } else {
                // Without an auto-play request, return leaves autoPlayOnStart as it is.
                return;
            }

            // Cleared after either branch, so one launch auto-plays at most once, even after an
            // explicit track.
            autoPlayOnStart = false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        boolean canNavigateUp = parentNavigator.isReachable(this, "material");

        return canNavigateUp;
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;

    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;

        return handleCustomWindowColor;
    }

    /**
     * Request code 50 is the write-settings screen. The result code is not consulted;
     * canWriteSettings is checked again, and only a grant with both pending values set continues
     * to the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The write-settings grant is checked only from API 23; earlier releases are treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE reports false; a missing TelephonyManager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with a spinner. If the menu is not built yet, the request is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request, so a later menu build shows no
     * spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Acts only while the service holds this playlist. With a current track, it writes the title
     * when no title view is cached, shows the elapsed time from the position ("0:00" for -1) and
     * starts the ticks while playing. Without a current track, it shows "0:00". The buttons follow
     * the service's playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                String timeString = "0:00";
                if (pos != -1) {
                    timeString = TimeFormatter.format(pos);
                }
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the manager's current playlist is set to this
     * one before the request goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.action.SAVE", null, this, Radio158713_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158713_playlist.json");
        Radio158713_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ImageButton playButton;

    /**
     * Shared by setPlaylistMode and setRepeatMode under a fixed file name, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither reference exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158713_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and restarts at its current index, or 0 without a
     * playlist; pause and stop are forwarded. Previous and next go to the service when it holds
     * this playlist; otherwise only the local cursor moves and the rows are redrawn. Shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist also guarantees audioService is non-null for the intent below.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state and works out auto-play. It then picks
     * the playlist source: a saved or expanded playlist through the manager, or one built directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158713_activity_title);

        // The controls stub is inflated with the radio control layout. setInflatedId(-1) lets the
        // inflated root keep its own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);

            controls.setInflatedId(-1);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired only if the inflated layout contains them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize declares that adapter changes do not change the RecyclerView's own size,
        // so updates can skip a full layout pass.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean initializing = false;

        // initializing records that a track-info fetch was running when the state was saved.
        if (savedInstanceState != null) {
            // Restore previous state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            initializing = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isLoading = false;
        boolean isExpanding = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh creation. A recreated activity gets -1
            // and false, so rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isLoading = intent.getBooleanExtra("fromNotification", false);
        }

        // From the launcher: true. From a notification (fromNotification true): false. After
        // recreation: false.
        autoPlayOnStart = (savedInstanceState == null && !isLoading);

        // When the manager is idle, an expandable playlist is loaded from its saved copy; any
        // other playlist is built here from the resource arrays and shown at once.
        if (!Radio158713_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158713_track_types, R.array.Radio158713_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 0 when the track-info dialog was showing or being fetched; otherwise 24 hours,
                // 86,400,000 ms.
                long maxAgeMilliSecs = showingTrackInfo || initializing ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158713/radio_playlist_557379_504518_158713";
                expander = expander.fromResources(this, R.array.Radio158713_track_files, R.array.Radio158713_track_titles, R.array.Radio158713_track_descriptions, R.array.Radio158713_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, the result arrives by broadcast. The flags are recomputed
            // only on a fresh creation, since a recreated activity restored them from the bundle.
            // The spinner shows if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158713_track_types, R.array.Radio158713_track_files);
                needsRefresh = playlistExpandable;
            }

            isExpanding = Radio158713_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }

        // Configure device volume keys to adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the default display's rotation is read.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the theme until onToolbarSwatchReady supplies a swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 an indeterminate progress message. Dialogs created
     * here are reused by later showDialog calls, and onPrepareDialog refreshes them each time.
     * removeDialog(3) discards the progress dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets its item. With
                // no task running, the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is pinned as an action with its icon; otherwise it is removed. The
     * refresh item is kept only when needsRefresh is set, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set handled return true without the superclass. The shuffle items leave handled
     * false, so the superclass still sees them and decides the result. The repeat items do nothing
     * without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newPlaylistMode, null);
                break;

            case R.id.shuffle_mode_off:
                newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newPlaylistMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            // Builds the share text from the service's now-playing text when it has a track,
            // adding the uri for a remote item. Otherwise it uses the local current item, and it
            // falls back to the station name when both give nothing.
            case R.id.share:
                String msg = "";

                // For example, now-playing "Song" on a remote item with uri "u" gives the
                // listening_to text for "Song", then " u". A title equal to no_track is left out,
                // leaving just "u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getTrackDescription(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            // Stores the list position and playback state, then rebuilds the playlist from
            // resources through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio158713.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        if (!super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The list position is saved on each pause so refreshAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * For dialog 2, each section is shown with its heading and divider only when its text is
     * non-empty. For dialog 3, the fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern follows for album, year, shoutcast and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingItem. A stream is queried
            // with MetadataFetchTask. An asset is read from the APK with AssetInfoTask. Any other
            // source is fetched with UrlMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastHtml is not queried again, and the dialog shows
                    // the title alone.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener callback = new StreamInfoCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String assetPath = item.uri;
                            // Asset paths are resolved against the playlist folder: folder "music"
                            // and uri "a.mp3" give "music/a.mp3". A null or empty folder leaves
                            // the uri unchanged.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder == null || "".equals(assetFolder)) {
                                assetFolder = "";
                            } else {
                                assetFolder += "/";
                            }
                            assetPath = assetFolder + assetPath;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then clears the pending fetch and posts a
                            // title-only dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio158713.ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, for example after a recreation without one, the pending
                // state is cleared and the progress dialog removed. This happens through a handler
                // post, after this method returns.
                if (handler != null) {
                    handler.post(new Radio158713.ClearPendingRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes. A cancelled request yields an empty
     * result array and sets nothing. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Also reached for codes handled by the superclass, which drops any pending "set as"
        // request.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Only for expandable playlists: the ads are refreshed, an EXPANDED status expands again, and
     * a SAVED status reloads the saved copy if it is no older than 24 hours. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio158713_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The track-info scroll offset is read from the live
     * view and written only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is already bound or a bind is pending. It
     * then registers the three receivers and refreshes the playback UI, which has an effect only
     * when a service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, Radio158713.this, AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each registration happens only while its receiver field is null. onStop unregisters and
        // nulls it, so each start pairs with a stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158713.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then undoes the binding and registrations made in onStart, and resets the
     * view caches and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio158713_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet still has to be unbound, which is why bindRequested
        // counts too.
        if (audioBound || bindRequested) {
            unbindService(playbackConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so lookups after a restart find the current hierarchy.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A default color of -1 leaves the controls' background unchanged. The vibrant color, which
     * may also be -1, goes to applyToolbarTheme, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String s = "";
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        s = getString(resid);
        return s;
    }

    /**
     * Clears the pending fetch and removes the progress dialog; onPrepareDialog posts it through
     * the handler.
     */
    private class ClearPendingRunnable implements Runnable {
        private Radio158713 context;

        public ClearPendingRunnable(Radio158713 context) {
            this.context = context;
        }

        public void run() {
            context.pendingTask = null;
            context.pendingItem = null;
            context.removeDialog(3);
        }
    }

    /**
     * In the background, reconciles each playlist item's cache record with the files on disk and,
     * when a service is held, with the playback state; the loops stop early once cancelled. owner
     * must be set before execution. The task returns whether any record changed, and onPostExecute
     * redraws the list on the main thread only if so and if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158713 owner;

        @Override
        protected final Object doInBackground(Object[] playlists) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // online comes from isCacheEnabled and gates each file-existence check. When it is
                // false, exists stays false, so flagged items lose their flag and DOWNLOADED items
                // go back to NONE.
                boolean online = CacheSettings.isCacheEnabled();
                boolean onWifi = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem streamingItem;
                    if (isPlaylist) {
                        streamingItem = owner.audioService.getCurrentItem();
                    } else {
                        streamingItem = AudioItem.empty();
                    }

                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isStreamingItem = item.isSameAs(streamingItem);

                            // Only items with a cache record are checked against the disk; every
                            // item still goes through the playback-state step further down.
                            if (owner.audioCacheService.isItemStored(source)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(source);
                                // A flagged item whose file is gone loses its flag. A DOWNLOADED
                                // item without the flag gets it when the file exists, and falls
                                // back to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File obj = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = obj.exists();
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (online && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        owner.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED, downloadable, non-live item is
                                // requested. An item still marked PLAYING or STREAMING that is not
                                // the service's current item on this playlist is set to STOPPED.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if (state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.STREAMING) {
                                } else {
                                    if (!isPlaylist || !isStreamingItem) {
                                        owner.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the service's current item on this playlist, the record becomes
                            // STREAMING or PLAYING while the service plays, or PAUSED while it is
                            // paused. In any other service state, the record is left as it is.
                            if (!isPlaylist || !isStreamingItem) {
                            } else {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback states are not
                    // touched.
                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item1 = owner.playlist.getItem(i);

                        if (item1 != null) {
                            String source = item1.uri;

                            if (owner.audioCacheService.isItemStored(source)) {
                                CacheItem ci = owner.audioCacheService.getItem(source);

                                if (ci.cached) {
                                    boolean exists = false;
                                    if (online && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachedPath(ci.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (online && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachedPath(ci.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        owner.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        owner.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The flag is boxed because the task's generic result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so redrawing the adapter here is allowed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = (Boolean) obj;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows the track-info dialog with the item title alone; posted when an asset cannot be
     * opened.
     */
    private class ShowTrackInfoRunnable implements Runnable {
        private Radio158713 context;
        private AudioItem item;

        public ShowTrackInfoRunnable(Radio158713 context, AudioItem item) {
            this.context = context;
            this.item = item;
        }

        public void run() {
            context.showTrackInfo(item, TrackInfo2.empty());
        }
    }
}
