/*
 * Runs one radio screen: it shows a station playlist in a RecyclerView with play, pause and stop
 * controls, and drives a bound AudioService through intents and direct calls. The playlist is
 * built from resource arrays, either on the spot or through the Radio158699_PlaylistManager
 * service, which loads, expands and saves a JSON copy and reports back by local broadcasts.
 * PlaylistManagerReceiver then installs the new list and reconciles it with whatever the player
 * holds. onStart binds the player and registers the receivers, and onStop saves, unbinds and
 * unregisters in the reverse direction. The fields playlist, audioService and audioCacheService
 * are shared by every handler. Context-menu actions cover track info, sharing, caching and setting
 * a track as ringtone, notification or alarm sound behind permission prompts.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio158699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog cycle: DIALOG_GET_TRACK_INFO is
	 * the progress dialog whose preparation starts the metadata fetch, and DIALOG_TRACK_INFO shows
	 * the collected fields once the fetch reports back.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from codes 1 to 3, which are media types sent through requestPermissions.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	private static boolean firstLaunch = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Stays -1 until onCreate fills it from StationNames; it names the station in share messages
	 * when no track text is available.
	 */
	int defaultStation = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry the chosen media type (1 to 3) and track
	 * position across the asynchronous permission prompts; -1 means nothing is pending, and every
	 * outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * ARGB white at alpha 0xdf until applyToolbarTheme replaces it with the theme or swatch text
	 * color used to tint the controls.
	 */
	private int textColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle; it is kept even when the view is missing, saved in the
	 * instance state, and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
	 * called; onStart binds only when both are false, and onStop unbinds when either is true so a
	 * bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	/**
	 * The showingTrackInfo flag and the trackInfo* strings hold the contents of the track-info
	 * dialog so onPrepareDialog can fill it and onSaveInstanceState can carry it over a
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * Background fetch behind the progress dialog; it is cancelled when that dialog is cancelled
	 * or the activity is destroyed, and cleared by the result callbacks.
	 */
	TrackInfoTask infoTask;
	/**
	 * True when the resource arrays describe a list that must be expanded through the manager
	 * service; only then is the list saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; whichever of refreshList
	 * or onServiceConnected first has both a list and a service plays track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it mirrors playlistExpandable
	 * and is saved in the instance state.
	 */
	private boolean needRefresh;
	/**
	 * Flipped on each blink tick; the tick applies the current value and then inverts it, so the
	 * time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index asked for by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private PlaylistCacheTask playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Connection to the player: on connect it stores the service, refreshes the controls, resumes
	 * the pause blink, reconciles playlists and performs any pending auto-play exactly once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The reference held by the binder can yield null, so every use below tests
			// audioService before touching it.
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			// onStop stops the blinker, so a player still paused on this list gets its blink
			// restarted here after rebinding.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}

			// If the player already holds the same list, its instance is adopted so its current
			// index and state win and the adapter is pointed at it; if the player holds nothing or
			// an empty list, ours is handed over; a different non-empty list is left playing
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0) {
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						@SuppressWarnings("unchecked")
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins over the fresh-start request.
				// Both flags are cleared so that a later rebind does not play again. Auto-play starts
				// only when the player is stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Asks the manager service to read the JSON copy with the given maximum age in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.LOAD", null, this, Radio158699_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158699_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Builds an empty skeleton list carrying the current shuffle mode, repeat OFF and the class
	 * name as id, publishes it as the manager's current list, then starts the EXPAND action with
	 * the resource arrays; the result comes back as PLAYLIST_EXPANDED, which stops the animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158699_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio158699/radio_playlist_557379_504518_158699";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist newList = expander.build();
		// The skeleton is published before the service is started, so the service finds it already
		// in place when it handles the intent.
		Radio158699_PlaylistManager.setCurrentPlaylist(newList);

		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158699_track_files);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158699_track_titles);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158699_track_descriptions);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158699_track_types);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158699_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Publishes the UI list as the manager's current list before starting SAVE, the same order
	 * expandPlaylist uses; the PLAYLIST_SAVED broadcast that follows triggers no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.action.SAVE", null, this, Radio158699_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158699_playlist.json");
		Radio158699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the list to the RecyclerView, creating the adapter the first time and swapping its
	 * list afterwards, restores the scroll row saved by savePlaybackState, then performs pending
	 * auto-play when the player is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this,
				playlist,
				R.layout.audio_list_row_radio158699));
		} else {
			@SuppressWarnings("unchecked")
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The row saved in onPause, defaulting to 0 when never saved; for example a saved 7
			// scrolls row 7 into view.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play needs both the list and the service; when the service is still unbound this
		// does nothing and onServiceConnected performs it later. A stopped player, or one paused
		// on another list, is the only case where play starts.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				//
				//	Play the track requested by the launching intent.
				//
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				//
				//	Fresh start: play the first track unless the player is busy with this list.
				//
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
			} else
				return;

			// Reached from either auto-play branch, so autoPlayPending is cleared even when the
			// explicit track was the one handled; with no request at all the method returned
			// above.
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the list cursor, then plays only when the adapter yields an item at that index and the
	 * service is bound: the list is handed to the player and a play intent with TRACK_INDEX is
	 * started, binding as well if the connection is down.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		@SuppressWarnings("unchecked")
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem pl = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (pl != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
			startService(intent);

			// refreshPlaybackUi rewrites the title only while trackTitleView is null, so clearing
			// it forces the new track's now-playing text to be shown.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml, the last stream whose metadata fetch
	 * failed with a bad response or format; null gives false, so such streams skip the fetch.
	 */
	private boolean isNewHtml(String html) {
		if (html == null)
			return false;
		if (!html.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Builds the share or status text: title followed by the non-empty parts among album, artist
	 * and year in brackets, the item's uri appended for remote items, all wrapped in the
	 * listening_to string. An item without a title yields its uri instead.
	 */
	private String listeningToText(AudioItem song) {
		String metadataText = "";
		if (song != null) {
			String title = song.title;
			if (title == null || title.length() <= 0) {
				String station = song.uri;
				if (station != null && station.length() > 0)
					metadataText = song.uri;
			} else {
				String album = song.album;
				String artist = song.artist;
				String year = song.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title Song, no album, artist A and year 1999 gives "Song (A, 1999)";
				// album X alone gives "Song (X)"; none of the three leaves the plain title.
				if (hasAlbum || hasArtist || hasYear) {
					String track = title + " (";

					if (hasAlbum) {
						track += album;

						if (hasArtist)
							track += ", " + artist;
						if (hasYear)
							track += ", " + year;
					} else {
						if (hasArtist) {
							track += artist;
							if (hasYear)
								track += ", " + year;
						} else if (hasYear)
							track += year;
					}

					track += ")";

					title = track;
				}
				if (song.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += song.uri;
				}
				metadataText = title;
			}
		}
		// Empty metadata gives an empty string, so that callers fall back to the station name.
		return (metadataText.length() > 0 ? getString(R.string.listening_to, metadataText) : "");
	}

	/**
	 * Negative positions, such as the RecyclerView no-position value -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the media types, 4
	 * sharing, and the ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Updates the title, elapsed time and play/pause buttons only when the player holds this list;
	 * a position of -1 shows "0:00", and while playing the progressUpdater is scheduled after 1000
	 * ms and keeps rescheduling itself.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int newProgress = audioService.getPosition();
				if (newProgress != -1)
					setCurrentTimeText(TimeFormatter.format(newProgress));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// A player busy with a different list counts as not playing here, so the play button stays
		// available for this list.
		isPlaying &= isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Exactly one of play and pause is visible: pause while playing, play otherwise.
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}


		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the text first so it survives even when the title view is not inflated yet; the view
	 * is looked up once and cached until onStop drops it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	//
	//	Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
	//
	private void checkPermissionAndSetMedia(int mediaType, int position) {
		// The pending pair is stored before any prompt because the dialog and permission callbacks
		// finish the work later from these fields; with permission already held, the media is set
		// at once and the pair cleared.
		this.pendingRequestCode = mediaType;
		this.pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog goes first only when the platform says one should be shown;
			// otherwise the permission request goes straight out with the media type as its
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//
				//	Let's be nice and explain why we need the permission...
				//
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										//
										//	Let's request permission.
										//
										ActivityCompat.requestPermissions(Radio158699.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							} },
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							});
			} else {
				//
				//	Just request the permission.
				//
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						mediaType);
			}
		} else {
			//
			//	We've already got permission.
			//
			switch (mediaType) {
				case 1:
					setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsMedia(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows an explanation, and on OK opens the system write-settings screen for this package with
	 * startActivityForResult; onActivityResult then rechecks the grant and resumes with the stored
	 * pair, while Cancel or dismissal clears it.
	 */
	private void requestWriteSettingsPermission(int mediaType, int position) {
		this.pendingRequestCode = mediaType;
		this.pendingTrackIndex = position;
		//
		//	Let's be nice and explain why we need the permission...
		//
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//
								//	Let's request permission.
								//
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI must name this app's own package so the settings
								// screen opens on its entry.
								intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					} },
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here; when granted and both pending values are
		// set, the flow moves on to the storage permission check, otherwise the pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					checkPermissionAndSetMedia(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back-button or outside-touch dismissal, which fires neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has telephony; each failure
	 * shows its own toast, and success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsMedia(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getMediaTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getMediaTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getMediaTypeName(int type) {
		int typeNameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	static private String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * One Toast instance is reused, so a new message replaces the shown text instead of queuing
	 * another toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action: 1 to 3 media types, 4 share,
	 * 6 info, 11 download then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
	 * stop, 18 reset progress, 19 delete the cached file. A case that breaks out of the switch
	 * still returns true.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						String message = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								message = listeningToText(audioItem);
								// An empty listening-to text falls back to naming the default
								// station.
								if (message.length() == 0)
									message = getString(R.string.listening_to, StationNames.getName(this, defaultStation));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 16:
					// Pause and stop act only when the player holds this list and the chosen row
					// is its current track; otherwise the event is still consumed with no effect.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				// Resets a track's saved progress: for the playing track the player position is
				// reset too, and the cache record's progress is set to 0 whenever the cache
				// service is bound; the rows are redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updateUI = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							audioService.resetPosition();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							updateUI = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							updateUI = true;
						}
						if (updateUI) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// With the cache service bound the call is direct; otherwise the same
							// request goes to AudioCacheService as an intent, which also starts
							// it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadIfAbsent(audioItem.uri);
								return true;
							} else {
								Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Builds a PendingIntent that plays this position once the download
							// finishes, carrying the playlist id, manager prefix, title and a
							// nested PendingIntent that reloads the JSON list. Each PendingIntent
							// gets its own NotificationIds.next() request code so they do not
							// replace each other.
							int notificationId = NotificationIds.next();
							Playlist list = playlist;
							String audioTitle = audioItem.title;
							Intent parentIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
							parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
							parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
							if (list != null)
								parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", list.id);
							parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158699_PlaylistManager.getActionPrefix());
							if (audioTitle != null && !audioTitle.isEmpty())
								parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", audioTitle);
							Intent loadIntent = Radio158699_PlaylistManager.createLoadIntent(this, "Radio158699_playlist.json");
							parentIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, parentIntent, 0);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
					break;

				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					return true;

				// Ringtone, notification and alarm all need the write-settings grant first, then
				// the storage permission inside checkPermissionAndSetMedia.
				case 1:
					if (ringtoneEnabled) {
						//
						//	Setting a ringtone needs the write-settings permission first.
						//
						if (canWriteSettings())
							checkPermissionAndSetMedia(1, position);
						else
							requestWriteSettingsPermission(1, position);

						return true;
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							checkPermissionAndSetMedia(2, position);
						else
							requestWriteSettingsPermission(2, position);

						return true;
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							checkPermissionAndSetMedia(3, position);
						else
							requestWriteSettingsPermission(3, position);

						return true;
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own getPreferences file that keeps list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Takes the UI list's shuffle mode, else the player's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode defaultPlaylistMode = null;
		if (defaultPlaylistMode == null) {
			if (playlist != null)
				defaultPlaylistMode = playlist.shuffleMode;
			else if (audioService != null)
				defaultPlaylistMode = audioService.getShuffleMode();
			else
				defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return defaultPlaylistMode;
	}

	/**
	 * Applies the mode to both the UI list and the player's list, which may be different objects,
	 * persists its name with a synchronous commit, then shows the optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist currentList;
		if (audioService != null)
			currentList = audioService.getPlaylist();
		else
			currentList = null;
		if (currentList != null)
			currentList.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same pattern as setPlaylistMode, but the player receives the change through its own setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}


	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Radio158699_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Radio");
	}

	/**
	 * Saves the first fully visible row, the list's playback state name and its current index; a
	 * -1 row, as happens when no row is fully visible, is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Gate for most UI updates: the player must be bound and hold the same list as the UI.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//
	//	Hands the playlist to the player. If the player already holds the same
	//	list, the player's current track and state are carried over.
	//
	private void syncServicePlaylist(Playlist newList) {
		// Nothing happens without a player or a new list; when the player holds nothing yet, the
		// list is simply handed over.
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				// If the player's list is not equal to the UI list, it must at least be the same
				// list, else the player is left alone. The player's index is kept when it still
				// points at its current item; otherwise the item is searched in the new list by
				// identity, then by uri, for example index 4 becoming 6 after expansion reorders
				// tracks.
				if (currentList.isEqualTo(playlist) == false) {
					if (currentList.isSamePlaylist(newList) == false)
						return;

					int trackIndex = currentList.getCurrentIndex();
					if (trackIndex == -1 || AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newList.indexOfUri(currentItem.uri);
						} else
							trackIndex = -1;
					}
					// An index not found (-1) leaves the new list's cursor where it was.
					if (newList.isValidIndex(trackIndex))
						newList.setCurrentIndex(trackIndex);
				}
				// The new list takes over the player's playback state so the rows show what is
				// really playing.
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Cache index file loaded by the cache service once it connects.
	 */
	private final static String FILENAME = "Radio158699_cache.dat";

	/**
	 * On connect the cache service is told its current file first and then loads this screen's
	 * file unless already cached; disconnect clears the bound flag and helper.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotCached(FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheHelper;
	private AudioService audioService;
	private Playlist playlist;

	/**
	 * Blinks the elapsed time while paused; every path that stops it also forces the label back to
	 * VISIBLE so it is not left hidden mid-blink.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		// A swatch color of -1 leaves the controls background unchanged; the text color is handled
		// separately.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchTitleTextColor);
	}

	//
	//	A color of -1 falls back to the text color of the toolbar theme.
	//
	private void applyToolbarTheme(int swatchTitleTextColor) {
		// textColor tints the play, pause and stop icons and the title and time labels;
		// themedColor is derived from it through the toolbar style.
		if (swatchTitleTextColor == -1) {
			final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				textColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
		} else
			textColor = swatchTitleTextColor;

		themedColor = textColor;
		final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			themedColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), textColor);


		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(textColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected final void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, decides on
	 * auto-play, then either asks the manager service for the list or builds it on the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Local flag, also true when a fetch was in progress at save time, so a recreated screen
		// reloads its list with a maximum age of 0.
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio158699_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls stub must be inflated before the play, pause and stop lookups below,
			// which would otherwise find nothing.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStation == -1)
			defaultStation = StationNames.getDefaultId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				showingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean playNow = false;
		if (intent != null) {
			// -1 means no explicit track was requested. A recreated activity does not read it again.
			autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			// A launch from a notification suppresses the fresh-start auto-play.
			playNow = intent.getBooleanExtra("fromNotification", false);
		}
		if (savedInstanceState == null && ! playNow)
			this.autoPlayPending = true;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will reach the receiver registered in onStart. A recreated screen keeps its restored
		// flags, and a running expansion gets its animation back.
		if (!Radio158699_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158699_track_types, R.array.Radio158699_track_files);

			if (this.playlistExpandable) {
				this.needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed while track info is showing or being
				// fetched.
				long maxAge = ((this.showingTrackInfo || showingTrackInfo) ? 0 : 86400000L);
				loadPlaylist(maxAge);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays
				// and shown at once; auto-play then waits for the service connection.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio158699/radio_playlist_557379_504518_158699";
				Playlist.PlaylistExpander tracks = expander.fromResources(
						this,
						R.array.Radio158699_track_files,
						R.array.Radio158699_track_titles, R.array.Radio158699_track_descriptions,
						R.array.Radio158699_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getDefaultPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null)
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158699_track_types, R.array.Radio158699_track_files);
			if (Radio158699_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * The share item is pinned as an action or removed; the refresh item is kept only when
	 * needRefresh is set, and an animation requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Saving here, not only in onStop, keeps the scroll row for refreshList even when the
		// activity is recreated.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Binds the player with a START intent unless already bound or binding, and registers each of
	 * the three local receivers once; onStop unregisters them and sets them back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;

			Intent startServiceIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);

			bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until the player is bound and holds this list; onServiceConnected refreshes
		// again.
		refreshPlaybackUi();
	}

	/**
	 * Written by the stream fetch callback and read in onPrepareDialog; it is saved across
	 * recreation.
	 */
	volatile String lastBadHtml;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected final void onUserLeaveHint() {
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters receivers, stops the blink, and drops cached views so they
	 * are looked up again after a restart.
	 */
	@Override
	protected final void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio158699_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		if (progressBlinker != null)
			progressBlinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so its callback cannot show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The track-info scroll position is read from the live dialog only while it is showing; the
	 * other fields are saved as they are.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed here: a last status of EXPANDED re-expands, SAVED
		// reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio158699_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * removeDialog in the cancel path drops the cached dialog so the next showDialog builds and
	 * prepares a fresh one. The info dialog keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		String message;

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				} );
				dialog = progressDialog;
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag stops onSaveInstanceState from reopening the dialog
						// after recreation.
						showingTrackInfo = false;
					}
				} );
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				} );
				AlertDialog adb = builder.create();
				dialog = adb;
				break;
			}

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO, each of artist, album, year, stream stats and description is shown
	 * with its heading and separator only when non-empty; a missing title shows the no-title
	 * string.
	 */
	@Override
	protected final void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView text_view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text_view != null) {
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0)
							text_view.setText(getString(R.string.track_has_no_title));
						else
							text_view.setText(this.trackInfoTitle);
					}

					View line = trackInfoView.findViewById(R.id.artist_heading);
					View sep1 = trackInfoView.findViewById(R.id.artist_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (line != null)
							line.setVisibility(View.GONE);
						if (sep1 != null)
							sep1.setVisibility(View.GONE);
						if (text_view != null)
							text_view.setVisibility(View.GONE);
					} else {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (sep1 != null)
							sep1.setVisibility(View.VISIBLE);
						if (text_view != null) {
							text_view.setText(this.trackInfoArtist);
							text_view.setVisibility(View.VISIBLE);
						}
					}

					line = trackInfoView.findViewById(R.id.album_heading);
					sep1 = trackInfoView.findViewById(R.id.album_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (line != null)
							line.setVisibility(View.GONE);
						if (sep1 != null)
							sep1.setVisibility(View.GONE);
						if (text_view != null)
							text_view.setVisibility(View.GONE);
					} else {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (sep1 != null)
							sep1.setVisibility(View.VISIBLE);
						if (text_view != null) {
							text_view.setText(this.trackInfoAlbum);
							text_view.setVisibility(View.VISIBLE);
						}
					}

					line = trackInfoView.findViewById(R.id.year_heading);
					sep1 = trackInfoView.findViewById(R.id.year_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (line != null)
							line.setVisibility(View.GONE);
						if (sep1 != null)
							sep1.setVisibility(View.GONE);
						if (text_view != null)
							text_view.setVisibility(View.GONE);
					} else {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (sep1 != null)
							sep1.setVisibility(View.VISIBLE);
						if (text_view != null) {
							text_view.setText(this.trackInfoYear);
							text_view.setVisibility(View.VISIBLE);
						}
					}

					line = trackInfoView.findViewById(R.id.shoutcast_heading);
					sep1 = trackInfoView.findViewById(R.id.shoutcast_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (line != null)
							line.setVisibility(View.GONE);
						if (sep1 != null)
							sep1.setVisibility(View.GONE);
						if (text_view != null)
							text_view.setVisibility(View.GONE);
					} else {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (sep1 != null)
							sep1.setVisibility(View.VISIBLE);
						if (text_view != null) {
							text_view.setText(this.trackInfoShoutcast);
							text_view.setVisibility(View.VISIBLE);
						}
					}

					line = trackInfoView.findViewById(R.id.description_heading);
					sep1 = trackInfoView.findViewById(R.id.description_line);
					text_view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (line != null)
							line.setVisibility(View.GONE);
						if (sep1 != null)
							sep1.setVisibility(View.GONE);
						if (text_view != null)
							text_view.setVisibility(View.GONE);
					} else {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (sep1 != null)
							sep1.setVisibility(View.VISIBLE);
						if (text_view != null) {
							text_view.setText(this.trackInfoDescription);
							text_view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has been laid out,
								// when the saved offset can actually be reached.
								scrollView.post(new Runnable(){
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			// Preparing the progress dialog starts the fetch: live streams use MetadataFetchTask
			// unless the URL already failed, assets read a file descriptor through AssetInfoTask,
			// and other items go to UrlMetadataTask.
			case DIALOG_GET_TRACK_INFO:
				if (this.trackInfoItem != null) {
					final AudioItem item = this.trackInfoItem;

					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.uri) == false) {
							showTrackInfo(item, TrackInfo2.empty());
							return;
						}

						this.trackInfoItem = item;

						MetadataFetchTask.ResultListener callback =
							new MetadataFetchTask.ResultListener() {
								@Override
								public final void onResult(TrackInfo2 info) {
									removeDialog(DIALOG_GET_TRACK_INFO);
									showTrackInfo(item, info);
								}

								@Override
								public final void onError(String url, int code) {
									// A bad response (-1) or bad format (-3) is not asked again;
									// a network failure (-2) is worth another try.
									if (code == -1 || code == -3)
										lastBadHtml = url;
									infoTask = null;
									trackInfoItem = null;

									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							};

						MetadataFetchTask streamTask = new MetadataFetchTask(callback);
						this.infoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						this.trackInfoItem = item;

						TrackInfoCallback callback =
							new TrackInfoCallback() {
								@Override
								public final void onTrackInfo(TrackInfo info) {
									removeDialog(DIALOG_GET_TRACK_INFO);
									infoTask = null;
									trackInfoItem = null;
									trackInfoTitle = item.title;
									trackInfoArtist = (info != null) ? info.artist : "";
									trackInfoAlbum = (info != null) ? info.album : "";
									trackInfoYear = (info != null) ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.infoTask = assetTask;
							try {
								String track = item.uri;
								String assetFolder = (this.playlist != null ? this.playlist.folder : null);
								// Example: folder music and uri a.mp3 open music/a.mp3; an empty
								// or null folder opens the uri as given.
								if (assetFolder != null && !"".equals(assetFolder))
									track = assetFolder + "/" + track;
								AssetFileDescriptor afd = this.getAssets().openFd(track);

								assetTask.execute(afd);
							} catch (IOException ioex) {
								ioex.printStackTrace();

								this.infoTask = null;
								trackInfoItem = null;

								// Removal is posted because this runs inside the preparation of
								// the very dialog being removed.
								if (handler != null) {
									handler.post(new Runnable(){
										public final void run() {
											trackInfoItem = null;
											infoTask = null;

											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						} else {
							UrlMetadataTask urlTask = new UrlMetadataTask(callback);
							this.infoTask = urlTask;

							urlTask.execute(item.uri);
						}
					}
				} else {
					// Without a stored item, as after a recreation that saved none, the progress
					// dialog is removed on the next message loop.
					if (handler != null) {
						handler.post(new Runnable(){
							public final void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	//
	//	Without a menu item yet, the animation starts once the menu is created.
	//
	private void startRefreshAnimation() {
		// The refresh item's action view becomes a progress layout.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Clearing the flag keeps onCreateOptionsMenu from restarting an animation that was
		// already stopped.
		startProgressWhenReady = false;
	}

	/**
	 * Items not handled here, or handled with wasHandled left false such as shuffle, are passed to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;
		Playlist.RepeatMode repeat;
		Playlist.ShuffleMode mode;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				AudioItem item1 = null;
				String message = "";
				// The player's now-playing text is preferred unless empty or equal to the no_track
				// string, with a remote item's uri appended; else the list's current item is
				// described; else the default station is named.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String metadataText;
					metadataText = audioService.getNowPlayingText();
					if (metadataText != null && metadataText.length() > 0 && !metadataText.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, metadataText);
					item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (message.length() > 0)
								message += ' ';
							message += item1.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						item1 = playlist.getCurrentItem();
						message = listeningToText(item1);
					}
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this, defaultStation));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				} else
					wasHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				} else
					wasHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				} else
					wasHandled = false;
				break;

			//
			//	Shuffle changes are still passed on to the base class.
			//
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				wasHandled = false;
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				wasHandled = false;
				break;

			default:
				wasHandled = false;
				break;
		}

		if (wasHandled == false) {
			if (super.onOptionsItemSelected(item) == true)
				return(true);
			return(false);
		} else
			return(true);
	}

	/**
	 * Play hands the current list to the player and plays its current index, or 0 without a list.
	 * Previous and next go to the player only when it holds this list; otherwise they move the
	 * list cursor and redraw the rows.
	 */
	@Override
	public void onClick(View currentView) {
		if (currentView != null) {
			switch (currentView.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(playIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(stopIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE with a toast.
					if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null repeat mode
					// counts as OFF.
					Playlist.RepeatMode repeat = ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
					switch (repeat) {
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
							return;
					}
				}
				break;
			}
		}
	}

	/**
	 * Accepts both the success and error broadcasts of SetRingtoneService; neither triggers any UI
	 * change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad into the same container used in onCreate once the base class
		// signals a delayed load.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Ignores every broadcast while the player holds another list. The STATE extra must be a
	 * PlaybackState name; each state adjusts buttons, time and blinker, and the rows are redrawn
	 * after any state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

				switch (playbackState) {
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track
						// string.
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					}

					case Playing:
					{
						refreshPlaybackUi();

						updatePlayButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only if already looked up; the time label is updated
				// either way.
				if (seekBar != null) {
					int newProgress = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newProgress);
					setCurrentTimeText(TimeFormatter.format(newProgress));
				} else {
					int newProgress = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newProgress));
				}
			} else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metadataText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped, new text is blanked
				// unless the title currently shows no_track.
				if (metadataText == null || metadataText.length() == 0) {
					metadataText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						//
						//	Don't display anything if not playing
						//
						metadataText = "";
					}
				}
				setTrackTitle(metadataText);
			} else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's list with repeat OFF and the current shuffle
	 * mode; LOADED also saves it and refreshes the controls, NOT_LOADED falls back to expansion,
	 * and an expansion error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the UI list is replaced, so it compares the player's list with
				// the old UI list.
				boolean attachedToPlayer = false;
				if (audioService != null) {
					//
					//	The audio player doesn't yet have a playlist or it matches
					//	what is in the UI.
					//
					attachedToPlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist newPlaylist = Radio158699_PlaylistManager.getCurrentPlaylist();
				boolean newPlaylistLoaded = (newPlaylist != null);
				if (newPlaylistLoaded) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();
					if (attachedToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}

			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachedToPlayer = false;
				if (audioService != null) {
					//
					//	The audio player doesn't yet have a playlist or it matches
					//	what is in the UI.
					//
					attachedToPlayer = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist newPlaylist = Radio158699_PlaylistManager.getCurrentPlaylist();
				boolean newPlaylistLoaded = (newPlaylist != null);
				if (newPlaylistLoaded) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (attachedToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.radioadultcontemporary.Radio158699.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Local string shadowing the field; it must be a PlaylistStatus name.
				String statusText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs every 1000 ms while the player is playing, writing the position to the seek bar when
	 * present and to the time label; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newProgress = audioService.getPosition();
					if (newProgress != -1) {
						seekBar.setProgress(newProgress);
						setCurrentTimeText(TimeFormatter.format(newProgress));
					} else {
						seekBar.setProgress(newProgress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int newProgress = audioService.getPosition();
					if (newProgress != -1)
						setCurrentTimeText(TimeFormatter.format(newProgress));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Called from the fetch callback or from onPrepareDialog, so the dialog swap is posted to the
	 * handler. Stream stats fill the stats section and the song title is added to the item title
	 * after a blank line; the empty marker is recognised by identity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (info != null &&
							info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						String title = info.getSongTitle();
						if (title.length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + title;
						else
							trackInfoTitle = audioItem.title;
						String listeners;
						if (info.online != 0)
							listeners = getString(R.string.metadata_status_online);
						else
							listeners = getString(R.string.metadata_status_offline);
						listeners += newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = listeners;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the player's
	 * state, returning whether the rows need redrawing; the activity field must be set before
	 * execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio158699 activity;

		@Override
		protected final Object doInBackground(final Object[] ignored) {
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(false);
			}

			boolean updateAdapter = false;
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean liveCacheEnabled = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// AudioItem.empty() stands for no current track when the player holds another
				// list, so no row matches it.
				AudioItem currentTrack = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

				int count = activity.playlist.size();
				String url;
				for (int index = 0; index < count && isCancelled() == false; index++) {
					AudioItem playlistTrack = activity.playlist.getItem(index);

					if (playlistTrack == null)
						continue;

					url = playlistTrack.uri;
					boolean isPlaying = playlistTrack.isSameAs(currentTrack);

					// A record flagged as cached loses the flag if caching is off or its file is
					// gone; an unflagged record in state DOWNLOADED is flagged when the file
					// exists, else reset to NONE.
					if (activity.audioCacheService.isItemStored(url)) {
						CacheItem obj = activity.audioCacheService.getItem(url);
						if (obj.cached == true) {
							//
							//	Clear the downloaded flag if caching is off or the cached file is gone.
							//
							boolean fileExists = (cacheEnabled && activity.audioCacheService != null && obj.fileName != null && obj.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(obj.fileName)).exists() : false);
							if (fileExists == false) {
								activity.audioCacheService.setItemFlag(url, false);
								updateAdapter = true;
							}
						} else {
							if (obj.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (cacheEnabled && activity.audioCacheService != null && obj.fileName != null && obj.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(obj.fileName)).exists() : false);
								if (fileExists)
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								updateAdapter = true;
							}
						}

						CacheItem.CacheState state = obj.state;
						// With auto-download on, queued downloadable tracks that are not live
						// streams are downloaded; otherwise a PLAYING or STREAMING state left on a
						// track the player is not on becomes STOPPED.
						if (liveCacheEnabled && state == CacheItem.CacheState.QUEUED) {
							if (playlistTrack.isDownloadable()) {
								if (!playlistTrack.type.isLiveStream())
									activity.audioCacheService.downloadIfAbsent(playlistTrack.uri);
							}
						} else {
							if (state == CacheItem.CacheState.PLAYING ||
							    state == CacheItem.CacheState.STREAMING) {
								if (sameList == false || isPlaying == false) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
						}
					}
					//
					//	Mirror the player's state on the track it is playing.
					//
					if (sameList == false || isPlaying == false)
						continue;

					// The player's current track gets STREAMING, PLAYING or PAUSED; any other
					// player state leaves it unchanged.
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming())
							activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
						else
							activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
					} else if (activity.audioService.isPaused()) {
						activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
					} else
						continue;

					updateAdapter = true;
				}
			} else {
				// Without a bound player only the file checks run.
				int count = activity.playlist.size();
				for (int index = 0; index < count && isCancelled() == false; index++) {
					AudioItem playlistTrack = activity.playlist.getItem(index);
					
					if (playlistTrack == null)
						continue;

					String url = playlistTrack.uri;

					if (activity.audioCacheService.isItemStored(url)) {
						CacheItem obj = activity.audioCacheService.getItem(url);
						if (obj.cached == true) {
							//
							//	Clear the downloaded flag if caching is off or the cached file is gone.
							//
							boolean fileExists = (cacheEnabled && activity.audioCacheService != null && obj.fileName != null && obj.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(obj.fileName)).exists() : false);
							if (fileExists == false) {
								activity.audioCacheService.setItemFlag(url, false);
								updateAdapter = true;
							}
						} else {
							if (obj.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (cacheEnabled && activity.audioCacheService != null && obj.fileName != null && obj.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(obj.fileName)).exists() : false);
								if (fileExists)
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								updateAdapter = true;
							}
						}
					}
				}
			}

			return new Boolean(updateAdapter);
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		/**
		 * Runs on the UI thread and redraws the rows only when the pass was not cancelled and
		 * changed something.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateAdapter = (Boolean)result;
			if (super.isCancelled() == false && updateAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
