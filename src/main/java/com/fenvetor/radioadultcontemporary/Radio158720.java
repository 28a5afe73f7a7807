/*
 * Runs the screen for one radio playlist. It gets the playlist either straight from resource
 * arrays or through Radio158720_PlaylistManager, shows it in a RecyclerView, and drives
 * AudioService by sending it action intents. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes all of that, so service and broadcast state is live only
 * between those calls. Playlist results come back as broadcasts, are attached to the service by
 * attachPlaylistToService, and are then shown by refreshTrackList. The fields playlist and
 * audioService are read throughout, and either may be null.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that refreshTrackList passes to PlaylistAdapter. List taps and long-presses therefore
 * arrive in onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio158720 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;

  /**
   * Static, so one helper serves every instance; here it backs only isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Swatch color from onToolbarSwatchReady, painted as the background of the music controls bar.
   */
  private int barColor;

  /**
   * serviceBinding turns true when bindService is called, and serviceBound turns true when the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either is
   * true, so a bind still in progress is also undone.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before the
   * first connection, so its uses guard it for null.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;

  /**
   * Each receiver is created and registered in onStart only when null, and is unregistered and
   * nulled in onStop, so it is registered at most once at a time.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * LocalBroadcastManager delivers only broadcasts sent inside this app's process; all three
   * receivers are registered through it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask syncTask;

  /**
   * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it from the
   * view, and onPrepareDialog reapplies it.
   */
  int trackInfoScrollY;

  /**
   * Text for the sections of the track info dialog (id 2), all saved and restored with the
   * instance state. The title falls back to the track_has_no_title text. Every other section has
   * its heading, divider and text hidden when its string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * refreshMenuItem is null until onCreateOptionsMenu runs. refreshSpinning remembers a spinner
   * request made before that, and refreshNeeded decides whether the refresh entry is kept in the
   * menu.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean refreshNeeded;

  /**
   * The playlist shown in the list. onServiceConnected may swap it for the service's own instance
   * of the same playlist, after which index and state changes are seen by both.
   */
  private Playlist playlist;

  private CacheLoader cacheDownloadTask;

  /**
   * These views are looked up lazily with findViewById. onStop nulls seekBar and trackTitleView,
   * so both are found afresh after a restart.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no station yet. onCreate fills it from StationNames, and share texts fall back to
   * that station's name.
   */
  int stationId = -1;

  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound-setting
   * request. They are held across the settings screen and the permission dialogs, and -1 in either
   * means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;

  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Replaced by applyToolbarColors, which onCreate calls with -1.
   */
  private int controlsColor = -536870913;
  private int controlsTint = -536870913;

  /**
   * Each of the first four flags decides both whether its context-menu entry is added and whether
   * onContextItemSelected acts on it. shareActionEnabled decides whether the toolbar share action
   * is kept.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Each tick shows the time text when progressVisible is true and hides it otherwise, then flips
   * the flag. Starting from false, the first tick hides the view and the second shows it. The
   * blinker runs while playback is paused, and each place that stops it then makes the view
   * visible, so the view is not left hidden.
   */
  private boolean progressVisible = false;
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        progressVisible = !progressVisible;
      }
    }
  });

  /**
   * Refreshes the time text and seek bar from the service, then reposts itself 1000 ms later while
   * the service reports playing. The loop therefore ends by itself once playback stops. It posts
   * through the seek bar when one exists, otherwise through the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; the text then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * A missing telephony service counts as a phone, as does any phone type other than NONE. Only a
   * device reporting PHONE_TYPE_NONE is treated as non-cellular, which hides the ringtone menu
   * entry and refuses ringtone requests (type 1).
   */
  private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean isCellularPhone = false;
    if (telephonyManager == null) {
      isCellularPhone = true;
    } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      isCellularPhone = true;
    }
    return isCellularPhone;
  }

  /**
   * First step when the app may not yet write system settings: records what is pending and asks
   * the user. OK opens the system write-settings screen with request code 50, and onActivityResult
   * then continues with requestStorageThenSetSound. Cancel, any other button, or dismissing the
   * dialog clears the pending request.
   */
  private void requestWriteSettingsThenSetSound(
          final int requestCode, final int itemIndex) {
    this.pendingPermissionRequest = requestCode;
    this.pendingRingtoneType = itemIndex;

    showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                      DialogInterface dialog,
                      int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE: {
                    Radio158720.this.pendingPermissionRequest = -1;
                    Radio158720.this.pendingRingtoneType = -1;
                    break;
                  }
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse(
                            "package:com.fenvetor.radioadultcontemporary"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  default: {
                    Radio158720.this.pendingPermissionRequest = -1;
                    Radio158720.this.pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                Radio158720.this.pendingPermissionRequest = -1;
                Radio158720.this.pendingRingtoneType = -1;
              }
            });
  }

  /**
   * Second step, which needs WRITE_EXTERNAL_STORAGE. When the permission is already granted it
   * acts at once, turning request code 1, 2 or 3 into sound type 1, 2 or 4. Otherwise it asks for
   * the permission, after an explanation dialog when Android wants a rationale.
   * onRequestPermissionsResult then finishes the job under the same request code.
   */
  private void requestStorageThenSetSound(
          final int requestCode, final int itemIndex) {
    this.pendingPermissionRequest = requestCode;
    this.pendingRingtoneType = itemIndex;

    int storagePermissionStatus = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (storagePermissionStatus == PackageManager.PERMISSION_GRANTED) {
      switch (this.pendingPermissionRequest) {
        case 1: {
          setRingtoneFromItem(this.pendingRingtoneType, 1);
          break;
        }
        case 2: {
          setRingtoneFromItem(this.pendingRingtoneType, 2);
          break;
        }
        case 3: {
          setRingtoneFromItem(this.pendingRingtoneType, 4);
          break;
        }
      }
      // Cleared right after use so a later callback cannot replay the same request.
      this.pendingPermissionRequest = -1;
      this.pendingRingtoneType = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(
                          DialogInterface dialog,
                          int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE: {
                        Radio158720.this.pendingPermissionRequest = -1;
                        Radio158720.this.pendingRingtoneType = -1;
                        break;
                      }
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(
                                Radio158720.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                Radio158720.this.pendingPermissionRequest);
                        break;
                      }
                      default: {
                        Radio158720.this.pendingPermissionRequest = -1;
                        Radio158720.this.pendingRingtoneType = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                    Radio158720.this.pendingPermissionRequest = -1;
                    Radio158720.this.pendingRingtoneType = -1;
                  }
                });
      } else {
        // No rationale is needed, so the system prompt appears directly; its result carries
        // requestCode.
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    }
  }

  /**
   * Runs on each bind. It refreshes the controls, restarts the blink if this playlist is paused,
   * then reconciles playlists. If the service holds a non-empty playlist matching this one, the
   * activity and adapter adopt the service's instance, keeping its current track and state. If the
   * service holds nothing or an empty list, it gets ours. A different non-empty playlist in the
   * service is left untouched.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder serviceBinder) {
          ServiceBinder serviceBinderImpl = (ServiceBinder) serviceBinder;
          audioService = (AudioService) serviceBinderImpl.serviceRef.get();

          serviceBound = true;

          updatePlaybackUi();

          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState()
                  == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                  progressBlinker.start();
                }
              }
            }
          }

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
            }

            // An explicit track from the launch intent wins over auto-play from the start. As in
            // refreshTrackList, playback only starts when the service is stopped, or is paused on a
            // different playlist. Both flags are cleared so a later reconnect does not replay.
            boolean playlistIsPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playAction =
                audioService.isStopped()
                || (audioService.isPaused() && playlistIsPlaying == false);
            if (autoPlayTrack >= 0) {
              if (playAction) {
                playTrack(autoPlayTrack);
              }
              autoPlayTrack = -1;
              autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
              if (playAction) {
                playTrack(0);
              }
              autoPlayOnStart = false;
            }
          }
        }

        // The system calls this when the service's process ends unexpectedly, not on
        // unbindService; only serviceBound is cleared.
        @Override
        public void onServiceDisconnected(ComponentName className) {
          serviceBound = false;
        }
      };

  private boolean cacheBound;
  /**
   * On connect, it tells the cache service which data file to use and passes a second file name to
   * loadIfNotCached. On disconnect, it clears the bound flag and cacheDownloadTask.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder serviceBinder) {
          ServiceBinder serviceBinderImpl = (ServiceBinder) serviceBinder;
          cacheService = (AudioCacheService) serviceBinderImpl.serviceRef.get();

          cacheBound = true;

          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadIfNotCached("Radio158720_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheDownloadTask = null;
        }
      };

  /**
   * True while dialog 2 should be showing. The dialog's OK and cancel clear it, and it is saved so
   * a recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;

  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills it each time the dialog is shown.
   */
  private View trackInfoView;

  /**
   * pendingItem is what onPrepareDialog(3) fetches info for, so it must be set before
   * showDialog(3); pendingTask is the running fetch. Both are cleared when a result is shown or
   * the progress dialog is cancelled. pendingItem is also saved with the instance state.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;

  /**
   * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
   * restored.
   */
  private String statusText;

  /**
   * Created on the thread that builds the activity, so runnables posted to it run on the UI
   * thread; fetch results reach the dialogs through it.
   */
  private final Handler handler = new Handler();
  /**
   * URL of the last stream whose metadata fetch failed with a bad response or bad format;
   * isNewHtml refuses to fetch that URL again. volatile makes a write from the fetch callback
   * visible to other threads.
   */
  volatile String lastBadHtml;


  /**
   * Builds the track info text for a stream and shows dialog 2. The work is posted to the handler,
   * so it runs on the UI thread even when a fetch callback calls it. It clears the pending fetch
   * and removes the progress dialog. It sets artist, album and year to empty, since stream info
   * carries none of them.
   */
  private void showTrackInfo(
          final AudioItem item,
          final TrackInfo2 info) {
    this.pendingTask = null;
    this.pendingItem = null;

    if (handler != null) {
      handler.post(
              new Runnable() {
                @Override
                public void run() {
                  Radio158720.this.removeDialog(3);

                  String shoutcastString = "";
                  // The comparison is by reference with what TrackInfo2.empty() returns. For that
                  // or null info, only the item title is shown and the statistics section stays
                  // empty.
                  if (info != null && info != TrackInfo2.empty()) {
                    String delimiter = System.getProperty("line.separator");


                    String titleString;

                    // Example: item title Morning and song title Tune give Morning, a blank line,
                    // then Tune.
                    if(info.getSongTitle().length() > 0) {
                      titleString = item.title  +
                              delimiter +
                              delimiter +
                              info.getSongTitle();
                    } else {
                      titleString = item.title;

                    }

                    Radio158720.this.trackInfoTitle = titleString;

                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate, each formatted by its own string
                    // resource.
                    shoutcastString =
                            getString(
                                    info.online != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline) +
                                    delimiter +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners) +
                                    delimiter +
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                    delimiter +
                                    getString(
                                            R.string.metadata_max_listeners,
                                            info.maxListeners) +
                                    delimiter +
                                    getString(
                                            R.string.metadata_bitrate,
                                            info.bitrate);
                  } else {
                    Radio158720.this.trackInfoTitle = item.title;
                  }


                  Radio158720.this.trackInfoShoutcast = shoutcastString;


                  Radio158720.this.trackInfoArtist = "";
                  Radio158720.this.trackInfoAlbum = "";
                  Radio158720.this.trackInfoYear = "";
                  Radio158720.this.trackInfoDescription = item.description;

                  Radio158720.this.trackInfoScrollY = 0;

                  Radio158720.this.showingTrackInfo = true;
                  Radio158720.this.showDialog(2);
                }
              });
    }
  }

  /**
   * Puts the mode on both this playlist and the service's playlist, which may be separate objects,
   * then stores its name under PLAYLIST_MODE. A null or empty message shows no toast, which is how
   * the options-menu items use it.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode and
   * the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private boolean autoPlayOnStart;
  private boolean playlistExpandable;

  /**
   * Rotation read from the default display in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
   * outside tap goes to cancelListener instead.
   */
  private void showChoiceDialog(
          String question,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(question)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when playing is reported and the service holds this playlist;
   * otherwise play shows. Example: with the service playing another playlist, true is passed in,
   * but effectivelyPlaying is false and the play button stays visible.
   */
  private void updatePlayPauseButtons(
      boolean isPlaying) {

    boolean effectivelyPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (effectivelyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (effectivelyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null URL that differs from the last failed one. Null gives false, so
   * onPrepareDialog opens the dialog without a fetch.
   */
  private boolean isNewHtml(String html) {
    boolean isNew = html != null && !html.equals(this.lastBadHtml);

    return isNew;
  }

  /**
   * Request code 50 is the return from the write-settings screen; the permission is checked
   * directly, and resultCode is not read. When the permission is granted and a request is pending,
   * the storage step runs; otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(
      int requestCode,
      int resultCode,
      Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingPermissionRequest != -1
            && this.pendingRingtoneType != -1) {
          requestStorageThenSetSound(
              this.pendingPermissionRequest,
              this.pendingRingtoneType);

        }
      } else {
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }


  /**
   * Codes 1, 2 and 3 are the ringtone, notification and alarm requests, mapped to sound types 1, 2
   * and 4. An empty grantResults array, which Android returns when a request is interrupted, sets
   * nothing. The pending request is cleared for every code, handled or not.
   */
  @Override
  public void onRequestPermissionsResult(
          int requestCode,
          String[] permissions,
          int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingRingtoneType, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingRingtoneType, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(this.pendingRingtoneType, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingPermissionRequest = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions get true without a
   * check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * One Toast is reused by showToast, so a new message replaces the text of the current toast
   * instead of queueing another.
   */
  private Toast toast = null;

  /** Helper method to show a toast message.
   *
   * @param message    The message to be displayed.
   *
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }


  /** Helper method to set the current time string.
   *
   * @param timeText    The text to be displayed.
   *
   */
  private void setCurrentTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView =
          (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * A color of -1 means take the control color from the toolbar theme's style; any other value is
   * used as is. If the theme attribute does not resolve (0), controlsColor keeps its previous
   * value. controlsTint starts as a copy and is replaced by the ThemeUtils.adjustColor result when
   * the attribute resolves. Only controlsColor is applied below, to the play, pause and stop icons
   * and to the title and time text.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarTheme =
          ThemeUtils.resolveAttr(
              this,
              R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int newColor =
            ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarTheme));
        this.controlsColor = newColor;
      }
    } else {
      this.controlsColor = color;
    }
    this.controlsTint = this.controlsColor;

    int toolbarTheme =
        ThemeUtils.resolveAttr(
            this,
            R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int newColor =
          ThemeUtils.adjustColor(
              ThemeUtils.getStyle(this, toolbarTheme),
              this.controlsColor);
      this.controlsTint = newColor;
    }

    ImageView playView =
        (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView =
        (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView =
        (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.controlsColor);
    }

    TextView currentTimeView =
        (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.controlsColor);
    }

    ImageView stopView =
        (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order: external storage is mounted, the index is valid, the item is not a live
   * stream, and it is not a ringtone (type 1) on a device without telephony. Each failure shows a
   * long toast and returns. When all pass, the item, the playlist folder and the type go to
   * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
   */
  private void setRingtoneFromItem(int itemIndex, int type) {
    String state = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      // ringtoneTypeName accepts only types 1, 2 and 4, which are the only values this method's
      // callers pass.
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
      return;
    }

    AudioItem item = null;

    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        item = playlist.getItem(itemIndex);
      }

      if (item != null) {
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!isCellularPhone() && type == 1) {
          Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
          return;
        }

        Intent intent =
            new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM",
                item);
            intent.putExtra(
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(intent);
      } else {
        Toast.makeText(
                Radio158720.this,
                R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                .show();
      }
    } else {
      Toast.makeText(
              Radio158720.this,
              R.string.error_no_playlist,
                      Toast.LENGTH_LONG)
              .show();
    }
  }

  /**
   * Stores the text in statusText before touching the view, so the status survives even when the
   * title view is absent.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;

    if (trackTitleView == null) {
      trackTitleView =
          (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Marks the track current, then asks the service to play it by index; nothing happens when the
   * service is not connected or the adapter has no item at that position. The playlist is set on
   * the service first, so the index refers to this list. Clearing trackTitleView makes
   * updatePlaybackUi rewrite the title from the now-playing text. When not yet bound, the same
   * intent binds the service, and onServiceConnected updates the controls.
   */
  private void playTrack(int position) {
    AudioItem item = null;

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // recyclerView must already exist, which onCreate ensures.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }


    if (item != null && audioService != null) {
      audioService.setPlaylist(this.playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent =
          new Intent(audioService.getPlayAction(), null, Radio158720.this, audioService.getClass());
      intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);

      startService(intent);

      this.trackTitleView = null;

      if (serviceBound) {
        updatePlaybackUi();
      } else {
        serviceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Returns radio_event.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Background pass that brings the cache service's records for each item of this playlist in line
   * with the files on disk and with the player's state. onPostExecute redraws the list when
   * anything changed. The activity field must be set before execute.
   */
  final class CacheSyncTask
      extends AsyncTask {
    Radio158720 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        // When caching is disabled, cacheFileExists stays false below. Every cached flag is then
        // cleared, and every DOWNLOADED item falls back to NONE.
        boolean updateFlags = CacheSettings.isCacheEnabled();
        boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist =
              this.activity.playlist.isSamePlaylist(
                  this.activity.audioService.getPlaylist());
          // For another playlist, AudioItem.empty() serves as the current item, and
          // isCurrentPlaylist being false already keeps the player-state update at the end of the
          // loop from running.
          AudioItem currentItem =
              isCurrentPlaylist
                  ? this.activity.audioService.getCurrentItem()
                  : AudioItem.empty();

          int count = this.activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.cacheService.isItemStored(path)) {
                CacheItem cacheItem =
                    this.activity.cacheService.getItem(path);

                // A record flagged as cached whose file is gone loses the flag.
                if (cacheItem.cached) {
                  boolean cacheFileExists = false;
                  if (updateFlags
                      && this.activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String cachePath = this.activity.cacheService.getCachedPath(cacheItem.fileName);
                    cacheFileExists = new File(cachePath).exists();
                  }
                  if (cacheFileExists == false) {
                    this.activity.cacheService.setItemFlag(
                        path,
                        false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = false;
                  if (updateFlags
                      && this.activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String cachePath = this.activity.cacheService.getCachedPath(cacheItem.fileName);
                    cacheFileExists = new File(cachePath).exists();
                  }
                  if (cacheFileExists) {
                    this.activity.cacheService.setItemFlag(
                        path,
                        true);
                  } else {
                    this.activity.cacheService.setItemState(
                        path,
                        CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;

                // QUEUED items start downloading only when auto-download is on and the item is
                // downloadable and not live. A PLAYING or STREAMING record that is not the
                // service's current item is set to STOPPED.
                if (startDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && item.type.isLiveStream() == false) {
                    this.activity.cacheService.downloadIfAbsent(
                        item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) {
                  if (isCurrentPlaylist == false || isCurrentItem == false) {
                    this.activity.cacheService.setItemState(
                        path,
                        CacheItem.CacheState.STOPPED);

                    changed = true;
                  }
                }
              }

              // The current item takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. When the service is stopped, continue skips the item
              // and changed is not set for it.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioService audioService = this.activity.audioService;
                AudioCacheService cacheService = this.activity.cacheService;

                if (audioService.isPlaying()) {
                  CacheItem.CacheState cacheState =
                      audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING;
                  cacheService.setItemState(
                      path,
                      cacheState);
                } else if (audioService.isPaused()) {
                  CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                  cacheService.setItemState(
                      path,
                      cacheState);
                } else {
                  continue;
                }

                changed = true;
              }
            }
          }
        } else {
          // Without a connected service, only the file flags are reconciled; downloads and play
          // states are left alone.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (this.activity.cacheService.isItemStored(path)) {
                CacheItem cacheItem =
                    this.activity.cacheService.getItem(path);

                if (cacheItem.cached) {
                  boolean cacheFileExists = false;
                  if (updateFlags
                      && this.activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String cachePath = this.activity.cacheService.getCachedPath(cacheItem.fileName);
                    cacheFileExists = new File(cachePath).exists();
                  }
                  if (cacheFileExists == false) {
                    this.activity.cacheService.setItemFlag(
                        path,
                        false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = false;
                  if (updateFlags
                      && this.activity.cacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String cachePath = this.activity.cacheService.getCachedPath(cacheItem.fileName);
                    cacheFileExists = new File(cachePath).exists();
                  }
                  if (cacheFileExists) {
                    this.activity.cacheService.setItemFlag(
                        path,
                        true);
                  } else {
                    this.activity.cacheService.setItemState(
                        path,
                        CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService cacheService =
              this.activity.cacheService;
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * The Boolean from doInBackground decides whether the adapter redraws.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (isCancelled()) {
        return;
      }
      if (changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * One named preferences file, holding the shuffle and repeat modes. savePlaylistState instead
   * uses getPreferences, whose file is private to this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.fenvetor.radioadultcontemporary.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Priority: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode result = null;
    if (result == null) {
      if (this.playlist != null) {
        result = this.playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;

      }
    }
    return result;
  }

  /**
   * Saves the first fully visible row, plus the playback state and current track; refreshTrackList
   * later scrolls back to listIndex. When no row is fully visible
   * (findFirstCompletelyVisibleItemPosition gives -1), 0 is saved. Nothing is saved before the
   * layout manager exists.
   */
  private void savePlaylistState() {
    int pos = -1;
    if (layoutManager != null) {
      pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);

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
   * Asks the playlist manager service to rebuild the playlist from its sources. The expander's
   * settings reach the manager through the static setCurrentPlaylist; the resource array ids, JSON
   * file name and save-after flag go as extras. A PLAYLIST_EXPANDED broadcast, or an ERROR with
   * status ERROR_EXPANDING, hides the spinner started here.
   */
  protected void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio158720_PlaylistManager.class);

    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.path =
        "Radio158720/radio_playlist_557379_504518_158720";
    expander.source =
        Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode =
        Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio158720_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio158720_track_files);
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio158720_track_titles);
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio158720_track_descriptions);
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio158720_track_types);
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
        "Radio158720_playlist.json");
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshSpinner();
  }

  /**
   * Puts the current playlist in the list, creating the adapter on the first call and swapping its
   * playlist after that, then scrolls to the saved row. With the service connected, it then
   * performs the launch auto-play once and clears both flags afterwards.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_radio158720));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is the row saved by savePlaylistState; 0 when none was saved.
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      boolean playAction = false;
      if (this.autoPlayTrack < 0) {
        if (this.autoPlayOnStart == false) {
          // With no explicit track, and auto-play already used or not wanted, only the list is
          // refreshed.
          return;
        }
        boolean playlistIsPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist());
        playAction =
            audioService.isStopped()
            || (audioService.isPaused() && playlistIsPlaying == false);
        if (playAction) {
          playTrack(0);
        }
      } else {
        // Example: launched with AutoPlayTrack 4 and a stopped service, this plays track 4.
        // autoPlayTrack then becomes -1, so a later reload does not restart it.
        boolean playlistIsPlaying =
            playlist.isSamePlaylist(audioService.getPlaylist());
        playAction =
            audioService.isStopped()
            || (audioService.isPaused() && playlistIsPlaying == false);
        if (playAction) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      this.autoPlayOnStart = false;
    }
  }

  /**
   * Track index requested by the launch intent, read only on a fresh create; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Asks the playlist manager to load the saved JSON playlist, limited by maxAge in milliseconds.
   * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent =
        new Intent(
            "com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.LOAD",
            null,
            this,
            Radio158720_PlaylistManager.class);

    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
        "Radio158720_playlist.json");
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);

    startService(intent);
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Sets up views, restores saved dialog and status state, and decides launch auto-play. It then
   * either starts loading the playlist or builds it from resources at once; the audio service is
   * bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager =
        LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio158720_activity_title);

    ViewStub viewStub =
        (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(
          R.layout.radio_controls);
      // NO_ID keeps the id of the inflated layout's root instead of replacing it.
      viewStub.setInflatedId(View.NO_ID);

      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton =
          (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView =
        (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets the RecyclerView skip relaying out itself when its items change.
    recyclerView.setHasFixedSize(true);
    layoutManager =
        new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNames.getDefaultId(this);
    }

    // True while track info is showing or still being fetched.
    boolean justResumed = false;

    // Keys match onSaveInstanceState. lastBadHtml comes back too, so a stream whose fetch failed
    // stays skipped after recreation.
    if (savedInstanceState != null) {
      this.showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      justResumed = this.showingTrackInfo;

      this.lastBadHtml =
          savedInstanceState.getString("LastBad7Html");

      this.pendingItem =
          savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        justResumed = true;
      }

      this.trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");

      this.trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText =
          savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // A restored status text is put back into the title view right away.
        setTrackTitle(this.statusText);
      }

      this.refreshSpinning =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded =
          savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // Only a fresh create reads AutoPlayTrack, so recreation after rotation does not replay the
      // launch track.
      int index =
          savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      this.autoPlayTrack = index;

      fromNotification =
          startIntent.getBooleanExtra("fromNotification", false);
    }

    // Example: a fresh launch from the notification sets this to false, so nothing starts unless
    // AutoPlayTrack names a track.
    this.autoPlayOnStart =
        savedInstanceState == null && fromNotification == false;

    // While the manager is still loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist, and only an expansion shows the spinner.
    if (Radio158720_PlaylistManager.isLoadingOrExpanding(this) == false) {
      this.playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Radio158720_track_types,
              R.array.Radio158720_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;

        // On a normal start, saved playlists up to 86400000 ms (one day) old are accepted. When
        // track info is open or being fetched, 0 is passed instead.
        loadPlaylist(
            !this.showingTrackInfo && !justResumed ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path =
            "Radio158720/radio_playlist_557379_504518_158720";
        Playlist.PlaylistExpander resourceExpander =
            expander.fromResources(
                this,
                R.array.Radio158720_track_files,
                R.array.Radio158720_track_titles,
                R.array.Radio158720_track_descriptions,
                R.array.Radio158720_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();

        playlist = resourceExpander.build();

        refreshTrackList();
      }
    } else {
      // After recreation, the flag was already restored from the bundle.
      if (savedInstanceState == null) {
        this.playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Radio158720_track_types,
                R.array.Radio158720_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }

      if (Radio158720_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
    applyToolbarColors(-1);

  }
  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio158720_activity_title);
  }
  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override protected boolean isDetailActivity() {
    return false;
  }
  @Override protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }
  @Override protected boolean isToolbarEnabled() {
    return true;
  }
  @Override public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * The menu item id carries the playlist position and the group id carries the action, both set
   * in onCreateItemContextMenu; an id of -1 goes to the base class. Group 6 opens track info
   * through dialog 3. Groups 1 to 3 start the sound-setting flow with the group number as request
   * code, skipping the settings prompt when writing is already allowed.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();

    if (index != -1) {
      int group = item.getGroupId();
      if (group != 6) {
        Intent shareIntent = null;
        boolean refreshList = false;
        // break groups leaves this labelled outer switch and reaches the final return true. A
        // plain break inside the inner switch leaves only that switch and returns true just after
        // it.
        groups:
        switch (group) {
          case 1: {
            if (this.ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                requestStorageThenSetSound(1, index);
              } else {
                requestWriteSettingsThenSetSound(1, index);
              }
              return true;
            }
            break;
          }
          case 2: {
            if (this.notificationMenuEnabled) {
              if (canWriteSettings()) {
                requestStorageThenSetSound(2, index);
              } else {
                requestWriteSettingsThenSetSound(2, index);
              }
              return true;
            }
            break;
          }
          case 3: {
            if (this.alarmMenuEnabled) {
              if (canWriteSettings()) {
                requestStorageThenSetSound(3, index);
              } else {
                requestWriteSettingsThenSetSound(3, index);
              }
              return true;
            }
            break;
          }
          case 4: {
            if (this.shareMenuEnabled) {
              if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(index);
                if (track != null) {
                  String songText = listeningToText(track);
                  // listeningToText gives an empty string for an item with neither title nor URI,
                  // so the station name is used instead.
                  if (songText.length() == 0) {
                    songText =
                            getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, this.stationId));
                  }

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, songText);
                } else {
                  Toast.makeText(
                          this,
                          R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG)
                          .show();
                }
              } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
              }

              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }
          default: {
            switch (group) {
              // Group 11 downloads the track and then plays it. The play request is wrapped in a
              // PendingIntent carrying the track index, player type, playlist id, the manager's
              // action prefix, the title, and a second PendingIntent that loads the playlist file.
              // It is handed to the cache service as the autoplay intent: directly when the cache
              // service is bound, otherwise inside a DOWNLOAD intent with AUTOPLAY set.
              case 11: {
                if (this.playlist != null) {
                  AudioItem item2play = this.playlist.getItem(index);

                  if (item2play != null && item2play.isDownloadable() && !item2play.type.isLiveStream()) {
                    int actionCode = NotificationIds.next();

                    Playlist itemList = this.playlist;
                    String itemTitle = item2play.title;
                    Intent action =
                            new Intent(
                                    "com.fenvetor.radioadultcontemporary.audio.action.PLAY",
                                    null,
                                    Radio158720.this,
                                    AudioService.class);
                    action.putExtra(
                            "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
                            index);
                    action.putExtra(
                            "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
                            3);
                    if (itemList != null) {
                      action.putExtra(
                              "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID",
                              itemList.id);
                    }
                    action.putExtra(
                            "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio158720_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && itemTitle.isEmpty() == false) {
                      action.putExtra(
                              "com.fenvetor.radioadultcontemporary.extra.TITLE",
                              itemTitle);
                    }

                    Intent loadIntent =
                        Radio158720_PlaylistManager.createLoadIntent(
                            Radio158720.this,
                            "Radio158720_playlist.json");

                    // Each PendingIntent gets its own request code from NotificationIds. With flags 0,
                    // a PendingIntent whose request code and intent match an existing one is
                    // reused with the old extras. Distinct codes keep each track index and
                    // playlist id attached to the right intent.
                    action.putExtra(
                        "com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                            Radio158720.this,
                            NotificationIds.next(),
                            loadIntent,
                            0));

                    PendingIntent playIntent =
                        PendingIntent.getService(
                            Radio158720.this,
                            actionCode,
                            action,
                            0);

                    if (playIntent != null) {
                      if (this.cacheService != null) {
                        this.cacheService.downloadFile(
                            item2play.uri,
                            false,
                            true,
                            playIntent);
                        break;
                      }
                      Intent cacheIntent =
                          new Intent(
                              "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                      cacheIntent.putExtra(
                          "com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                          item2play.uri);
                      cacheIntent.putExtra(
                          "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
                      cacheIntent.putExtra(
                          "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT",
                          playIntent);
                      startService(cacheIntent);
                      break;
                    }
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                            .show();
                    return true;
                  }
                }
                break groups;
              }
              // Group 12 downloads without playing; only downloadable, non-live items qualify, and
              // otherwise nothing happens.
              case 12: {
                if (this.playlist != null) {
                  AudioItem item2play = this.playlist.getItem(index);

                  if (item2play != null && item2play.isDownloadable() && !item2play.type.isLiveStream()) {
                    if (this.cacheService != null) {
                      this.cacheService.downloadIfAbsent(item2play.uri);
                      return true;
                    }
                    Intent downloadIntent =
                        new Intent(
                            "com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                        "com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                        item2play.uri);
                    downloadIntent.putExtra(
                        "com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                        false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              }
              // Group 13 cancels a download and needs a bound cache service.
              case 13: {
                if (this.playlist != null && this.cacheService != null) {
                  AudioItem track = this.playlist.getItem(index);
                  if (track != null) {
                    this.cacheService.cancelDownload(track.uri);
                    return true;
                  }
                }
                break groups;
              }
              // Groups 14 and 15 both play the track at index.
              case 14:
              case 15: {
                playTrack(index);
                break;
              }
              // Pause (16) and stop (17) act only when the service holds this playlist and index
              // is its current track, so the menu on any other row does nothing.
              case 16: {
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(index)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent pauseIntent =
                      new Intent(
                          this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(pauseIntent);
                  return true;
                }
                break groups;
              }
              case 17: {
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(index)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent stopIntent =
                      new Intent(
                          this.audioService.getStopAction(),
                          null,
                          this,
                          this.audioService.getClass());
                  startService(stopIntent);
                  return true;
                }
                break groups;
              }
              // Group 18 rewinds. For the current track of the service's playlist, it resets the
              // player position and the cached progress. For any other track it resets only the
              // cached progress, which needs the cache service. The list is then redrawn to show
              // the new progress.
              case 18: {
                if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                      && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.resetPosition();
                    if (this.cacheService != null) {
                      this.cacheService.setItemProgress(
                          playlist.getItemUri(index), 0);
                    }
                    refreshList = true;
                  } else if (this.cacheService != null) {
                    this.cacheService.setItemProgress(
                        playlist.getItemUri(index), 0);
                    refreshList = true;
                  }

                  if (refreshList) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              }
              // Group 19 deletes the cached file, directly through a bound cache service or
              // otherwise by a DELETE intent.
              case 19: {
                if (this.playlist != null) {
                  AudioItem track = this.playlist.getItem(index);
                  if (track != null) {
                    if (this.cacheService != null) {
                      this.cacheService.deleteCachedFile(track.uri);
                      return true;
                    }
                    Intent deleteIntent =
                        new Intent(
                            "com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                        "com.fenvetor.radioadultcontemporary.extra.FROM_URI",
                        track.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break groups;
              }
              default: {
                return super.onContextItemSelected(item);
              }
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (this.playlist != null) {
        // The track becomes pendingItem before showDialog(3), because onPrepareDialog reads it to
        // start the fetch.
        AudioItem track = this.playlist.getItem(index);
        if (track != null) {
          track.type.isLiveStream();
          this.pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Negative positions are ignored; any other position plays that track.
   */
  @Override
  public void onItemClick(
      int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the row position as item id and the action as group, the pair
   * onContextItemSelected reads back. An invalid position adds nothing. An item missing at a valid
   * position gets the generic header and no track-info entry. The ringtone entry also requires a
   * phone.
   */
  @Override
  public void onCreateItemContextMenu(
      ContextMenu menu,
      int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem track = this.playlist.getItem(position);

      if (track != null) {
        menu.setHeaderTitle(track.title);

        menu.add(
            6,
            position,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneMenuEnabled) {
        if (isCellularPhone()) {
          menu.add(
              1,
          position,
          0,
          R.string.audio_context_menu_ringtone);
        }
      }
      if (this.notificationMenuEnabled) {
        menu.add(
            2,
            position,
            0,
            R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(
            3,
            position,
            0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(
            4,
            position,
            0,
            R.string.audio_context_menu_share);
      }

    }
  }

  /**
   * Routes the control buttons. Play, pause and stop all need a connected service: play hands this
   * playlist to the service and plays its current index, while pause and stop just forward the
   * action.
   */
  @Override public void onClick(View view) {
    if (view != null){
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.playerType = 3;

          Intent startServiceIntent =
              new Intent(
                  audioService.getPlayAction(), null, Radio158720.this, audioService.getClass());

          // Example: a playlist whose current index is 2 sends TRACK_INDEX 2; without a playlist,
          // 0 is sent.
          int position =
              playlist != null ? playlist.getCurrentIndex() : 0;

          startServiceIntent.putExtra(
              "com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX",
              position);
          startServiceIntent.putExtra(
              "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
              3);
          startService(startServiceIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent startServiceIntent =
              new Intent(
                  audioService.getPauseAction(), null, Radio158720.this, audioService.getClass());
          startService(startServiceIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopServiceIntent =
              new Intent(
                  audioService.getStopAction(), null, Radio158720.this, audioService.getClass());
          startService(stopServiceIntent);
        }
      } else if (viewId == R.id.prev) {
        // If the service holds this playlist, previous and next go to the service. Otherwise only
        // this playlist's current index moves and the list is redrawn, with no playback.
        if (isPlayingThisPlaylist()) {
          Intent startServiceIntent =
            new Intent(
              audioService.getPreviousAction(), null, Radio158720.this, audioService.getClass());
          startService(startServiceIntent);
        } else {
          if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
              Radio158720.this,
              R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent startServiceIntent =
            new Intent(
              audioService.getNextAction(), null, Radio158720.this, audioService.getClass());
          startService(startServiceIntent);
        } else {
          if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                Radio158720.this,
              R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or mode
        // counts as OFF, so the first tap then turns on ONE_TRACK.
        Playlist.RepeatMode mode =
            (this.playlist != null && this.playlist.repeatMode != null)
                ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF: {
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(
                Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Managed dialogs: id 3 is the indeterminate progress shown while track info is fetched, and id
   * 2 is the track info itself; other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);

        progress.setMessage(
            getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // When a fetch is running, cancelling the progress dialog stops it and forgets the item.
        // removeDialog makes the next showDialog(3) build the dialog afresh.
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (Radio158720.this.pendingTask != null) {
                  Radio158720.this.pendingTask.cancel(true);
                  Radio158720.this.pendingTask = null;
                  Radio158720.this.pendingItem = null;
                  Radio158720.this.removeDialog(3);
                }
              }
            });

        dialog = progress;
        break;
      }
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);

        this.trackInfoView =
            factory.inflate(R.layout.audio_track_info, null);

        // Both OK and cancel clear showingTrackInfo, so the dialog is not brought back after
        // recreation.
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    Radio158720.this.showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    Radio158720.this.showingTrackInfo = false;
                  }
                })
            .create();
        break;
      }
    }

    return dialog;
  }

  /**
   * The share action is kept as an always-shown toolbar icon only when shareActionEnabled. The
   * refresh item exists only when refreshNeeded, and a spinner requested before the menu existed
   * is applied now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareActionEnabled) {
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
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops the service reference; the binding itself was already
   * released in onStop.
   */
  @Override
  protected void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Returns true for items handled here and otherwise the base class result. Repeat items need a
   * playlist. Shuffle items change the mode but still report unhandled, so the base class sees
   * them as well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Boolean wantMenuItemCaught = true;
    switch (item.getItemId()) {
      default: {
        wantMenuItemCaught = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          wantMenuItemCaught = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          wantMenuItemCaught = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          wantMenuItemCaught = false;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        wantMenuItemCaught = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        wantMenuItemCaught = false;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(
                this,
                R.string.no_current_track,
                        Toast.LENGTH_LONG)
                .show();
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      // Refresh saves the scroll position first, then rebuilds the playlist.
      case R.id.refresh: {
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Share text comes from the service's now-playing text, unless it is the no_track text, plus
      // the item's URI for a remote item. Without a service track it comes from the playlist's
      // current item, and with neither from the station name. Example: now-playing Song on a
      // remote item gives the listening_to text for Song, a space, then the URI.
      case R.id.share: {
        String songText = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          String titleText = audioService.getNowPlayingText();
          if (titleText != null && titleText.length() > 0
              && titleText.equals(getString(R.string.no_track)) == false) {
            songText = getString(R.string.listening_to, titleText);
          }
          AudioItem item2play = audioService.getCurrentItem();
          if (item2play != null && item2play.isRemote()) {
            if (songText.length() > 0) {
              songText += " ";
            }
            songText += item2play.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          AudioItem track = this.playlist.getCurrentItem();
          songText = listeningToText(track);
        }
        if (songText.length() == 0) {
          songText =
              getString(
                  R.string.listening_to,
                  StationNames.getName(this, this.stationId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, songText);

        startActivity(shareIntent);
        break;
      }
    }

    // super runs only when nothing above claimed the item.
    return wantMenuItemCaught || super.onOptionsItemSelected(item);
  }

  @Override protected void onPause() {
    super.onPause();
    // Saved on every pause, so the list position and current track outlast the activity.
    savePlaylistState();
    this.retainingInstance = false;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called before each showing of a managed dialog. For 2 it fills the track info view; for 3 it
   * starts the fetch the progress dialog waits on.
   */
  @Override
  protected void onPrepareDialog(
      int id,
      Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        // Each section (heading, divider line and text) is visible only when its string is
        // non-empty. A stream thus shows title, statistics and description, while a file shows
        // title, artist, album, year and description as available.
        if (this.showingTrackInfo) {
          if (this.trackInfoView != null) {
            TextView textView =
                (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              textView.setText(
                  this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                      ? this.trackInfoTitle
                      : getString(R.string.track_has_no_title));
            }

            View artistHeadingView =
                this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
                this.trackInfoView.findViewById(R.id.artist_line);

            textView =
                (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null
                && this.trackInfoArtist.length() > 0) {
              if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
              }

              if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
              }

              if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
              if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
              }

              if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
              }

              if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
              if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
              }

              if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
              }

              if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            View shoutcastHeadingView =
                this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
                this.trackInfoView.findViewById(R.id.shoutcast_line);

            textView =
                (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null
                && this.trackInfoShoutcast.length() > 0) {
              if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
              }

              if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
              }

              if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            View descriptionHeadingView =
                this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
                this.trackInfoView.findViewById(R.id.description_line);

            textView =
                (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null
                && this.trackInfoDescription.length() > 0) {
              if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
              }

              if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                    (ScrollView) this.trackInfoView.findViewById(
                        R.id.scrollview);
                if (scrollView != null) {
                  // Posted so the scroll happens after the dialog is laid out with its new text.
                  scrollView.post(
                      new Runnable() {
                        @Override public void run() {
                          scrollView.scrollTo(
                              0,
                              trackInfoScrollY);
                        }
                      });
                }
              }
            } else {
              if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
              }

              if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      }
      case 3: {
        // Live streams query stream metadata with MetadataFetchTask, unless this URL failed
        // before; then the dialog opens with title and description only. Other items read their
        // tags: assets through a file descriptor, anything else by URI.
        final AudioItem item2play = this.pendingItem;
        if (item2play != null) {
          if (item2play.type.isLiveStream()) {
            boolean newHtml = isNewHtml(item2play.uri);
            if (newHtml) {
              this.pendingItem = item2play;
              MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                @Override
                public void onResult(TrackInfo2 info) {
                  showTrackInfo(item2play, info);
                }

                @Override
                public void onError(String url, int code) {
                  // Only a bad response (-1) or bad format (-3) is recorded; a network failure is
                  // worth another try.
                  if (code == -1 || code == -3) {
                    lastBadHtml = url;
                  }
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(listener);
              this.pendingTask = task;
              task.execute(item2play.uri);
            } else {
              showTrackInfo(item2play, TrackInfo2.empty());
            }
          } else {
            this.pendingItem = item2play;

            // Runs when tags arrive; null tags leave artist, album and year empty, so those
            // sections are hidden.
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo tags) {
                pendingTask = null;
                pendingItem = null;
                removeDialog(3);
                trackInfoTitle = item2play.title;
                trackInfoArtist = (tags != null) ? tags.artist : "";
                trackInfoAlbum = (tags != null) ? tags.album : "";
                trackInfoYear = (tags != null) ? tags.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item2play.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item2play.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                this.pendingTask = task;

                try {
                  AssetFileDescriptor afd;
                  // The asset path is the playlist folder, a slash, then the item URI, or the URI
                  // alone without a folder. Example: folder tracks and URI a.mp3 open
                  // tracks/a.mp3.
                  String fileName = item2play.uri;
                  String basePath = this.playlist != null ? this.playlist.folder : null;
                  String filePath = fileName;
                  if (basePath != null && !"".equals(basePath)) {
                        filePath = basePath + "/" + filePath;
                  }
                  afd = getAssets().openFd(filePath);
                  task.execute(afd);
                } catch (IOException ex) {
                  ex.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;

                  if (handler != null) {
                    handler.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            showTrackInfo(item2play, TrackInfo2.empty());
                          }
                        });
                  }
                }
            } else {
            	UrlMetadataTask task = new UrlMetadataTask(listener);
            	this.pendingTask = task;
            	task.execute(item2play.uri);
            }
          }
        } else {
          // With no item to fetch, the progress dialog is removed and an error toast is shown,
          // both posted to run after this call returns.
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    Radio158720.this.removeDialog(3);
                    showToast(
                        getString(R.string.error_could_not_get_selected_item));
                  }
                });
          }
        }
        break;
      }
    }
  }

  /**
   * On return from the stopped state, an expandable playlist gets its ad reloaded and is re-synced
   * with the manager. EXPANDED status expands again, SAVED loads the saved file if it is under a
   * day old, and other statuses do nothing.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status =
          Radio158720_PlaylistManager.getStatus(
              this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(
            86400000L);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live scroll view only
   * while track info is showing; otherwise TrackInfoScrollY is not written and onCreate uses 0.
   */
  @Override public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (this.pendingItem != null) {
      savedInstanceState.putParcelable(
        "GettingTrackInfo",
        this.pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if (this.showingTrackInfo) {
      if (this.trackInfoView != null) {
        View view =
            this.trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          this.trackInfoScrollY = view.getScrollY();
          savedInstanceState.putInt(
              "TrackInfoScrollY",
              this.trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString(
        "TrackInfoDescription",
        this.trackInfoDescription);

    savedInstanceState.putBoolean(
        "StartProgressWhenActionReady",
        refreshSpinning);

    savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);

    savedInstanceState.putBoolean(
        "PlaylistIsExpandable",
        this.playlistExpandable);

    savedInstanceState.putString("StatusText", this.statusText);

  }

  /**
   * Binds AudioService with a START intent; BIND_AUTO_CREATE creates the service if it is not
   * running. Until the connection arrives on a first start, audioService is null, so the final
   * updatePlaybackUi call changes nothing.
   */
  @Override
  protected void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    if (this.serviceBound == false && this.serviceBinding == false) {
      this.serviceBinding = true;
      Intent startServiceIntent =
          new Intent(
            "com.fenvetor.radioadultcontemporary.audio.action.START",
            null,
            this,
            AudioService.class);
      startServiceIntent.putExtra(
            "com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE",
            3);

      bindService(
          startServiceIntent,
          this.audioConnection,
          Context.BIND_AUTO_CREATE);
    }

    // The service's state, now-playing text, position, track and error broadcasts all go to one
    // AudioServiceReceiver.
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
          "com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
      filter.addAction(
          "com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
      filter.addAction(
          "com.fenvetor.radioadultcontemporary.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    // Playlist manager results: loaded, not loaded, saved, expanded and error.
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.
            playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the sync task, unbinds the service, unregisters all three receivers, stops the blink
   * and hides the spinner.
   */
  @Override protected void onStop() {
    super.onStop();

    if (this.playlistExpandable) {
      if (Radio158720_PlaylistManager.isSavingOrExpanding(this) == false) {
        savePlaylist();
      }
    }

    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }


    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Blinking starts again from onServiceConnected after the next onStart binds the service.
    if (this.progressBlinker != null) {
      this.progressBlinker.stop();
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }

    // Nulling trackTitleView makes the next updatePlaybackUi set the title again, and both views
    // are looked up afresh.
    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshSpinner();
  }

  /**
   * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
   * intent is sent, along with the JSON file name to write.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.action.SAVE",
            null,
            this,
            Radio158720_PlaylistManager.class);
    intent.putExtra(
        "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
        "Radio158720_playlist.json");
    Radio158720_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * -1 means no swatch, and the bar keeps its color. The title text color goes to
   * applyToolbarColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(
      int swatchColor,
      int swatchTitleTextColor) {
    if (swatchColor != -1) {
      this.barColor = swatchColor;
      LinearLayout controlLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(this.barColor);
      }
    }

    applyToolbarColors(swatchTitleTextColor);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * If the menu is not built yet, the request is stored in refreshSpinning, which
   * onCreateOptionsMenu replays and which is saved across recreation. Once the spinner is applied,
   * the flag is cleared.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Also cancels a spinner request still waiting for the menu.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    refreshSpinning = false;
  }

  /**
   * True when the service holds a playlist matching this one, whether or not audio is playing;
   * handlers use it to ignore playback of another playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Refreshes the controls only when the service holds this playlist. The title is written only
   * while trackTitleView is null, as after playTrack or onStop cleared it. While playing, the
   * progress loop is started 1000 ms later.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        if (audioService.hasCurrentTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            if (timeCurrentView != null) {
              timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Without a
   * title the URI is used. The result is wrapped in the listening_to string; empty text stays
   * empty, so callers fall back to the station name.
   */
  private String listeningToText(AudioItem item) {
    String subtext = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        // The third part of the text is the item's year.
        String shoutcastText = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcastText = shoutcastText != null && shoutcastText.length() > 0;

        if (hasAlbum || hasArtist || hasShoutcastText) {
          String text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasShoutcastText) {
              text += ", " + shoutcastText;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasShoutcastText) {
              text += ", " + shoutcastText;
            }
          } else {
            // Example: title Song with only year 1999 gives Song (1999).
            if (hasShoutcastText) {
              text += shoutcastText;
            }
          }
          title = text;
          title += ")";
        }

        // Remote items also carry their URI, after a space.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        subtext = title;
      } else {
        String relativePath = item.uri;
        if (relativePath != null && relativePath.length() > 0) {
          subtext = item.uri;
        }
      }
    }

    return subtext.length() > 0 ? getString(R.string.listening_to, subtext) : "";
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service without losing the place. Callers
   * assign this.playlist = newList first, so isEqualTo compares the service's list with the new
   * one. If the service holds a different playlist, nothing changes. For the same playlist in
   * another form, the current index moves over and the playback state is copied. With no old list,
   * the new one is simply set.
   */
  private void attachPlaylistToService(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.prepare();
        if (oldList.isEqualTo(this.playlist) == false) {
          if (oldList.isSamePlaylist(newList) == false) {
            return;
          }
          int index = oldList.getCurrentIndex();
          // The old index is kept if it still points at the service's current item. Otherwise that
          // item is looked up in the new list by identity, then by URI. Example: old index 3 holds
          // X but the service plays Y; Y is found at 5 in the new list, so 5 becomes current. An
          // index isValidIndex rejects is not applied.
          if (index == -1
              || AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()) == false) {
            AudioItem track =
                audioService.getCurrentItem();
            if (track != null) {
              index =
                  newList.indexOf(track);
              if (index == -1) {
                index = newList.indexOfUri(track.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }

        newList.playbackState =
            audioService.getPlaybackState();
      }

      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * Applies service broadcasts to the controls, but only while the service holds this playlist, so
   * playback of another playlist never touches this screen.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingThisPlaylist() == false) {
        return;
      }

      if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");

        intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
        // The STATE extra holds a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        // Playing, Preparing and Stopped stop the blink and show the time, while Paused starts it.
        // Each state change then redraws the list so the rows reflect the new state.
        switch (state) {
          case Playing: {
            Radio158720.this.updatePlaybackUi();
            Radio158720.this.updatePlayPauseButtons(true);

            if (Radio158720.this.progressBlinker != null) {
              if (Radio158720.this.timeCurrentView != null) {
                Radio158720.this.progressBlinker.stop();
                Radio158720.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }
          case Preparing: {
            if (Radio158720.this.audioService != null) {
              Radio158720.this.setTrackTitle(audioService.getNowPlayingText());
            }

            Radio158720.this.updatePlayPauseButtons(true);

            if (Radio158720.this.progressBlinker != null) {
              if (Radio158720.this.timeCurrentView != null) {
                Radio158720.this.progressBlinker.stop();
                Radio158720.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (Radio158720.this.seekBar != null) {
              Radio158720.this.seekBar.setProgress(0);
            }
            Radio158720.this.setCurrentTimeText("0:00");
            break;
          }
          case Paused: {
            Radio158720.this.updatePlayPauseButtons(false);

            if (Radio158720.this.progressBlinker != null) {
              Radio158720.this.progressBlinker.start();
            }
            break;
          }
          case Stopped: {
            if (Radio158720.this.seekBar == null) {
              Radio158720.this.seekBar =
                  (SeekBar) Radio158720.this.findViewById(R.id.seekbar);
            }
            if (Radio158720.this.seekBar != null) {
              Radio158720.this.seekBar.setProgress(0);
            }
            Radio158720.this.setCurrentTimeText("0:00");
            Radio158720.this.updatePlayPauseButtons(false);

            if (Radio158720.this.progressBlinker != null) {
              if (Radio158720.this.timeCurrentView != null) {
                Radio158720.this.progressBlinker.stop();
                Radio158720.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            // On stop the title is cleared, unless it already shows the no_track text.
            if (Radio158720.this.statusText != null
                && !Radio158720.this.statusText.equals(getString(R.string.no_track))) {
              Radio158720.this.setTrackTitle("");
            }
            break;
          }
        }

        RecyclerView.Adapter adapter = Radio158720.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio158720.this.seekBar != null) {
          int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
          Radio158720.this.seekBar.setProgress(position);
          Radio158720.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
          Radio158720.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String titleText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text that arrives while stopped is blanked, unless
        // the title already reads no_track, matching the Stopped handling.
        if (titleText == null || titleText.length() == 0) {
          titleText = getString(R.string.no_track);
        } else {
          if(Radio158720.this.audioService != null){
            AudioService.PlaybackState state = Radio158720.this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Stopped
                && Radio158720.this.statusText != null
                && !Radio158720.this.statusText.equals(getString(R.string.no_track))) {
              titleText = "";
            }
          }
        }
        Radio158720.this.setTrackTitle(titleText);

      } else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title.
        String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
      case 1: {
        return getString(R.string.ringtone);
      }
      case 2: {
        return getString(R.string.notification_sound);
      }
      case 4: {
        return getString(R.string.alarm_sound);
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
  }

  /**
   * Receives playlist manager results. A loaded or expanded list replaces this playlist with
   * repeat OFF and the current shuffle mode, is attached to the service, and refreshes the list,
   * which may start launch auto-play.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service is connected and holds
        // either no playlist or one matching the old list. In that case the service is then
        // pointed at the new list, even if attachPlaylistToService left it alone.
        boolean wasPlaying =
            Radio158720.this.audioService != null
                && (Radio158720.this.audioService.getPlaylist() == null
                    || Radio158720.this.audioService.getPlaylist().isSamePlaylist(
                        Radio158720.this.playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read from the old playlist, so the user's shuffle choice carries over; for example,
        // SHUFFLE on the old list gives SHUFFLE on the loaded one.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio158720_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshTrackList();

          // A loaded list is saved straight back through the manager.
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(Radio158720.this.playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if (audioService != null) {
            // As on service connect, a paused playlist starts blinking again once it is shown.
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState()
                  == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                  progressBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved playlist, the list is rebuilt from its sources, and the spinner
        // shows until PLAYLIST_EXPANDED arrives.
        expandPlaylist();
      } else if ("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying =
            Radio158720.this.audioService != null
                && (Radio158720.this.audioService.getPlaylist() == null
                    || Radio158720.this.audioService.getPlaylist().isSamePlaylist(
                        Radio158720.this.playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio158720_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshTrackList();

          if (wasPlaying) {
            audioService.setPlaylist(Radio158720.this.playlist);
            audioService.playerType = 3;
          }
        }

        // Hidden even when no playlist came back.
        hideRefreshSpinner();
      } else if ("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenvetor.radioadultcontemporary.Radio158720.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only an expansion error stops the spinner; save and load errors change nothing here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
          }
        }
      }
    }
  }
}
