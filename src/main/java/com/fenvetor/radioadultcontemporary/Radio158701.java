/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by sending startService intents built from the
 * service's own play, pause, stop, previous and next action strings. onStart binds the audio
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service and manager updates reach the screen only between those two
 * calls. A list that cannot be expanded is built at once from resource arrays; an expandable one
 * comes from a separate playlist manager service, whose LOADED, NOT_LOADED, EXPANDED and ERROR
 * broadcasts PlaylistManagerReceiver handles. Context-menu entries lead to sharing, cache actions,
 * a track info dialog filled by background fetch tasks, and sound setting through a
 * settings-then-storage permission chain. Shuffle and repeat choices go to the local list, the
 * service's list and shared preferences.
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
 * The activity serves as its own button click listener, row click listener and row context-menu
 * listener, and refreshList passes it to the PlaylistAdapter constructor so row events come back
 * to onItemClick and onCreateItemContextMenu.
 */
public class Radio158701 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ============================================================================================
    // Fields
    // ============================================================================================

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means unset: onCreate replaces it with StationNames.getDefaultId, and the value is later
     * given to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int programColor = -1;

    // Pending action when waiting for permission
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this carries a sound request (code 1 ringtone, 2
     * notification, 3 alarm) and its playlist row across the write-settings screen and the storage
     * permission prompt. -1 in either field means nothing is pending; onActivityResult resumes
     * only when both are set, and each path that finishes or abandons a request sets both back to
     * -1.
     */
    private int pendingPosition = -1;

    // Player type from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Reused toast
    private Toast toast = null;

    // Last icon color
    private int lastColor = 0xdfffffff;
    /**
     * lastColor tints the controls; resolvedColor holds the same color after
     * ThemeUtils.adjustColor when the toolbar theme attribute resolves, and equals lastColor when
     * it does not.
     */
    private int resolvedColor = 0xdfffffff;

    // Color for the bar
    private int toolbarColor;

    // ============================================================================================
    // Shared Fields
    // ============================================================================================

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only between onStart, which creates it and registers it with
     * the local broadcast manager, and onStop, which unregisters it and sets it back to null; the
     * null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    // Playlist sync
    private CacheSyncTask cacheTask;

    // Set if context menu options are available or not
    private boolean ringtoneAllowed = false;
    /**
     * Like ringtoneAllowed, these two start false and no code in this class assigns them again, so
     * onCreateItemContextMenu adds no notification or alarm entry and onContextItemSelected does
     * nothing for groups 2 and 3; only the info and share entries appear while shareAllowed stays
     * true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Track info dialog content (also used after recreation)
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it (0 when the key is absent), onPrepareDialog applies
     * it with a posted scrollTo, and every fresh info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle. It goes into the saved bundle so the title line survives
     * recreation, and the Stopped handling compares it with the no_track string to decide whether
     * the label should be blanked.
     */
    private String statusText;

    /**
     * These six strings are the content of the track info dialog (id 2). The asset/URL callback
     * and showTrackInfo write them, onPrepareDialog copies them into the views, and all of them
     * round-trip through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Set to true when we're viewing (or restoring) the track info dialog
    boolean showingTrackInfo;

    // Item being fetched (and task), null if not fetching
    AudioItem infoItem;
    /**
     * The fetch running for infoItem. onDestroy and cancelling the progress dialog cancel it; the
     * result callbacks and showTrackInfo set it back to null.
     */
    TrackInfoTask infoTask;

    /**
     * Last live-stream path whose metadata fetch reported code -1 or -3. onPrepareDialog compares
     * each new live path with it and, on a match, shows empty stream info without a network call.
     * It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Set to true if we're going to be able to expand the playlist
    private boolean playlistExpandable;

    // Set to true if we want to play when the list has been created
    private boolean autoPlayPending;

    // True while the instance is retained for a configuration change
    private boolean retainingInstance;

    /**
     * Both are set in onCreate. refreshList scrolls the layout manager to the row saved under
     * listIndex, and savePlaybackState reads the first fully visible row back from it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // True if our refresh button is spinning the refresh circle
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the refresh menu item existed.
     * startRefreshAnimation sets it only when it cannot reach the item, onCreateOptionsMenu starts
     * the spinner when it finds it set, and it is kept across recreation in the saved bundle.
     */
    private boolean refreshInProgress;

    // True if we got a refresh button we can use to update the playlist
    private boolean needRefresh;

    // ============================================================================================
    // Shared Persistent State
    // ============================================================================================

    // True if the context menu offers sharing
    private boolean shareAllowed = true;

    // Current playlist
    private Playlist playlist;

    // Playlist cache
    private CacheLoader playlistLoader;

    // ============================================================================================
    // Instance State
    // ============================================================================================

    // Audio service connection
    private AudioService audioService;
    /**
     * Binding callback for AudioService. On connect it stores the service, updates the title and
     * time, resumes blinking for a paused service on this list, makes the activity and the service
     * agree on one playlist object, and then runs any autoplay request recorded in onCreate.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes out of the binder's serviceRef; the blocks below still
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            updateNowPlaying();

            // A service paused on this playlist restarts the blinking time label, which onStop
            // stopped and left visible.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Try to make sure we're using the service playlist
            if(playlist != null && audioService != null) {
                // Three cases: the service has no usable list and takes ours; it already has the
                // same list and ours is replaced by its object; or it is on a different list,
                // which is left as is here.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Nobody set a playlist yet
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An absent or empty service playlist is replaced by the activity's list, with
                    // the same player type and autostart flag settings that the other service
                    // hand-offs in this class use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // They're already playing the same playlist
                else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the activity and the service hold the very same
                    // Playlist object, so a current index or playback state changed on one side is
                    // seen by the other; the adapter is pointed at that object too.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Refresh the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter may not exist yet when a playlist is still loading; in that case
                    // refreshList creates it with the shared list later.
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only a stopped service, or one paused on another playlist, is started
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                // Start playing now
                if(autoPlayTrack >= 0) {
                    // && binds tighter than ||, so canAutoPlay is true when the service is
                    // stopped, or when it is paused on a different list; a service that is
                    // playing, or paused on this list, is left alone. Either way the request is
                    // consumed: autoPlayTrack returns to -1 and autoPlayPending is cleared, so
                    // refreshList will not repeat it.
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Delayed start
                if(autoPlayPending) {
                    // With no explicit track index, a fresh launch that set autoPlayPending plays
                    // the first row under the same canAutoPlay rule, and the flag is cleared
                    // whether or not anything played.
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; bindRequested stays set, so onStop still unbinds.
            audioBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: on connect it stores the service and names its two
     * data files; on disconnect it clears the bound flag and drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // setCurrentFile is called before loadIfNotCached, and the two calls use different
            // file names, the second one tied to this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotCached("Radio158701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the loader are reset; audioCacheService keeps its last reference,
            // and the cache paths in this class test that reference rather than cacheBound.
            cacheBound = false;

            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, which makes it blink. It is
     * started for a paused service on this list and stopped, with the label forced visible, on
     * Stopped, Preparing, Playing and in onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. updateNowPlaying
     * starts it; the seek bar is used as the posting view when present, otherwise the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            if(audioService != null) {
                if(seekBar != null) {
                    position = audioService.getPosition();

                    // A position of -1 means no position is known: the seek bar is still given -1,
                    // which a SeekBar clamps to its minimum, and the label shows 0:00. Any other
                    // value, for example 65000, is formatted by TimeFormatter.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing is what stops the loop; the next
                    // updateNowPlaying or state change starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();

                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // True if service is bound
    private boolean audioBound = false;

    // Audio action buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts
     * (removing dialog 3, showing the info dialog) run on the UI thread after the current call
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds when onServiceConnected never ran.
     */
    private boolean bindRequested;

    /**
     * Rotation of the default display read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    // Autoplay
    private int autoPlayTrack = -1;

    /**
     * True pins the share item to the toolbar with its icon in onCreateOptionsMenu; false removes
     * that item from the menu.
     */
    private boolean shareMenuEnabled = true;

    // ============================================================================================
    // Activity
    // ============================================================================================

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if(requestCode == 50) {
            // Request 50 is the system write-settings screen opened by requestSettingsPermission.
            // If writing is now allowed and a request is still pending, the chain moves on to the
            // storage permission step with the saved code and row; if it is still not allowed, the
            // request is dropped. super runs for every request code, 50 included.
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        // Usual processing
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty and super is not called, so leaving the screen through the Home button
     * triggers no base-class handling here.
     */
    @Override
    protected void onUserLeaveHint()
    {

    }
    // ============================================================================================
    // Listeners
    // ============================================================================================

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play, pause and stop need a bound service and do nothing without
        // one; previous and next go through the service only while it is on this list, and
        // otherwise just move the local current index and redraw the rows.
        if(view == null) {
            return;
        }

        int i = view.getId();

        if(i == R.id.play) {
            if(audioService != null) {
                // The current list is handed to the service before the play intent, so the
                // TRACK_INDEX extra refers to that list; a null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The intent is addressed to the service's own class with its own action string,
                // so startService delivers the command to the same service the activity is bound
                // to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(i == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(i == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(i == R.id.prev) {
            // While the service is on this list it owns the current index, so the step goes to it;
            // otherwise only the local index changes and no playback starts.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(i == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    // A local step forward is marked MANUAL, as opposed to an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(i == R.id.indicator_shuffle) {
            // Shuffle toggles: only SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL; the toast text names the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(i == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF, so the first tap then selects ONE_TRACK, which
            // setRepeatMode still sends to the service and preferences.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row index goes straight to playTrack, which
        // checks it against the adapter.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry stores the row index as its item id and the action as its group id, which
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // An invalid index produces an empty menu.
        if(playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(itemIndex);

        if(track != null) {
            menu.setHeaderTitle(track.title);
            // The info entry is added only when the row has an item; without one the header falls
            // back to a generic title.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs a phone radio, as reported by isPhoneAvailable.
        if(ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row, so an id of -1 cannot belong to an entry built
        // here and goes to the base class.
        int i = item.getItemId();
        if(i == -1) return super.onContextItemSelected(item);
        // Groups 1 to 3 first need write-settings permission (requestSettingsPermission, resumed
        // in onActivityResult) and then storage permission (requestStoragePermission); when both
        // are already granted the sound is set at once. Groups 11 to 19 act on the cache or the
        // player, group 6 opens track info, and each handled group returns true even when its
        // conditions stop it from doing anything.
        switch(item.getGroupId()) {
            case 1:
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        requestStoragePermission(1, i);
                    } else {
                        requestSettingsPermission(1, i);
                    }
                }
                return true;

            case 2:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestStoragePermission(2, i);
                    } else {
                        requestSettingsPermission(2, i);
                    }
                }
                return true;

            case 3:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestStoragePermission(3, i);
                    } else {
                        requestSettingsPermission(3, i);
                    }
                }
                return true;

            // Sharing a row builds plain text for an ACTION_SEND chooser; the row's item must
            // exist.
            case 4:
                if(shareAllowed) {
                    int playlistError = 0;
                    int trackError = 0;
                    Intent intent = null;

                    if(playlist != null) {
                        AudioItem track = playlist.getItem(i);

                        if(track != null) {
                            // getNowPlayingText returns empty text for an item with no title and
                            // no path; the station name is then shared instead, as in the toolbar
                            // share.
                            String nowPlaying = getNowPlayingText(track);

                            if(nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, programColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            trackError = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        playlistError = R.string.error_no_playlist;
                    }

                    // The track error is checked before the playlist error; both can never be set
                    // together, because a track is looked up only when a playlist exists.
                    if(trackError != 0) {
                        Toast.makeText(this, trackError, Toast.LENGTH_LONG).show();
                    } else if(playlistError != 0) {
                        Toast.makeText(this, playlistError, Toast.LENGTH_LONG).show();
                    } else if(intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(i);

                    // Group 11 downloads a downloadable, non-live item and attaches a
                    // PendingIntent that plays it at row i through AudioService with this list's
                    // id and manager prefix; the play intent itself carries a second PendingIntent
                    // that reloads the saved playlist file.
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(); with flags 0, a matching earlier PendingIntent
                        // with the same request code would be returned unchanged, keeping its old
                        // extras.
                        int requestIndex = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        // Startable intent to download the file and play it
                        Intent actionIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", i);
                        actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158701_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", trackTitle);
                        }

                        // PendingIntent to reload the playlist after downloading the item
                        Intent loadIntent = Radio158701_PlaylistManager.createLoadIntent(this, "Radio158701_playlist.json");
                        PendingIntent loadOnComplete = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        actionIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", loadOnComplete);

                        PendingIntent queuedAction = PendingIntent.getService(this, requestIndex, actionIntent, 0);
                        if(queuedAction != null) {
                            // With a cache service reference the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // autoplay on and the queued play action attached.
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, queuedAction);
                            } else {
                                Intent serviceIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", queuedAction);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(i);

                    // Group 12 downloads without playing: downloadIfAbsent on the cache service
                    // when it is available, or a DOWNLOAD intent with AUTOPLAY false.
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(track.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Group 13 needs the cache service reference; without it the cancel request is
                // dropped silently.
                if(playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(i);
                    if(track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Group 16 pauses only when the service is on this list and the row is its current
                // track; any other row does nothing.
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = samePlaylist && playlist.isCurrentIndex(i);
                    if(canPlay) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                // Group 17 follows the same rule as group 16 but sends the stop action.
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = samePlaylist && playlist.isCurrentIndex(i);
                    if(canPlay) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 18:
                // Group 18 restarts from the beginning: for the current track of this list the
                // service position is reset and the cached progress set to 0; for any other row
                // only the cached progress is reset, which needs the cache service. The rows then
                // redraw.
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = samePlaylist && playlist.isCurrentIndex(i);
                    boolean resetPlaylist = false;

                    if(canPlay) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        // Reset the cached progress too
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
                        }
                        resetPlaylist = true;
                    } else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
                            resetPlaylist = true;
                        }
                    }

                    if(resetPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19 deletes a row's cached file, directly through the cache service or through
            // a DELETE intent when no service reference exists.
            case 19:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(i);
                    if(track != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                }
                return true;

            // Group 6 records the row in infoItem and shows dialog 3, the progress dialog;
            // onPrepareDialog then starts the fetch for infoItem.
            case 6:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(i);
                    if(track != null) {
                        track.type.isLiveStream();
                        infoItem = track;
                        showDialog(3);
                    }
                }

                return true;

            default: break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched here, before onStart registers the three
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158701_activity_title);

        // Toolbar controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the radio_controls layout; with an inflated id of -1 the
        // inflated root keeps the id from its own layout. A null inflate result hides the stub.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and reused; a button missing from the layout is skipped
        // without a listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full layout pass on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean listCreated = false;
        boolean viewingTrackInfo = false;

        // Only an unset station id is replaced, so a value already held by the instance is kept.
        if(programColor == -1) {
            programColor = StationNames.getDefaultId(this);
        }

        // Restores what onSaveInstanceState wrote. A saved infoItem means a fetch was running,
        // which forces viewingTrackInfo true; that local only affects the max age chosen for
        // loading the playlist below.
        if(savedInstanceState != null) {
            viewingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = viewingTrackInfo;
            // The keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(infoItem != null) {
                viewingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once so the title line is not blank until the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // A spin request saved before recreation is honoured when onCreateOptionsMenu finds
            // the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Options menu state
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the autoplay (only when no bundle to restore from and not from notification)
        Intent activityStarterIntent = getIntent();
        // fromNotification marks a launch from a notification, which never arms autoplay.
        boolean startedFromNotification = false;
        if(activityStarterIntent != null) {
            // Read only on a fresh creation, not when restored. It is reset to -1 once used by
            // onServiceConnected or refreshList.
            autoPlayTrack = savedInstanceState == null ? activityStarterIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = activityStarterIntent.getBooleanExtra("fromNotification", false);
        }
        // Armed only on a fresh launch not started from a notification; onServiceConnected or
        // refreshList, whichever has both a list and a service first, uses it and clears it.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the manager is idle, an expandable list asks the manager to load the saved JSON
        // file and shows the refresh item; the load passes a max age of 0 instead of 86,400,000 ms
        // (24 hours) when track info is being restored. The loaded list arrives later through
        // PlaylistManagerReceiver.
        if(!Radio158701_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158701_track_types, R.array.Radio158701_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                loadPlaylistService(viewingTrackInfo || listCreated ? 0L : 86400000L);
            } else {
                // A list that cannot be expanded is built at once from the four resource arrays.
                // On a new instance playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158701/radio_playlist_557379_504518_158701";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio158701_track_files, R.array.Radio158701_track_titles, R.array.Radio158701_track_descriptions, R.array.Radio158701_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // list.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // With no service bound yet, refreshList only creates the adapter and scroll
                // position; autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // While the manager is already loading or expanding, only a fresh launch recomputes
            // the expandable flags; a restore keeps the saved ones, and the result will still
            // arrive as a broadcast.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158701_track_types, R.array.Radio158701_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the spinner; since the menu does not exist yet,
            // startRefreshAnimation just records the request for onCreateOptionsMenu.
            if(Radio158701_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewLayout);

        // Remember the display rotation
        WindowManager wManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed, depending on
        // shareMenuEnabled.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the list can be refreshed; its handle is kept for the
        // spinner, and a spin requested before the menu existed starts now.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Don't save the pointer to the deleted item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the item and service references before the base
        // class tears down.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks items fully handled here; unhandled items go to the base class and its
        // answer is returned. The two shuffle items leave result false, so after switching mode
        // they are also passed to super.onOptionsItemSelected.
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and a remote current item adds its URI. Example: text "Song" with a
                // remote item at U gives listening_to("Song"), a space, then U.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Add a link to a remote track
                    AudioItem track = audioService.getCurrentItem();

                    if(track != null && track.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + track.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(track);
                }

                // Nothing playing, share the station
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, programColor));
                }

                // Share
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
            } break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
            } break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
            } break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
            } break;

            // The repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
            } break;

            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
            } break;

            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;

            // Refresh saves the scroll position and player state, then asks the manager to rebuild
            // and save the list; the new list arrives as PLAYLIST_EXPANDED, which also stops the
            // spinner.
            case R.id.refresh: {
                // Save state in case everything gets killed
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
            } break;

            default:
                break;
        }

        if(!result) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage requests sent by requestStoragePermission; a grant sets the
        // pending row as ringtone, notification or alarm sound. An empty result array, which
        // Android delivers when the request is interrupted, counts as denied.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is stored only while a fetch runs, so onCreate can tell that track info was
        // being gathered.
        if(infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {

        // Scroll position and player state are written on every pause.
        super.onPause();

        savePlaybackState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id until removeDialog discards the dialog. Dialog 2
        // shows track info, dialog 3 is the progress dialog for a running fetch.
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // An indeterminate spinner shown while infoItem is fetched; cancelling it aborts the
            // fetch.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled together with its item and the managed
                        // dialog; without a task the dialog just closes.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called every time a managed dialog is shown. Dialog 2 copies the trackInfo fields into
        // the inflated view; dialog 3 starts the fetch for infoItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Nothing is filled unless the info is meant to be on screen and the view exists.
                if(!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView view;
                // An empty or missing title shows the track_has_no_title string instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(view != null) {
                    view.setText(title);
                }

                // Artist
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider line and text only when its value is non-empty and sets all
                // three to GONE otherwise, so empty sections take no space; views missing from the
                // layout are skipped.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream status section holds the lines built by showTrackInfo; the asset and
                // URL callbacks set it to empty, so it is hidden for those tracks.
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll offset is applied only in the description branch and posted,
                        // so it runs after layout when the content height is known;
                        // trackInfoScrollY is read when the runnable runs.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                return;

            case 3:
                // With no item to fetch, the progress dialog is removed through the handler, after
                // this prepare call has returned.
                final AudioItem track = infoItem;
                if(track == null) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream metadata through MetadataFetchTask; other tracks read
                // tag info from an asset file or from their URI.
                if(track.type.isLiveStream()) {
                    // Skip the network call if this path gave no track info last time
                    if(isDifferentFromLastHtml(track.uri)) {
                        infoItem = track;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3 mark the path bad; -2 is worth another try.
                                if(code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        // The task is kept in infoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        infoTask = metadataTask;
                        metadataTask.execute(track.uri);
                    } else {
                        // A path that already failed shows the dialog with empty stream info
                        // straight away.
                        showTrackInfo(track, TrackInfo2.empty());
                    }

                    return;
                }

                infoItem = track;

                // Shared callback for asset and URL reads: it clears the fetch state, removes the
                // progress dialog, fills the fields from the tag info (empty strings when info is
                // null) and shows dialog 2 at the top.
                TrackInfoCallback receiver = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        infoItem = null;
                        removeDialog(3);
                        trackInfoTitle = track.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if(track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(receiver);
                    infoTask = assetTask;

                    try {
                        // Assets sit under the playlist folder when one is set: folder "music"
                        // with uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens
                        // the uri as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri;
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(afd);
                    } catch(IOException e) {
                        // When the asset cannot be opened, for example when it is stored
                        // compressed, the progress dialog is removed and a title-only info dialog
                        // is shown through the handler.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;

                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    showTrackInfo(track, null);
                                }
                            });
                        }
                    }

                    return;
                }

                // Any other track is read from its URI in the background.
                UrlMetadataTask urlTask = new UrlMetadataTask(receiver);
                infoTask = urlTask;
                urlTask.execute(track.uri);

                return;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Autoexpand
        if(playlistExpandable) {
            // On returning from the stopped state an expandable list is refreshed from the
            // manager: an EXPANDED status runs the expansion again, a SAVED one reloads the file
            // with the 24-hour limit, and any other status does nothing.
            AdManager.refresh();

            PlaylistStatus status = Radio158701_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service
        if(!audioBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel in the bind intent. Binding alone does not start the service in the
            // startService sense.
            bindRequested = true;

            Intent startIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, now-playing text, position, track and error broadcasts;
        // the ringtone and playlist receivers follow the same create-once, register pattern.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates title, time and buttons now when a service reference exists; otherwise
        // onServiceConnected does this after binding.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save the expanded playlist unless the manager is busy with it
        if(playlistExpandable && !Radio158701_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on every stop while the manager is neither saving nor
            // expanding it.
            savePlaylist();
        }

        // A running cache sync is cancelled so it does not keep reading the playlist and services
        // after stop.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if(audioBound || bindRequested) {
            // Unbinding happens whenever a bind was requested, even if the connection never
            // arrived, so each bindService call gets its unbind; both flags reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Remove receivers
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected after the next onStart binds the service.
        if(progressBlinker != null) {
            // The blinker stops and the label is left visible; blinking resumes from
            // onServiceConnected after the next onStart binds.
            progressBlinker.stop();
        }
        if(timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // The title and seek bar references are dropped so they are looked up again later; a null
        // trackTitleView also lets updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped and any pending spin request cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // ============================================================================================
    // Receivers
    // ============================================================================================

    // Ringtone results are not acted on
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls and rows. Every broadcast is ignored unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Changes only matter if we're playing the current list
            if(!isPlayingThisPlaylist()) {
                return;
            }

            // State
            if("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra holds an enum name; PlaybackState.valueOf throws for an unknown
                // name and for null.
                String extraState = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);

                switch(state) {
                    // Stopped zeroes the seek bar and time, shows the play button, stops blinking
                    // and blanks a real title; the no_track placeholder is kept.
                    case Stopped:

                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the service's text, switches to the pause button, stops
                    // blinking and zeroes the progress.
                    case Preparing:

                        // Set the label to the radio station
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;

                    // Playing refreshes title and time, shows the pause button and keeps the label
                    // steady.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if(progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    default:
                        break;
                }

                // The displayed playback state icons are embedded in the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position
            if("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is our elapsed time
                if(seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent and is shown both on the
                    // seek bar and as text.
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // Track info
            if("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here; position and state broadcasts carry the
                // visible updates.
                return;
            }

            // Now playing text
            if("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is replaced by an empty label when the
                // service has already stopped and the label currently holds a real title.
                String label = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                if(label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else {
                    // Clear the label if we've stopped already
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            label = "";
                        }
                    }
                }

                setTrackTitle(label);
                return;
            }

            // Error
            if("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The playlist is loaded/built in the background and arrives here when ready
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's current playlist, set repeat to OFF,
            // keep the shuffle mode, sync the list with the service and show it; LOADED also saves
            // the list and refreshes the now-playing display, while EXPANDED stops the spinner.
            String action = intent.getAction();

            // Playlist json file does exist
            if("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service without a list also counts as same.
                boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode of the previous list carries over to
                // the new one.
                Playlist.ShuffleMode sMode = getPlaylistMode();

                Playlist tempPlaylist = Radio158701_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // syncWithService moves the service's current track into the new list before
                    // the rows are drawn, so the playing row stays marked.
                    syncWithService(playlist);

                    refreshList();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if(playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this list resumes the blinking time label.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }

                }

                return;
            }

            // Playlist json file does not exist
            if("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file exists, so the list is built through the manager instead.
                expandPlaylist();
                return;
            }

            // Playlist JSON file updated
            if("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getPlaylistMode();

                Playlist tempPlaylist = Radio158701_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    syncWithService(playlist);

                    refreshList();

                    if(playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
                return;
            }

            // Saved has no response
            if("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Error loading or expanding
            if("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Optional message
                String errorStatus = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen, by stopping the spinner.
                if(errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs in the background. For each track the cache service knows, it clears the cached
         * flag when caching is off or the file is gone, turns a finished download into a cached
         * item when its file exists (or resets it to NONE), starts queued downloads when
         * auto-download is on, and marks stale PLAYING or STREAMING items STOPPED. The current
         * track of this list then takes its state from the service. It returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;

            if(currentPlaylist != null && audioCacheService != null) {
                // Cache and auto-download settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();

                if(audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on a different list, currentItem is AudioItem.empty(),
                    // which each track is compared against.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if(track == null) {
                            continue;
                        }

                        String path = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);

                        if(audioCacheService.isItemStored(path)) {
                            CacheItem cacheItem = audioCacheService.getItem(path);

                            // Example: a cached item whose file was deleted loses its cached flag;
                            // an uncached item in DOWNLOADED state gains the flag when its file
                            // exists, or drops to NONE when it does not, and either case counts as
                            // a change.
                            if(cacheItem.cached) {
                                if(!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(path, true);
                                } else {
                                    audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state comes from the cacheItem fetched above, before the setItem
                            // calls made in this pass.
                            CacheItem.CacheState state = cacheItem.state;
                            if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if(track.isDownloadable() && !track.type.isLiveStream()) {
                                    audioCacheService.downloadIfAbsent(track.uri);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // Only the current track of this list may show PLAYING or
                                // STREAMING; any other item is marked STOPPED.
                                audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track becomes STREAMING or PLAYING when the service plays,
                        // depending on isStreaming, or PAUSED when paused; any other service state
                        // leaves it untouched.
                        if(samePlaylist && isCurrent) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if(!audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled; player states are left as they are.
                    int count = playlist.size();

                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if(track == null) {
                            continue;
                        }

                        String path = track.uri;
                        if(audioCacheService.isItemStored(path)) {
                            CacheItem cacheItem = audioCacheService.getItem(path);

                            if(cacheItem.cached) {
                                if(storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(path, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if(storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(path, true);
                                } else {
                                    audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the rows redraw only after an uncancelled run that changed
            // something.
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // ============================================================================================
    // Local methods
    // ============================================================================================

    private void applyToolbarTheme(int color) {
        // -1 takes the color from the toolbar theme; any other value is used as given. Because -1
        // is also opaque white as an ARGB int, plain white cannot be passed as an explicit color
        // here.
        if(color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                lastColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, themeResId));
            }
        } else {
            lastColor = color;
        }

        // resolvedColor starts as lastColor and is adjusted only when the toolbar theme resolves
        // to a style.
        resolvedColor = lastColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            resolvedColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, themeResId), lastColor);
        }

        // The play, pause and stop icons and both text views are tinted with lastColor; each
        // missing view is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with lastColor.
            imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(lastColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(lastColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int overlayTextColor) {
        // -1 means no vibrant color, so the controls keep their background; the text color is
        // applied either way, and a -1 there again means the theme color.
        if(vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(overlayTextColor);
    }

    /**
     * Builds the share text. The title comes first, then artist, album and year in parentheses,
     * joined by ", " and skipping empty ones, then the media path for remote items. For example,
     * title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". Without a
     * title only the media path is used, and a null item gives empty text. Non-empty text goes
     * through the listening_to string; empty text is returned as is, so callers fall back.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String str = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                str = audioItem.title;

                if(hasArtist || hasAlbum || hasYear) {
                    str = str + " (";

                    if(hasArtist) {
                        str = str + artist;

                        if(hasAlbum) {
                            str = str + ", " + album;
                        }

                        if(hasYear) {
                            str = str + ", " + year;
                        }
                    } else if(hasAlbum) {
                        str = str + album;

                        if(hasYear) {
                            str = str + ", " + year;
                        }
                    } else if(hasYear){
                        str = str + year;
                    }

                    str = str + ")";
                }

                if(audioItem.isRemote()) {
                    if(str.length() > 0) {
                        str = str + " ";
                    }

                    str = str + audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if(path != null && path.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }

        return str.length() > 0 ? getString(R.string.listening_to, str) : str;
    }

    private void requestStoragePermission(int requestCode, int position) {
        // The request is recorded first so the dialogs and the permission callback can find it.
        // Without storage permission it either explains and lets OK ask, or asks directly; with
        // it, the sound is set at once and the pending state cleared.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after an earlier denial; the app's confirm dialog is
            // shown before the system prompt in that case.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK uses pendingRequestCode as it stands when tapped as the
                                // request code, so onRequestPermissionsResult routes the result to
                                // the matching sound type.
                                ActivityCompat.requestPermissions(Radio158701.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonClick, cancelClick);
                return;
            }

            // The request code goes straight into the system prompt; the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Already granted: the sound is set immediately for codes 1 to 3, and any other code does
        // nothing.
        switch(requestCode) {
            case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void loadPlaylistService(long maxAge) {
        // Asks the playlist manager service to load the saved JSON file, passing maxAge as a
        // millisecond limit; PlaylistManagerReceiver handles the outcome broadcasts.
        Intent serviceIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.action.LOAD", null, this, Radio158701_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158701_playlist.json");
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Shows the track info dialog once the info has been fetched
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {

        // The fetch state is cleared at once; the dialog work then runs through the handler on the
        // UI thread.
        infoTask = null;
        infoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Lines are joined with the system line separator.
                    final String newline = System.getProperty("line.separator");

                    // Only real stream info, neither null nor TrackInfo2.empty(), adds the song
                    // and status lines; otherwise the dialog shows just the track title and
                    // description.
                    if(info != null && info != TrackInfo2.empty()) {
                        String description = info.getSongTitle();

                        if(description.length() > 0) {
                            // Example: track "Station" playing "Song" gives "Station", two line
                            // separators, then "Song"; an empty song title leaves just "Station".
                            trackInfoTitle = track.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Five status lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each filled from the matching
                        // info field.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tag fields, so artist, album and year are cleared and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // Check if a path is different from the last one that didn't have track info
    private boolean isDifferentFromLastHtml(String content) {
        // A null path counts as not different, so a null URI is never fetched and shows empty
        // info.
        if(content != null && !content.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    // True if the cached file for the name exists on storage
    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name is unavailable without touching storage; otherwise the service maps
        // the name to a path that is checked with File.exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Keeps the current track of a freshly loaded playlist in line with the audio service
    private void syncWithService(Playlist newPlaylist) {
        // When the service holds a different object for the same list, the service's current track
        // is located in the new list and made its current index, and the service's playback state
        // is copied over. The new list is then handed to the service.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // A service list equal to the activity's list skips the index search; only the
                // playback state is copied.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    // A service on a different list returns early: neither list changes and the
                    // service keeps its own.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index 3 no longer holds the service's current
                    // item, so that item is searched in the new list by item and then by URI;
                    // found at 5, the new list's current index becomes 5. Not found gives -1, and
                    // the index is left alone.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String showToast) {
        // The mode goes to the local list, the service's list and the preferences under
        // PLAYLIST_MODE; commit writes synchronously. A null or empty message shows no toast.
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        // The repeat mode goes to the service through its setter, to the local list and to the
        // preferences under REPEAT_MODE.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handleButtons, DialogInterface.OnCancelListener handleCancel) {
        // One listener handles both OK and Cancel and tells them apart by the which argument; back
        // or an outside touch reaches the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handleButtons);
        builder.setNegativeButton(android.R.string.cancel, handleButtons);
        builder.setOnCancelListener(handleCancel);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean preparing) {
        // The argument means the service is preparing or playing. The pause button shows only then
        // and only for this list; otherwise play shows, so when both buttons exist exactly one is
        // visible.
        boolean hidePlayButton = preparing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void requestSettingsPermission(int requestCode, int position) {
        // OK opens the system write-settings screen for this package with request 50, and
        // onActivityResult continues from there; Cancel, back or any other button drops the
        // pending request.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;

                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonClick, cancelClick);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.action.SAVE", null, this, Radio158701_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158701_playlist.json");

        // The current list is stored with setCurrentPlaylist before the SAVE intent is sent.
        Radio158701_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void showToast(String text) {
        if(text == null || text.length() == 0) {
            return;
        }

        // One Toast is created lazily and reused, so quick mode changes update a single message
        // instead of queuing several.
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid row, a non-live track and, for
        // ringtones, a phone radio; each failure shows its own toast. Otherwise SetRingtoneService
        // gets the item, the playlist folder and the RingtoneManager type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem track = null;

            if(playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }

            if(track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams can't be used as sounds
            if(track.type.isLiveStream()) {
                // The type name fills the message, for example "alarm sound" for TYPE_ALARM.
                String typeName = getRingtoneTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones need a phone
            if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Notification and alarm sounds are still allowed without a phone radio; only the
                // ringtone is refused.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Send the request
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            // The whole item is passed as an extra, together with the folder used to find asset
            // files.
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", track);
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(serviceIntent);
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The time label is looked up on first use and then reused.
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int position) {
        // The local current index is set first, then the adapter row is checked. Playback starts
        // only with a service reference: the list goes to the service and a play intent with
        // TRACK_INDEX starts it.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Make sure we've got a track to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An out-of-range row is left to the adapter's getItem; a null item stops here after the
        // index was already set.
        AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if(selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start the service and bind to it if needed
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes updateNowPlaying fetch it again and write the new
            // track's text.
            trackTitleView = null;

            // When no binding is active the same play intent is also used to bind, marking
            // bindRequested so onStop unbinds.
            if(!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it still goes into the saved
        // state.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            // Only the three RingtoneManager types are accepted; every caller in this class passes
            // one of them, and anything else throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158701_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private void expandPlaylist() {

        // Publishes a playlist built from the expander settings as the manager's current one, then
        // sends EXPAND with the four resource array ids and the file name, asking the manager to
        // save after expanding. The spinner starts at once and stops on EXPANDED, ERROR_EXPANDING
        // or onStop.
        Intent serviceIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158701_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158701/radio_playlist_557379_504518_158701";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The list is published before the EXPAND intent is sent.
        Radio158701_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158701_track_files);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158701_track_titles);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158701_track_descriptions);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158701_track_types);
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158701_playlist.json");
        serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on the first call and later only swaps its list, then restores the
        // saved scroll row. With both a list and a service it runs any pending autoplay under the
        // same rule as onServiceConnected; without a service the autoplay flags wait for
        // onServiceConnected.
        if(recyclerView == null) {
            return;
        } else if(recyclerView.getAdapter() == null) {
            // The activity itself fills the first three constructor arguments, with the current
            // list and the row layout after them.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio158701));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            // listIndex is written by savePlaybackState; 0 when it was never saved.
            final int lastIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if(playlist != null && audioService != null) {

            // Playing if there's an auto track
            if(autoPlayTrack >= 0) {
                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: a service paused on another list plays the requested track; one paused
                // on this list, or one playing, is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Primed to play
                if(!autoPlayPending) {
                    // Not armed: returning here leaves autoPlayPending untouched.
                    return;
                }

                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylistPlaying) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding the shuffle and repeat settings, separate from getPreferences,
        // which is private to this activity and holds listIndex and the player state.
        return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The local list's mode comes first, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState() {

        if(layoutManager == null) {
            return;
        }

        // First fully visible row
        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // saved as 0.
        if(lastIndex == -1) lastIndex = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putInt("listIndex", lastIndex);

                // Playlist state and current track
                if(playlist != null) {
                    // The player state is saved by enum name together with the current index.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Checks only that the service's list is the same list as ours; the service may be stopped
        // or paused.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // From Marshmallow on, writing system settings needs permission
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // True unless the device has no phone radio
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as available; only PHONE_TYPE_NONE returns false.
        return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

    }

    private void startRefreshAnimation() {
        // With a menu item the action view becomes the refresh_progress layout and the pending
        // flag is cleared; without one the flag records the request for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            // A null action view puts the item's icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared in every case, so a stop before the menu exists cancels an earlier start
        // request.
        refreshInProgress = false;
    }

    private void updateNowPlaying() {
        // Acts only when the service is on this list. The title is written only when
        // trackTitleView is null, that is before the first lookup or after playTrack or onStop
        // cleared it; the time is then shown and the one-second updater started if playing.
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if(currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                // Kick off the timer
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow isPlaying, so a paused or stopped service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
