/*
 * Drives a radio screen: a RecyclerView of playlist tracks, a play/pause/stop bar, and context and
 * options menus, all backed by a bound AudioService that does the playback. The playlist is built
 * at once from resource arrays, or it is loaded and expanded by the playlist manager service,
 * whose results come back as local broadcasts that replace the playlist, sync it with the
 * service's copy and refresh the list. onStart binds the audio service and registers the
 * receivers. onServiceConnected reconciles the two playlists and may start a pending auto-play,
 * and onStop saves the playlist, unbinds and unregisters. Setting a track as a ringtone,
 * notification or alarm sound goes through a write-settings check and a storage permission
 * request, with the pending action kept in fields across the dialogs. Track details are fetched by
 * background tasks started from a progress dialog and shown in a second dialog whose text survives
 * recreation through the saved instance state.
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

public class Radio158712 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no station index chosen yet. onCreate replaces it with StationNames.getDefaultId,
     * and the share actions pass it to StationNames.getName when they have no track text to send.
     */
    int themeIndex = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request across the permission
     * dialogs, the system settings screen and the permission callback. The code is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is the track
     * position. -1 in either means nothing is pending, and every cancel, denial or completion path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so a new shuffle or repeat message replaces
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Both colors start at the same constant until applyToolbarColor overwrites them from the
     * theme or from the toolbar swatch.
     */
    private int toolbarColor = -536870913, toolbarTextColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * audioBound is true from onServiceConnected until disconnection or onStop. audioBindRequested
     * is set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds when the connection callback has not arrived yet.
     */
    private boolean cacheBound, audioBound = false, audioBindRequested = false;
    /**
     * The three sound flags start false, so onCreateItemContextMenu leaves those entries out and
     * onContextItemSelected ignores groups 1 to 3. shareEnabled gates context-menu sharing and
     * shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * refreshAnimating records that the refresh spinner should run but could not yet be shown,
     * because the menu item did not exist; onCreateOptionsMenu replays it. refreshNeeded decides
     * whether the refresh item stays in the menu, and playlistExpandable whether the playlist goes
     * through the manager service.
     */
    private boolean refreshAnimating, refreshNeeded, playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, in
     * onServiceConnected or refreshList, whichever finds both the playlist and the service ready.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The options-menu refresh item while refreshNeeded holds. It is null otherwise, and then the
     * refresh animation methods only record state.
     */
    private MenuItem refreshItem;
    private CacheLoader pendingTask;
    /**
     * Toggled by the blink runnable: each tick shows the time when the flag is true and hides it
     * when false, then flips it, so the elapsed time flashes while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts onto the main thread. The track-info paths use it to
     * show and remove dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Started when the service is paused on this playlist and stopped on Preparing, Playing and
     * Stopped broadcasts and in onStop; those stop paths force the time view visible again so it
     * is not left hidden mid-blink.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state so a recreation does not replay it. -1 means none; it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshes the seek bar and time label from the service position, then reschedules itself
     * 1000 ms later only while the service reports isPlaying, so the loop ends by itself on pause
     * or stop. A position of -1 is shown as 0:00. When no seek bar is attached, it posts itself on
     * the time view instead.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the service's ServiceBinder, and serviceRef.get() yields the service
            // instance; the later checks handle a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlayback();
            // Starts the blink right after binding when the service is already paused on this
            // playlist, so a paused state is visible without waiting for a broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist ours, the activity adopts the service's instance, so both share one
            // current index and playback state. If the service holds none or an empty one, ours is
            // handed over. A different non-empty playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The player type 3 set here matches the PLAYER_TYPE extra value 3 that
                        // the play and start intents of this class send.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the generic auto-start.
                // Both requests are cleared so they fire only once. As in refreshList, playback
                // starts only if the service is stopped, or paused on another playlist.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Stores the cache service, marks it bound, sets its current file and then asks it to
            // load the screen's cache file if it is not already cached.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotCached("Radio158712_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // pendingTask is dropped together with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds the event name by lowercasing "Radio" and appending "_event", so the result is always
     * "radio_event".
     */
    private static String getEventName() {
        String s = "Radio";
        s = s.toLowerCase();
        s += "_event";
        return s;
    }

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE if it is missing. When the system
     * wants a rationale, a dialog explains first and its OK button makes the request. Without a
     * rationale, the request is made at once. The request code is the context-menu group, so
     * onRequestPermissionsResult can tell which sound type to set. When the permission is already
     * held, the sound is set immediately and the pending fields are cleared.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode, which holds the same code stored at
                                    // the top of the method, so the permission result comes back
                                    // under that group number.
                                    ActivityCompat.requestPermissions(Radio158712.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age. onCreate passes 0 when track info was on screen, and 86400000 ms (24 × 60 × 60
     * × 1000, one day) otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent i = new Intent("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.LOAD", null /* uri of data */, this, Radio158712_PlaylistManager.class);
        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158712_playlist.json");
        i.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores the mode name in the PLAYLIST_PREF preferences. A null or
     * empty message shows no toast, which is how the options menu changes the mode silently.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist l = audioService != null ? audioService.getPlaylist() : null;
        if (l != null) {
            l.shuffleMode = shuffleMode;
        }
        final SharedPreferences p = getPrefs();
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(Radio158712.PLAYLIST_MODE_PREF, shuffleMode.name());
                e.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service receives it
     * through setRepeatMode. The toolbar button cycles modes with a toast, and the options menu
     * passes null for no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences p = getPrefs();
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(Radio158712.REPEAT_MODE_PREF, repeatMode.name());
                e.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener is attached to both buttons; it tells them apart by the which
     * argument. The cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(final String msg,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when the service is playing and is on this playlist; in every other
        // case play is shown. Playback of another playlist therefore leaves this screen's play
        // button visible.
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        // The buttons are looked up lazily because they come from the inflated controls stub, and
        // the lookup is retried whenever a reference is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the stream url differs from the last url whose metadata fetch failed with code -1
     * or -3, so a url that just failed that way is not fetched again. A null url returns false.
     */
    private boolean isNewBadHtml(final String html) {
        return (
            (html != null) && !html.equals(lastBadHtml)
        );
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. That screen is started with request code 50, and onActivityResult picks up from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means derive the color from the toolbar theme attribute. If that attribute resolves
        // to 0, toolbarColor keeps its previous value.
        if (color == -1) {
            final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // toolbarTextColor starts from toolbarColor and is replaced by ThemeUtils.adjustColor when
        // a toolbar theme exists.
        toolbarTextColor = toolbarColor;
        final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), toolbarColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, and the title and time text take the same color.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setItemAsSound(final int index, final int type) {
        // Refuses when external storage is not mounted, when there is no playlist, when the index
        // is invalid, when the item is a live stream, or when a ringtone is asked for on a device
        // without telephony; each refusal shows a long toast. A request that passes goes to
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            } else {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean viable = true;
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still allowed on devices without telephony.
                        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            viable = false;
                        }
                        if (viable) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps statusText even when the view cannot be found, so the text is still saved in the
     * instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        // trackTitleView is reset to null by playTrack and onStop, so it is looked up again on the
        // next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(final int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void playTrack(final int index) {
        // The current index is set first, so the playlist handed to the service below already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so nothing happens when there is no adapter, when
        // the index gives no item, or when the service is not bound yet.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The play request goes through startService with the track index, so playback is
                // a started command that does not depend on this activity staying bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlayback fetch the now-playing text
                // again, since it only sets the title when this reference is null.
                trackTitleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayback();
                }
            }
        }
    }

    /**
     * Seeds the playlist manager with an empty playlist that carries the path, the current shuffle
     * mode, repeat OFF and the class name as id, then asks it to fill the tracks from the four
     * resource arrays and save the result to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, which stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158712_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio158712/radio_playlist_557379_504518_158712";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives the playlist it builds from
        // resources.
        playlistBuilder.id = getClass().getName();
        Radio158712_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158712_track_files);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158712_track_titles);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158712_track_descriptions);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158712_track_types);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158712_playlist.json");
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position saved by savePosition under listIndex is restored. Then any pending auto-play is
     * started if the service is already bound; otherwise the pending flags stay set for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio158712
                    )
                );
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, separate from the PLAYLIST_PREF file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Playback starts only if the service reports isStopped(), or if it is
                        // paused on another playlist. Otherwise the requested track is dropped
                        // without a retry.
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else {
                        if (!autoStartPending) {
                            return;
                        }
                        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    }
                    // Reached after either branch, so a generic auto-start is dropped once an
                    // explicit track request has been handled.
                    autoStartPending = false;
                }
            }
        }
    }

    /**
     * Despite the name, the result does not depend on the service playing: it is true whenever the
     * service's playlist isSamePlaylist ours, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            // Logical sameness by isSamePlaylist is enough, so a reloaded copy of the same playlist still
            // counts.
            if (playlist.isSamePlaylist(serviceList)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Below Android 6.0 (API 23) the result is always true. From that version on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * A device counts as having a phone unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation() {
        // With a menu item present, its action view becomes the progress layout and nothing needs
        // replaying, so the flag is false. Without one, the flag is true so onCreateOptionsMenu
        // starts the spinner once the item exists.
        boolean refreshNow = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshNow = false;
        }
        refreshAnimating = refreshNow;
    }

    /**
     * Restores the refresh item's normal icon by removing the action view and clears the replay
     * flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service is on this playlist. With a current track, it refreshes the
     * title when the cached view is null, shows the position and, while playing, schedules the
     * progress updater once. Without a current track, it shows 0:00. The play/pause buttons are
     * updated in both cases.
     */
    private void updatePlayback() {
        if (audioService != null) {
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Copies the current track and playback state of the service's playlist into a freshly loaded one
    private void syncServicePlaylist(final Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // The work that follows runs after Playlist.prepare().
                Playlist.prepare();
                // When the service's playlist isEqualTo the old playlist, only the playback state
                // is copied. Otherwise a service playing a different playlist ends the method
                // without handing the new list over.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by equality and then by uri. For example, if the playing track sits at
                    // index 4 in the service's list and at index 2 in the new one, indexOf returns
                    // 2 and the new list's current index becomes 2.
                    int newIndex = audioPlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newList.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's current index
                    // as it was.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list even when it had no playlist before, in which case
            // nothing is copied into it.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent screen can be reached, passing the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout td = (LinearLayout) findViewById(R.id.music_controls);
            if (td != null) {
                td.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used when opening the write-settings screen. resultCode is not
        // consulted; canWriteSettings checks the permission again, and only when both pending
        // values are set does the flow continue to the storage permission. If the permission is
        // still missing, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this screen's playlist to the service and sends its current index, or 0
            // when there is no playlist. Pause and stop only forward the action. All three do
            // nothing while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local playlist's index moves and the list is redrawn, so the
                // highlighted track changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toolbar button toggles between SEQUENTIAL and SHUFFLE based on the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // a null mode counts as OFF, so the first press selects ONE_TRACK.
                final Playlist.RepeatMode previousMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (previousMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 cannot be a track position, so the item is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Context menu group ids encode the action, and the item id carries the track position set
        // in onCreateItemContextMenu. Group 6 opens track info.
        if (groupId == 6) {
            if (playlist != null) {
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog for that
                // dialog starts the metadata fetch for trackInfoItem.
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 do nothing unless their flag is on. If system settings may already be
        // written, the storage permission step follows directly; otherwise the write-settings
        // dialog comes first. Either way the group number travels along as the request code.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Share text comes from buildNowPlayingText. When the item yields
                            // nothing, it falls back to "listening to" plus the station name.
                            String text = buildNowPlayingText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Two NotificationIds.next() values give the play intent and the load
                        // intent different request codes. PendingIntents that differ only in
                        // extras and share a request code would otherwise be treated as the same
                        // one.
                        final int requestCode = NotificationIds.next();
                        final Playlist list = playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158712_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio158712_PlaylistManager.createLoadIntent(this, "Radio158712_playlist.json");
                        playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // With the cache service bound, it downloads directly and fires the play
                        // PendingIntent when done. Otherwise a DOWNLOAD command with AUTOPLAY true
                        // and the same PendingIntent starts the cache service. Only downloadable,
                        // non-live items qualify.
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selected.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same download without auto-play: a bound service downloads if the
                            // file is absent, otherwise a DOWNLOAD command with AUTOPLAY false is
                            // sent.
                            cacheService.downloadIfAbsent(selected.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // chosen row is its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // For the current track of this playlist, the service position is reset as well as
                // the cached progress. For any other track only the cached progress is reset, and
                // that needs the bound cache service. The list is redrawn only if something
                // changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // command starts the service with the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158712_activity_title);

        // The control bar comes from a ViewStub filled with radio_controls. NO_ID keeps the
        // inflated root's own id. This must happen before the buttons below are looked up, since
        // they live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;
        // Restores the track-info state. A non-null trackInfoItem means a fetch was under way, and
        // it counts as showing info so the playlist load below asks for maximum age 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean noAutoStart = false;
        Intent i = getIntent();
        if (i != null) {
            // fromNotification suppresses the generic auto-start; a saved state suppresses both
            // auto-start and auto-play.
            autoPlayTrack = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            noAutoStart = i.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = (savedInstanceState == null) && !noAutoStart;
        // We need to determine whether or not Playlist is still being loaded or expanded.
        // If it is, we will get a broadcast message shortly.
        if (!Radio158712_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is requested from the manager: the saved file is accepted up
            // to one day old, or only if fresh (age 0) when track info was on screen. A
            // non-expandable one is built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio158712_track_types,
                R.array.Radio158712_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                final boolean expanded = showingTrackInfo || showingInfo;
                loadPlaylist(expanded ? 0 : 86400000L);
            } else {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio158712/radio_playlist_557379_504518_158712";
                final Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(this,
                    R.array.Radio158712_track_files,
                    R.array.Radio158712_track_titles,
                    R.array.Radio158712_track_descriptions,
                    R.array.Radio158712_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // because otherwise it came from the saved state. The spinner resumes if an expansion
            // is running, and the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158712_track_types,
                    R.array.Radio158712_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio158712_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach the fields, and closing it by OK
            // or cancel clears showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
            // stops the running task and removes the dialog, so the next showDialog(3) builds a
            // new one and onPrepareDialog starts a new fetch. Without a running task, cancelling
            // leaves the dialog registered.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the share item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item exists only for playlists that need refresh, and a spinner requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference so no callback uses it
        // after the activity is gone.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        final int id = item.getItemId();
        // The shuffle items leave processed false, so the base class also receives them after the
        // mode is set. The repeat items need a playlist and are consumed only when one exists.
        if (id == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
        } else
        if (id == R.id.shuffle_mode_off) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
        } else
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        } else
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        } else
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        } else
        if (id == R.id.refresh) {
            // The scroll position is saved before expansion, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else
        if (id == R.id.share) {
            // Share text comes from the service's now-playing text, wrapped in listening_to unless
            // it equals no_track, with the item's uri appended when it is remote. Without a
            // current service track, the playlist's current item is used. For example, text "Jazz"
            // with remote uri "u" gives listening_to("Jazz") followed by " u". An empty result
            // falls back to the station name.
            String title = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)) {
                    if (!title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                } else {
                    title = "";
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) &&
                        currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                final AudioItem currentItem = playlist.getCurrentItem();
                title = buildNowPlayingText(currentItem);
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            processed = true;
        }
        // True when this method handled the item, otherwise whatever the base class returns.
        return (
            processed ? true : (
                super.onOptionsItemSelected(item) ? true : false
            )
        );
    }

    /**
     * A non-empty result passes through listening_to. An item with title "Song", album "A", artist
     * "B" and year "1999" gives "Song (A, B, 1999)", followed by its url when the item is
     * shareable.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album, artist = item.artist, year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0)),
                    hasArtist = ((artist != null) && (artist.length() > 0)),
                    hasYear = ((year != null) && (year.length() > 0));
                // Only the present parts go in the parentheses, separated by ", ". For example,
                // album "A" with year "1999" and no artist gives "Song (A, 1999)". With none of
                // the three, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's uri follows the title after one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An item without a title falls back to its url. A null item, or one without a url,
                // gives an empty text.
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        // A null title from the item also ends as an empty string here.
        title = ((title != null) && (title.length() > 0)) ? getString(R.string.listening_to, title) : "";
        return title;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground,
        // so a later refreshList can restore the scroll.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View hV, lV;
        if (id == 2) {
            // Each of the artist, album, year, stream-status and description sections is shown
            // with its heading, divider and text only when its value is non-empty; otherwise all
            // three views are hidden. An empty title shows the track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    final String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                hV = trackInfoView.findViewById(R.id.artist_heading);
                lV = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (hV != null) hV.setVisibility(View.VISIBLE);
                    if (lV != null) lV.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hV != null) hV.setVisibility(View.GONE);
                    if (lV != null) lV.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                hV = trackInfoView.findViewById(R.id.album_heading);
                lV = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (hV != null) hV.setVisibility(View.VISIBLE);
                    if (lV != null) lV.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hV != null) hV.setVisibility(View.GONE);
                    if (lV != null) lV.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                hV = trackInfoView.findViewById(R.id.year_heading);
                lV = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (hV != null) hV.setVisibility(View.VISIBLE);
                    if (lV != null) lV.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hV != null) hV.setVisibility(View.GONE);
                    if (lV != null) lV.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                hV = trackInfoView.findViewById(R.id.shoutcast_heading);
                lV = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (hV != null) hV.setVisibility(View.VISIBLE);
                    if (lV != null) lV.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hV != null) hV.setVisibility(View.GONE);
                    if (lV != null) lV.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                hV = trackInfoView.findViewById(R.id.description_heading);
                lV = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (hV != null) hV.setVisibility(View.VISIBLE);
                    if (lV != null) lV.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling earlier would have no content height to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hV != null) hV.setVisibility(View.GONE);
                    if (lV != null) lV.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem each time it is prepared. Live streams
            // use MetadataFetchTask unless their url just failed, in which case empty info is
            // shown. Asset items read their file through AssetInfoTask, and other items go to
            // UrlMetadataTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                final boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(final TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Only codes -1 and -3 keep the url in lastBadHtml. Other errors
                                // leave it unchanged.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoLoadTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A null result leaves artist, album and year empty, and the progress
                            // dialog is replaced by dialog 2 with the item's own title and
                            // description.
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoLoadTask = assetTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            if ((assetFolder != null) && !("").equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        infoLoadTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted step, after
                // the current show has finished.
                if (uiHandler != null) {
                    final Runnable task = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    };
                    uiHandler.post(task);
                }
            }
        }
    }

    /**
     * Clears the task and item at once, then posts the dialog switch to the main thread, so it may
     * be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoLoadTask = null;
        trackInfoItem = null;
        // Post to the UI thread.
        if (uiHandler != null) {
            final Runnable task = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity and means no metadata, so only the
                    // title and description are shown.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        final String nL = System.getProperty("line.separator");
                        String newline = nL;
                        // A non-empty song title is placed under the item title after a blank
                        // line. For example, item "Station" with song "Tune" gives "Station", two
                        // line separators, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // The stream-status block lists online state, current and unique
                        // listeners, peak and maximum listeners and bitrate, one per line, using
                        // the string resources.
                        String shoutcastData = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastData;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info never fills artist, album or year, so those sections stay hidden
                    // in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            };
            uiHandler.post(task);
        }
    }

    /**
     * Text shown by dialog 2. It is written before showDialog(2) and carried across recreation
     * through the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose metadata is being fetched, null when no fetch is pending; it is saved as a
     * Parcelable so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the screen can stop it.
     */
    TrackInfoTask infoLoadTask;
    int infoScrollY;
    /**
     * Url of the last stream whose metadata fetch failed with code -1 or -3. isNewBadHtml reads it
     * to skip refetching that url, and it is saved in the instance state.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermissionThenSet and reuse the pending track index.
        // An empty result array, as when the request is interrupted, sets nothing. Other codes go
        // to the base class. The pending request is cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An EXPANDED status expands again, SAVED
        // reloads the file with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio158712_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so onPrepareDialog can
        // restore it after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Keys match those read back in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Shared preference file holding the shuffle and repeat mode names written by setPlaylistMode
     * and setRepeatMode.
     */
    private static final String PLAYLIST_PREF = "com.fenvetor.radioadultcontemporary.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREF, MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist first, then from the bound service, and defaults
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // fall back to the current playlist or the service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0. With a playlist, its playback state name and current index are saved too.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless a binding exists or is already
        // under way; onStop clears both flags so the next start binds again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only if it is not registered
        // yet. onStop unregisters and nulls them, which pairs each start with one registration.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter setPlaylistFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setPlaylistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setPlaylistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setPlaylistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setPlaylistFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.ERROR");
            setPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, setPlaylistFilter);
            }
        }
        // Refreshes the controls in case playback changed while the screen was stopped; it has no
        // effect until the service is bound.
        updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the manager is still saving or expanding it
        if (playlistExpandable && !Radio158712_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a binding exists or was requested, then clears both flags.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar references are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot before the SAVE
     * command starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.SAVE", null, this, Radio158712_PlaylistManager.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158712_playlist.json");
        Radio158712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback state; the result says whether anything changed. The radio field must
     * be set before execute. Without both a playlist and a cache service, it returns false.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio158712 radio;

        @Override
        protected final Boolean doInBackground(final Void... args) {
            boolean modified = false;
            if ((radio.playlist == null) || (radio.cacheService == null)) {
                if (radio.playlist != null) {
                    final AudioCacheService service = radio.cacheService;
                }
            } else {
                final boolean autoCache = CacheSettings.isCacheEnabled(),
                    autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    final boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Off this playlist, the current-item match is never used on its own: both
                    // later checks also require samePlaylist.
                    final AudioItem audioItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = radio.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(audioItem);
                            if (radio.cacheService.isItemStored(key)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(key);
                                // An item flagged as cached loses the flag when auto-caching is
                                // off, it has no file name, or the file is gone. A DOWNLOADED item
                                // without the flag gains it when the file exists, and otherwise
                                // drops back to NONE.
                                if (cacheItem.cached) {
                                    final boolean cached = autoCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        radio.cacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cached = autoCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                        if (cached) {
                                            radio.cacheService.setItemFlag(key, true);
                                        } else {
                                            radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading. A PLAYING or STREAMING item that is not the
                                // service's current track on this playlist is reset to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!samePlaylist || !isCurrentTrack) {
                                            radio.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isCurrentTrack && samePlaylist) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence checks run; playback
                    // states are left as stored.
                    final int size = radio.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (radio.cacheService.isItemStored(key)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    final boolean cached = autoCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        radio.cacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cached = autoCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                        if (cached) {
                                            radio.cacheService.setItemFlag(key, true);
                                        } else {
                                            radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean modified) {
            // The list is redrawn only when the pass finished uncancelled and changed some record.
            if (!isCancelled() && modified && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
                final String indicatorKey = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
                intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlaybackState name. Preparing resets the position and
                // shows pause, Playing refreshes everything, and Paused starts the blink. Stopped
                // resets the position, shows play and clears the title unless it already reads
                // no_track.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(indicatorKey);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after any state change so row indicators follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and updates the seek bar when attached, and
                    // the time label either way.
                    final int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped, any other
                // text is blanked unless the title already reads no_track.
                if ((track == null) || (track.length() == 0)) {
                    track = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);
            } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service with no playlist also counts as the same. It implies a bound
                // service, which makes the later setPlaylist call safe.
                final boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each loaded list gets repeat OFF and the shuffle mode currently in effect, which
                // replaces whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList = Radio158712_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the synced list back to the JSON file.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded, expand it again
                expandPlaylist();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after a load, without saving, since the expansion request asked
                // the manager to save. The spinner stops even when no list came back.
                final boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList = Radio158712_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // handle save and restore errors
                final String statusMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner started by expandPlaylist.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // fall through
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

}
