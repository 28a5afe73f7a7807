/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded, expanded and
 * saved by Radio158702_PlaylistManager. The results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the new playlist in both the list adapter and the
 * service. AudioServiceReceiver turns the service's state, position, now-playing and error
 * broadcasts into button, title, timer and blink updates, but only while the service is playing
 * this playlist. The long-press menu adds track info dialogs, sharing, and setting a track as
 * ringtone, notification or alarm sound, gated by the write-settings and storage permissions.
 * Binding, receivers and the refresh spinner are set up in onStart and torn down in onStop, so
 * they must stay paired.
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

/**
 * Activity that is also the click, item-click and context-menu listener for its own controls and
 * PlaylistAdapter rows, so every user action lands in this one class.
 */
public class Radio158702 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Station id used for the fallback share text. -1 means unset; onCreate fills it from
	 * StationNames.getDefaultId when it is still -1.
	 */
	int themeId = -1;

	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Current playlist. */
	private Playlist playlist;

	// Context menu groups.
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_TONE = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * Group ids for context menu items. The menu item id carries the playlist index and the group
	 * id picks the action. onCreateItemContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups; onContextItemSelected also handles the others.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CLEAR = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Dialog ids.
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Ids for the managed-dialog API. showDialog builds a dialog in onCreateDialog once, and
	 * onPrepareDialog runs on every show. removeDialog discards it so the next show builds it
	 * again.
	 */
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	// Permission request codes.
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These codes serve three purposes: the requestCode of runtime permission requests, the value
	 * kept in pendingRequestCode, and the case labels in setAsSoundWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_TONE = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/** Request code for the write settings screen. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Intent request codes.
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, pendingRingtoneType holds the playlist index passed to
	 * setAsSoundWithPermission and requestWriteSettingsPermission. Both fields at -1 mean no
	 * ringtone request is waiting for a permission result.
	 */
	private int pendingRingtoneType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Handlers for RingtoneManager.
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * All three receivers are registered in onStart only when the field is null, and onStop
	 * unregisters them and nulls the fields. That keeps each receiver registered at most once per
	 * start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Audio state and control receiver. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Toolbar color. */
	private int toolbarColor;

	/** Player type to use for control activity. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new status message replaces the text of the one
	 * already on screen instead of queuing behind it.
	 */
	private Toast toast = null;

	/** Current text color. */
	private int textColor = 0xDFFFFFFF;

	/** Text color for items derived from main text color. */
	private int derivedColor = 0xDFFFFFFF;

	/** Audio service binding. */
	private AudioService audioService;
	/**
	 * serviceBinding marks a bindService call whose onServiceConnected has not yet arrived.
	 * onStart binds only when both flags are false, which avoids a second bind while the first is
	 * in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by audioCacheConnection. While it is null, the download and delete context actions fall
	 * back to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private CacheLoader pendingLoader;

	/** Capabilities of this device. */
	private boolean ringtoneEnabled = false;
	/**
	 * Context menu options for ringtone, notification and alarm are offered only when their flag
	 * is true. Sharing is enabled by default, and shareMenuEnabled also decides whether the
	 * toolbar share action is kept.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// UI elements.
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;

	/** Various flags. */
	private boolean retainingInstance;
	/**
	 * Whether the track info dialog is up. It is saved across recreation and cleared by the
	 * dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * autoPlayPending is true only on a fresh launch not opened from a notification.
	 * refreshInProgress means the refresh spinner should start once the menu item exists.
	 * needRefreshAction keeps the refresh menu item for expandable playlists.
	 */
	private boolean autoPlayPending;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/** Track to play automatically. */
	private int autoPlayTrack = -1;

	// Track info values.
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog's description. onSaveInstanceState reads it from the
	 * live ScrollView, and onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched behind the progress dialog. It is saved as a Parcelable so
	 * a recreated activity can resume the fetch, and it is cleared when the fetch finishes or is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Holds the last live-stream source whose status page was bad; isNewHtmlSource skips a
	 * fetch whose uri equals it. It is volatile so a value written from the info callback is seen
	 * by later reads.
	 */
	volatile String lastBadHtml;

	// Track info tasks.
	private PlaylistCacheTask cacheTask;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * each result path sets it back to null.
	 */
	TrackInfoTask loadTask;

	/**
	 * Shared by every instance of this activity. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
	private static boolean autoStart = true;

	/** Current status text. */
	private String statusText;

	/** Refresh action item. */
	private MenuItem refreshMenuItem;

	/** Display rotation at startup. */
	private int displayRotation = -1;

	/** Blink controller. */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		// Each run flips currentTimeView between visible and invisible, so repeated runs from
		// BlinkTimer make the timer blink while playback is paused. blinkState is read before it
		// is flipped, so the first run shows the view.
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/** Blink state. */
	private boolean blinkState = false;

	/** Handler for progress. */
	private final Handler handler = new Handler();

	/** Audio actions. */
	private static final String AUDIO_ACTION = "com.fenvetor.radioadultcontemporary.audio.action";

	// Save/restore keys.
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys for onSaveInstanceState and onCreate. The two sides must use the same key for
	 * each value or the restored field silently falls back to its default.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Sets up views and restores saved state. It then either builds the playlist from resources at
	 * once or asks the playlist manager to load it. Playback itself waits until both the playlist
	 * and the bound service exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158702_activity_title);

		// Swaps the stub for the standard radio control bar. setInflatedId(NO_ID) keeps the stub's
		// own id, music_controls, on the inflated bar, which onToolbarSwatchReady later looks up
		// to color.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			// Inflate with standard media buttons.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if(stubInflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set button listeners.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each button is optional. A layout without it gets no listener and later visibility
		// changes skip it.
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that the list's own size does not change with its
		// content, so updates skip a full layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Falls back to the default station id only when no value has been set yet.
		if(themeId == -1)
		{
			themeId = StationNames.getDefaultId(this);
		}

		boolean hasGetTrackInfo = false;

		// Restore any saved activity state.
		if(savedInstanceState != null)
		{
			// Restoring after recreation. Fields not present in the Bundle come back as false,
			// null or 0.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			// A saved pending track means an info fetch was running. hasGetTrackInfo then forces a
			// fresh playlist load, with max age 0, below.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(pendingTrack != null)
			{
				hasGetTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			// The spinner cannot be shown before onCreateOptionsMenu, so the saved flag tells that
			// method to start it.
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean startedFromNotification = false;
		if(intent != null)
		{
			// A requested track index is honoured only on a fresh launch; after recreation it is
			// -1 so the same track is not started twice.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Whether to automatically start playlist or not.
		autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

		// Check if playlist needs to be loaded.
		if(!Radio158702_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158702_track_types, R.array.Radio158702_track_files);
			// An expandable playlist is loaded through the manager service, and the result arrives
			// later as a broadcast. Otherwise the playlist is built here from the resource arrays
			// and shown at once.
			if(playlistExpandable)
			{
				// Load + expand or load + save.
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Max age drops to 0 when a track
				// info dialog is showing or was being fetched.
				long maxAge = (showingTrackInfo || hasGetTrackInfo) ? 0L : 24 * 60 * 60 * 1000L; // 1 day.
				loadPlaylist(maxAge);
			}
			else
			{
				// Build from existing assets.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built synchronously from the track files, titles, descriptions and types arrays.
				// Repeat mode starts OFF and shuffle follows getShuffleMode. The class name serves
				// as the playlist id that isSamePlaylist checks can compare.
				expander.path = "Radio158702/radio_playlist_557379_504518_158702";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio158702_track_files, R.array.Radio158702_track_titles, R.array.Radio158702_track_descriptions, R.array.Radio158702_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			// Still loading or expanding => check current status.
			if(savedInstanceState == null)
			{
				// Check if playlist is expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio158702_track_types, R.array.Radio158702_track_files);
				// While the manager is busy, only a fresh launch recomputes these flags. After
				// recreation the values restored from the Bundle stand.
				needRefreshAction = playlistExpandable;
			}

			// Check if expanding.
			if(Radio158702_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, startRefreshAnimation only records
				// refreshInProgress, and onCreateOptionsMenu starts the spinner later.
				startRefreshAnimation();
			}
		}

		// This screen uses the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of display rotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Only the starting rotation is recorded here.
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the control color from the toolbar theme until
		// onToolbarSwatchReady supplies a real color.
		applyToolbarTheme(-1);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is not older than
	 * maxAgeMillis. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
	 * makes PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.action.LOAD", null, this, Radio158702_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158702_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A late ad load fills the same content ad slot that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The result depends on the shared static helper, not on instance state.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio158702_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * -1 means no background swatch: the control bar keeps its color and only the icons and text
	 * are recolored.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int menuColor)
	{
		// Adjust palette for all controls and backgrounds.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(menuColor);
	}

	/**
	 * Called on return from the system write-settings screen. If the permission is now granted,
	 * the saved ringtone request is retried; if not, it is dropped so a later result cannot act on
	 * it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					// Try setting ringtone again.
					setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With menuColor -1, the color comes from the toolbar theme. If that attribute resolves to 0,
	 * textColor keeps its previous value, starting at 0xDFFFFFFF. The play, pause and stop icons
	 * are tinted with SRC_IN, and the title and time text are recolored.
	 */
	private void applyToolbarTheme(int menuColor)
	{
		if(menuColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				Context themeStyleId = ThemeUtils.getStyle(this, themeId);
				menuColor = ThemeUtils.getThemeColor(themeStyleId);
				textColor = menuColor;
			}
		}
		else
		{
			textColor = menuColor;
		}

		// derivedColor starts equal to textColor and is adjusted through the toolbar theme when
		// one resolves.
		derivedColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			Context themeStyleId = ThemeUtils.getStyle(this, themeId);
			derivedColor = ThemeUtils.adjustColor(themeStyleId, textColor);
		}

		// Set all control icons and text to new text color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if(titleText != null)
		{
			titleText.setTextColor(textColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if(timeText != null)
		{
			timeText.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, then
	 * scrolls to the saved listIndex. Autoplay runs only when both playlist and audioService
	 * exist, so whichever of this call and onServiceConnected comes second starts the track.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		// Initialize list adapter.
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio158702);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore current position.
		SharedPreferences prefs = Radio158702.this.getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playing if requested.
		if(playlist == null || audioService == null)
		{
			return;
		}

		// A requested track is played only when the service is stopped, or paused on another
		// playlist. If the service is paused on this same playlist, the user's paused track is
		// left alone, and the request is still consumed by setting -1.
		if(autoPlayTrack >= 0)
		{
			// Automatically play requested track.
			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// The same rule covers the first-track autoplay below.
			if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
			{
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else
		{
			// Only respond if autoplay is pending.
			if(!autoPlayPending)
			{
				return;
			}

			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
			{
				int index = 0;
				playTrackAt(index);
			}
		}

		// Cleared on both autoplay paths, so a later playlist refresh does not restart playback.
		autoPlayPending = false;
	}

	/**
	 * Builds the two managed dialogs. They are filled in onPrepareDialog, which runs on every
	 * showDialog, so content set here would go stale.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
				// Use inflated layout for track info dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(Radio158702.this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								// Clearing the flag on OK or cancel stops a saved state from
								// reopening the dialog after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			case GET_TRACK_INFO_DIALOG_ID: {
				// Show progress and get track info.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and drops the dialog, so
						// it must be rebuilt for the next fetch.
						if(loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingTrack = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The TRACK_INFO branch fills the dialog from the trackInfo fields. The GET_TRACK_INFO branch
	 * starts the fetch for pendingTrack: stream metadata for live streams, embedded tags for
	 * assets, and header metadata for remote files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// A null or empty title shows the "no title" string instead of a blank
						// line.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine1 = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section, made of a heading, a divider line and a text, is
					// shown only when its value is non-empty and otherwise set to GONE. The same
					// pattern repeats for album, year, stream status and description.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine1 != null)
						{
							artistLine1.setVisibility(View.VISIBLE);
						}
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine1 != null)
						{
							artistLine1.setVisibility(View.GONE);
						}
						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine1 = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine1 != null)
						{
							albumLine1.setVisibility(View.VISIBLE);
						}
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine1 != null)
						{
							albumLine1.setVisibility(View.GONE);
						}
						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine1 = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine1 != null)
						{
							yearLine1.setVisibility(View.VISIBLE);
						}
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine1 != null)
						{
							yearLine1.setVisibility(View.GONE);
						}
						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine1 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine1 != null)
						{
							shoutcastLine1.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine1 != null)
						{
							shoutcastLine1.setVisibility(View.GONE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine1 = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine1 != null)
						{
							descriptionLine1.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the dialog's layout pass. Scrolling
							// before layout would be clamped to 0.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine1 != null)
						{
							descriptionLine1.setVisibility(View.GONE);
						}
						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GET_TRACK_INFO_DIALOG_ID:
				final AudioItem getInfoItem = pendingTrack;
				if(getInfoItem != null)
				{
					// The metadata fetch is skipped for a stream whose status page already failed
					// with a bad response or format; the dialog then shows only the track's own
					// title and description.
					if(getInfoItem.type.isLiveStream())
					{
						// Live stream: fetch stream metadata unless this source failed last time.
						if(isNewHtmlSource(getInfoItem.uri))
						{
							// A live stream finishes in showTrackInfo, which clears loadTask and
							// pendingTrack and swaps the progress dialog for the info dialog.
							pendingTrack = getInfoItem;
							MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(TrackInfo2 trackinfo)
								{
									showTrackInfo(getInfoItem, trackinfo);
								}

								@Override
								public void onError(String url, int code)
								{
									// A bad response (-1) or bad format (-3) is stored, so the next
									// request for that same source goes straight to empty info. A
									// network failure (-2) is worth another try.
									if(code == -1 || code == -3)
									{
										lastBadHtml = url;
									}
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							loadTask = metadataTask;
							metadataTask.execute(new String[]{ getInfoItem.uri });
						}
						else
						{
							// Known-bad source: the info is shown at once with empty metadata, so
							// the title comes from the item.
							showTrackInfo(getInfoItem, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrack = getInfoItem;
						// Used by both the asset and the URL task. A null tags object gives empty
						// artist, album and year, and the stream status section stays empty for
						// plain files.
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo tags)
							{
								loadTask = null;
								pendingTrack = null;
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
								trackInfoTitle = getInfoItem.title;
								trackInfoArtist = (tags != null) ? tags.artist : "";
								trackInfoAlbum = (tags != null) ? tags.album : "";
								trackInfoYear = (tags != null) ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = getInfoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG_ID);
							}
						};
						if(getInfoItem.isAsset())
						{
							// Asset file.
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							loadTask = assetTask;
							try
							{
								// Must include subfolder from playlist because getAsset*() does not know about subfolders.
								String assetFile = getInfoItem.uri;
								// Asset paths get the playlist folder in front; for example,
								// folder "music" with uri "a.mp3" opens "music/a.mp3". A null or
								// empty folder leaves the uri as it is.
								String relativePath = (playlist != null ? playlist.folder : null);
								if(relativePath != null && !"".equals(relativePath))
								{
									assetFile = relativePath + "/" + assetFile;
								}
								AssetFileDescriptor asset = getAssets().openFd(assetFile);
								assetTask.execute(new AssetFileDescriptor[]{ asset });
							}
							catch(IOException e)
							{
								// A missing asset still ends in the info dialog, with empty
								// metadata, rather than leaving the progress dialog spinning.
								e.printStackTrace();
								loadTask = null;
								pendingTrack = null;

								// Give up and show what is known about the track.
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(getInfoItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							// Remote media file - get metadata from headers.
							UrlMetadataTask urlTask = new UrlMetadataTask(callback);
							loadTask = urlTask;
							urlTask.execute(new String[]{ getInfoItem.uri });
						}
					}
				}
				else
				{
					// Nothing to fetch, just dismiss the progress dialog.
					if(handler != null)
					{
						// No pending track, so there is nothing to fetch. The removal is posted so
						// it runs after the current showDialog call has returned.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * False for a null source or one equal to lastBadHtml, and true for anything else.
	 */
	private boolean isNewHtmlSource(String htmlSource)
	{
		return (htmlSource != null && !htmlSource.equals(lastBadHtml));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to a restart. EXPANDED means the manager has an expanded
		// playlist, so it is expanded again; SAVED reloads the file with a one-day max age. Other
		// statuses do nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio158702_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000L; // 1 day.
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards. The result arrives as PLAYLIST_EXPANDED, which installs the playlist and stops
	 * the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio158702_PlaylistManager.class);
		// The expander settings match those onCreate uses for a local playlist, so the rebuilt
		// playlist keeps the same id and isSamePlaylist still matches the service's copy.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio158702/radio_playlist_557379_504518_158702";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The template playlist goes through the manager's static setter, not inside the intent.
		Radio158702_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158702_track_files);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158702_track_titles);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158702_track_descriptions);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158702_track_types);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158702_playlist.json");
		// Requests a save after expanding, so the next launch can load the JSON file instead of
		// expanding again.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show activity indicator - will be pending until request is processed.
		startRefreshAnimation();
	}

	/**
	 * With the menu item present, the progress view is shown now and nothing stays pending.
	 * Without it, refreshInProgress is set so onCreateOptionsMenu can start the spinner once the
	 * item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean refreshPending = false;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
		{
			// Menu not created yet, start when it is.
			refreshPending = true;
		}
		// refreshInProgress is therefore true only while the spinner is waiting for the menu,
		// which matches the save key START_PROGRESS_WHEN_ACTION_READY.
		refreshInProgress = refreshPending;
	}

	/**
	 * Removes the progress view if any and clears the pending flag, so a recreated menu does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		// Disable animation regardless.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Binds the audio service and registers the three local receivers, then updates the controls
	 * from whatever service state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service now.
		if(!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent serviceIntent = new Intent(AUDIO_ACTION + ".START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Receive audio service broadcasts.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until onServiceConnected runs, audioService is null and this leaves the controls as they
		// are.
		updatePlaybackUi();
	}

	/**
	 * Set when the activity is about to be recreated for a configuration change; onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Note we are retaining instance.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog, the pending fetch, the refresh flags and the status text so
	 * onCreate can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a fetch is pending; a missing key restores as null.
		if(pendingTrack != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog view, because trackInfoScrollY is
		// updated only here and in onPrepareDialog.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				// Save final scroll position before pausing.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Saved status.
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		// Saved so a recreated activity keeps the refresh menu item and the expandable flag
		// without asking the manager again.
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position and playback state to the activity's preferences each time the
	 * screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save current position.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, unbinds the service, unregisters the receivers, and stops the blink and the
	 * refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save state only.
		if(playlistExpandable && !Radio158702_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is saving or expanding, so this save does not compete with
			// a write already under way.
			savePlaylist();
		}
		// The cache check is cancelled because its results are only useful to a visible list.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service.
		if(serviceBound || serviceBinding)
		{
			// serviceBinding is reset along with serviceBound, so the next onStart binds again. A
			// bind still in flight is unbound here too.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister for broadcasts.
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear stale references.
		trackTitleView = null;
		progressBar = null;

		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		if(blinkController != null)
		{
			blinkController.stop();
		}
		if(currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch so its callback does not try to show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		// Cleared here; the value that matters across recreation was already written in
		// onSaveInstanceState.
		pendingTrack = null;

		// Clear service reference.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shared preferences file for shuffle and repeat modes. It is separate from getPreferences,
	 * the per-activity file that holds listIndex.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks the time view up lazily because onCreate does not, and skips the update if the layout
	 * has no such view.
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// Save/restore playback state and position.

	private void savePlaybackState()
	{
		// Does nothing when no layout manager exists, since the list position cannot be read.
		if(layoutManager != null)
		{
			// -1 means no row is completely visible; position 0 is saved instead so refreshAdapter
			// scrolls to the top.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == -1)
			{
				pos = 0;
			}
			SharedPreferences prefs = Radio158702.this.getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", pos);
					if(playlist != null)
					{
						// Playback state and current index are stored only when a playlist exists;
						// listIndex is written either way. commit writes synchronously before
						// onPause returns.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Save current playlist.
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.action.SAVE", null, this, Radio158702_PlaylistManager.class);
		// The manager takes the playlist from setCurrentPlaylist, so the static must be set before
		// the SAVE request is handled.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158702_playlist.json");
		Radio158702_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Player state
	
	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds the same playlist as this screen. The
		// receivers and controls use this to ignore playback of other playlists.
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Updates the title, timer and play/pause buttons from the service. It does nothing while the
	 * service is unbound or busy with another playlist.
	 */
	private void updatePlaybackUi()
	{
		// Update track name and timer.
		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				// The title is pulled from the service only when trackTitleView is null.
				// playTrackAt and onStop clear that view, so their next update re-reads the
				// now-playing text.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 means unknown and shows as 0:00.
				if(pos != -1)
				{
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					setCurrentTime("0:00");
				}

				if(audioService.isPlaying())
				{
					if(currentTimeView != null)
					{
						// Starts the one-second progress loop while playing; progressUpdater keeps
						// rescheduling itself until playback stops.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				// Player reset.
				setCurrentTime("0:00");
			}

			// Show play/pause as needed.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Runs every 1000 ms while the service is playing and posts itself again through the seek bar
	 * or the time view. Once the service is no longer playing, the loop ends after one last
	 * update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(progressBar != null)
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						progressBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						progressBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Keep updating.
					if(audioService.isPlaying())
					{
						// With a seek bar present, the loop is posted on the seek bar; otherwise
						// on the time view.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTime("0:00");
					}

					// Keep updating.
					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the text survives recreation
		// through onSaveInstanceState.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows exactly one of play and pause. playing is forced false when the service is on another
	 * playlist, so this screen then offers play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Hide play or pause button.
		playing = playing && isPlayingPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Marks the track current in the playlist, hands the playlist to the service, and sends the
	 * service's play action with TRACK_INDEX. An index for which the adapter returns no item, or
	 * an unbound service, sends nothing.
	 */
	private void playTrackAt(int index)
	{
		// Go to the start of the track.
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so the adapter must already hold this playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			// Autostart is turned off before the play intent, so the service plays only the
			// requested track.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Stop current track and play new track.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			
			// Reset text until Service loads the new track.
			trackTitleView = null;
			// If the connection dropped, startService keeps the service alive and the rebind
			// restores audioService. Otherwise the controls update at once.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Clears the pending fetch, then posts the dialog swap to handler, which belongs to the
	 * activity's thread, so callers need not be on that thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clear pending task and track.
		loadTask = null;
		pendingTrack = null;

		// On UI thread, refresh content and display track info dialog.
		if(handler != null)
		{
			// The post is skipped when handler is null, and then no dialog appears.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					String line1, line2;
					// Only the exact empty instance, compared by reference, or null takes the
					// title-only path.
					if(info == null || info == TrackInfo2.empty())
					{
						String title = item.title;
						line1 = title;
						line2 = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");
						String trackInfo = info.getSongTitle();
						// With a song title the first line becomes the item title, a blank line
						// and the song: "Station", newline, newline, "Song". With an empty song
						// title it is the item title alone.
						if(trackInfo.length() > 0)
						{
							trackInfo = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfo = item.title;
						}
						line1 = trackInfo;
						// Stream status, listener counts and bitrate, one per line, are shown in
						// the dialog's stream section.
						line2 =
							getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are cleared because stream metadata replaces them.
					trackInfoTitle = line1;
					trackInfoShoutcast = line2;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	// Playlist adapter callback.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// An invalid index or missing playlist leaves the menu empty. Each item added below uses
		// the row index as its item id, which onContextItemSelected reads back.
		if(playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Options.
		if(ringtoneEnabled)
		{
			// The ringtone option also needs a phone radio.
			if(hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		// Notification, alarm and share options depend only on their flags.
		if(notificationEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION_TONE, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	// Playlist adapter callback.
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if(index < 0)
		{
			return;
		}

		// Play selected track.
		playTrackAt(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	// Context menu action.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist index set in onCreateItemContextMenu; -1 marks a submenu
		// heading, which goes to the superclass.
		int index = menuItem.getItemId();
		if(index == -1)
		{
			// Submenu heading.
			return super.onContextItemSelected(menuItem);
		}
		// The group id selects the action. Groups not listed fall through to the superclass.
		int groupId = menuItem.getGroupId();
		switch(groupId)
		{
			case CONTEXT_MENU_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						// Both branches set pendingTrack and show the progress dialog;
						// onPrepareDialog then picks the right fetch for the item type.
						if(item.type.isLiveStream())
						{
							pendingTrack = item;
							showDialog(GET_TRACK_INFO_DIALOG_ID);
						}
						else
						{
							pendingTrack = item;
							showDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				}
				break;

			case CONTEXT_MENU_RINGTONE:
			{
				if(ringtoneEnabled)
				{
					// Write-settings access is checked first; the storage permission is handled
					// inside setAsSoundWithPermission.
					if(canWriteSettings())
					{
						setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				break;
			}

			case CONTEXT_MENU_NOTIFICATION_TONE:
			{
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_TONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_TONE, index);
					}
				}
				break;
			}

			case CONTEXT_MENU_ALARM_SOUND:
			{
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setAsSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
					}
				}
				break;
			}

			case CONTEXT_MENU_SHARE:
			{
				if(shareEnabled)
				{
					String listeningTo = null;
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							listeningTo = buildListeningText(item);
							// An item with neither title nor uri gives empty text, so the share
							// uses the station name instead.
							if(listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeId));
							}

							// Share track.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// Only downloadable items that are not live streams qualify. A missing playlist or
				// item does nothing.
				if(playlist != null)
				{
					final AudioItem item = playlist.getItem(index);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// The play intent is wrapped in a PendingIntent and handed to the cache
						// service, which fires it when the download completes, so playback of this
						// index starts then.
						int requestCode = NotificationIds.next();
						Playlist downloadPlaylist = playlist;
						String trackTitle = item.title;
						Intent playIntent = new Intent(AUDIO_ACTION + ".PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
						if(downloadPlaylist != null)
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", downloadPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158702_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio158702_PlaylistManager.createLoadIntent(this, "Radio158702_playlist.json");
						// The load PendingIntent gets its own request code from
						// NotificationIds.next, so it does not overwrite the play PendingIntent's
						// slot.
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent there is nothing to fire after the download, so
						// the action stops with a toast and reports the item as handled.
						if(playPendingIntent == null)
						{
							// Could not start service.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Queue file for downloading and begin playing when file downloads.
						if(audioCacheService != null)
						{
							// A bound cache service takes the call directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the same request.
							audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}

						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// A plain download carries AUTOPLAY false and no play intent.
						if(audioCacheService != null)
						{
							audioCacheService.downloadIfAbsent(item.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service. Without it, this does nothing.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_NOW:
				playTrackAt(index);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service is on this playlist and the selected
				// row is its current track; any other row does nothing.
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopServiceIntent);
					}
				}
				break;

			case CONTEXT_MENU_CLEAR:
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					// The current track has its playback position reset in the service. For any
					// track, the cached progress is set to 0 when the cache service is bound, and
					// the list is redrawn only when something changed.
					boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if(playingCurrent)
					{
						// Stop track.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DELETE:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						// Deletion goes to the bound cache service directly, or as a DELETE intent
						// when it is not bound.
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The mode is taken from the playlist first, then from the service, and finally SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null)
		{
			// Try the playlist.
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				// Not using playlist - player state.
				if(audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					// Fall back to default.
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * object. It then stores the mode's name under PLAYLIST_MODE and shows the message only if it
	 * is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// The service's playlist is updated too, so shuffle takes effect on the track that is
		// playing.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save shuffle mode.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save mode.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * Inflates the menu, then removes share when sharing is disabled and removes refresh for
	 * non-expandable playlists. It starts a spinner left pending from onCreate or from a restored
	 * state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// setShowAsAction and the share icon are applied inside the same non-null check.
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Add share icon.
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Hide "share" action.
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only when the refresh item is kept; otherwise it is set to
		// null, so the spinner methods skip it.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			// Hide refresh action if playlist is built from local files.
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu on to the superclass with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Menu items and actions.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled cases return true. Cases that leave result false go to the superclass, and that
		// includes the two shuffle items even though they change the mode here first.
		boolean result;
		switch(item.getItemId())
		{
			case R.id.goto_current_track: {
				// This screen has no current-track jump, so the item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// The list position is saved before expanding, so refreshAdapter can scroll back to it
			// when the new playlist arrives.
			case R.id.refresh: {
				// Save playback state.
				savePlaybackState();

				// Expand playlist and refresh adapter.
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if(playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.share: {
				String listeningToArtist = "";
				// The share text prefers what the service is playing. For example, now-playing
				// "Song A" with a remote current item gives the listening_to text for "Song A", a
				// space and the item's uri. The "no track" placeholder is not shared.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					// Service has a track => share what is playing now.
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						listeningToArtist = getString(R.string.listening_to, title);
					}

					// Only remote items add their uri, since a local asset path is not useful to
					// share.
					AudioItem audioLink = audioService.getCurrentItem();
					if(audioLink != null && audioLink.isRemote())
					{
						if(listeningToArtist.length() > 0) listeningToArtist += " ";
						listeningToArtist += audioLink.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Service is not playing, share the current playlist track.
					listeningToArtist = buildListeningText(playlist.getCurrentItem());
				}
				// With no service track and no current playlist track, the station name is used.
				if(listeningToArtist.length() == 0)
				{
					// Still no text to share - go with default message for the station.
					listeningToArtist = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				// Share track.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToArtist);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}

			case R.id.stop: {
				if(audioService != null)
				{
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				result = true;
				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		if(!result)
		{
			// Pass to parent method. This handles the back button.
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the request in the pending fields, then checks WRITE_EXTERNAL_STORAGE. If it is
	 * granted, the sound is set now and the request cleared. If not, the permission is requested,
	 * first through an explanation dialog when Android says one should be shown, and the result
	 * arrives in onRequestPermissionsResult.
	 */
	private void setAsSoundWithPermission(final int requestCode, final int index)
	{
		// Save for permission callback.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permissionName);
		// When the permission is already held, the request code picks the ringtone type. Unknown
		// codes set nothing, and the pending request is cleared either way.
		if(permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			// Already have permission.
			switch(requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_TONE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending request.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else
		{
			// Check if user has already denied this permission.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))
			{
				// The explanation dialog's OK uses pendingRequestCode, so a later request made
				// before the user answers replaces the code used here.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancel, the back key and any other button all drop the pending
							// request.
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// User clicked "Continue".
									ActivityCompat.requestPermissions(Radio158702.this, new String[]{ permissionName }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// User clicked "Cancel".
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					// User canceled permission dialog.
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ permissionName }, requestCode);
			}
		}
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package.
	 * onActivityResult retries it on return if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Save for onActivityResult().
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Launch activity to change settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Targets this package's own write-settings entry, so the user sees
							// the toggle for this app only.
							intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Cancelling
	 * by back or outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The track index comes from pendingRingtoneType, saved when the request started. A denied or
	 * cancelled request, whose grant array is empty, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The request code picks the ringtone type, mirroring the switch in
					// setAsSoundWithPermission.
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_TONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending request.
		pendingRequestCode = -1;
		// Cleared for every request code, including those handed to the superclass.
		pendingRingtoneType = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, that the device has telephony. It then
	 * starts SetRingtoneService with the item, its folder and the RingtoneManager type; each
	 * failed check shows a toast instead.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		// The service copies the track to external storage, so without mounted media it cannot
		// start.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				// An invalid index gives a null item and the "could not get selected item" toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// Live streams can't be used as sounds.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// Ringtones are disabled when in wifi-only mode.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Copy track to sounds folder to set ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The folder goes with the item because asset uris are relative to the
						// playlist folder, as in the asset info fetch.
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage to copy the sound to.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. Callers here pass only the three types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId = 0;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Write-settings access is always granted below API 23 (M). From M on,
	 * Settings.System.canWrite reports whether the user has allowed it.
	 */
	private boolean canWriteSettings()
	{
		// On devices before API level 23, all constraints are enforced at time of installation.
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Apps with targetSdkVersion >= API level 23 must request ACTION_MANAGE_WRITE_SETTINGS permission.
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Audio service connection. */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// On connection the screen takes the service reference, syncs the controls, resumes the
		// pause blink, reconciles playlists and then runs any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service object.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist resumes blinking so the paused state shows
			// at once.
			if(audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState playbackState = audioService.getPlaybackState();
				if(playbackState == AudioService.PlaybackState.Paused)
				{
					// Start blinking.
					if(blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			// Check if service is already playing this playlist.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. A service already holding the same playlist
				// keeps its copy, which becomes this screen's playlist and the adapter's, so both
				// share one current index. A different playlist in the service is left untouched.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					// Enable service playlist as being current playlist.
					playlist = servicePlaylist;
					// The service's copy stays in the service, so only the player type and
					// autostart setting are refreshed here.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay only when the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// canAutoPlay is the same rule as in refreshAdapter: the service is stopped, or
				// paused on another playlist. Either way the request is consumed here, so
				// refreshAdapter does not repeat it.
				if(autoPlayTrack >= 0)
				{
					// Automatically play requested track.
					if(canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					// Automatically start at first track.
					if(autoPlayPending)
					{
						int index = 0;
						if(canAutoPlay)
						{
							playTrackAt(index);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Installs a freshly loaded or expanded playlist in the service while keeping the track it is
	 * on. If the service holds an unrelated playlist, nothing changes. If it has none, newPlaylist
	 * is installed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Playlist.prepare runs before the playlists are compared.
				Playlist.prepare();
				// Position carrying is needed only when the service's playlist differs from this
				// screen's copy.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the track the service is on within the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// actually playing. For example, if index 3 holds Y while X plays, X is looked
					// up in the new playlist, first as an item and then by uri; finding it at 5
					// makes 5 current.
					if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem equalItem = audioService.getCurrentItem();
						if(equalItem != null)
						{
							currentIndex = newPlaylist.indexOf(equalItem);
							if(currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(equalItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that is not found (-1) leaves newPlaylist's own current index as it
					// was.
					if(newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Set current player state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set even when the service had no playlist, so the service always ends up on the new
			// object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives broadcasts from playlist manager for automatic fetching of playlists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist, carry the service's position over
		 * and refresh the list. LOADED also saves the playlist and resumes the pause blink.
		 * NOT_LOADED starts an expansion, and an expansion error only stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Process playlist.
				boolean playingPlaylist = (
					audioService != null &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// playingPlaylist was computed above against the old playlist, before it is
				// replaced. Repeat is always reset to OFF while shuffle keeps the current mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Playlist may be replaced, so always fetch playlist from manager.
				Playlist newPlaylist = Radio158702_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current one in place.
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// Saving right after a load keeps the JSON file in step with the shuffle and
					// repeat modes just applied.
					savePlaylist();

					// The playlist is re-installed only if the service had none or was on this
					// playlist, so another playlist's playback is not replaced.
					if(playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Update player and overlay text.
					updatePlaybackUi();

					// After a load, a service already paused on this playlist starts the blink, as
					// on connection.
					if(audioService != null && isPlayingPlaylist())
					{
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if(playbackState == AudioService.PlaybackState.Paused)
						{
							// Start blinking.
							if(blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, assemble our own playlist.
				expandPlaylist();
			}
			else if("com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Process playlist.
				boolean playingPlaylist = (
					audioService != null &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same adoption as for LOADED, but without saving or blinking. The spinner stops
				// even when the manager returns no playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Playlist may be replaced, so always fetch playlist from manager.
				Playlist newPlaylist = Radio158702_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if(playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop refresh status.
				stopRefreshAnimation();
			}
			else if(!"com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.fenvetor.radioadultcontemporary.Radio158702.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Reached only for the ERROR action; PLAYLIST_SAVED needs no handling.
				String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error affects this screen, by ending the spinner
						// started in expandPlaylist.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the download, cancel, clear and delete actions call this service
			// directly instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotCached("Radio158702_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flags are cleared; audioCacheService keeps its last reference.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Receives broadcasts from audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast from the service is dropped unless the service is playing this screen's
		 * playlist, so another station's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingPlaylist())
			{
				return;
			}
			if("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
				intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the STATE extra is not an
				// AudioService.PlaybackState name; a missing extra gives a null name, which also
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state)
				{
					// While preparing, the pause button is shown in advance, the blink stops with
					// the timer left visible, and the progress resets to 0:00.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkController != null)
						{
							if(currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Reset progress bar.
						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}

						// Set text to 0.
						setCurrentTime("0:00");
						break;

					// Playing reuses updatePlaybackUi, which also restarts the one-second progress
					// loop.
					case Playing:
						updatePlaybackUi();

						// Update play/pause button.
						updatePlayPauseButtons(true);

						// Stop blinking.
						if(blinkController != null)
						{
							if(currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// The seek bar is looked up lazily because onStop nulls the reference.
					case Stopped:
						if(progressBar == null)
						{
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if(blinkController != null)
						{
							if(currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Clear track text if it is not the "no track" text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Pausing shows the play button and starts the blink; Playing, Preparing and
					// Stopped stop it again.
					case Paused:
						// Update Play/Pause button.
						updatePlayPauseButtons(false);

						// Start blinking.
						if(blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// Notify track list of state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra counts as 0. The timer is updated with or without
				// a seek bar.
				if(progressBar != null)
				{
					// Update progress bar and timer.
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					// Just update timer.
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the "no track" string. A real text that arrives
				// while stopped is blanked, unless the title already shows "no track".
				String title = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					// Clear track text when stopped, unless it is the "no track" text.
					if(audioService != null)
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			}
			else if(!"com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action)
				&& "com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
			{
				// The error text replaces the track title; an error without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache database with the files on disk and with the service's current track,
	 * on a background thread. Every member it uses is read through activity, which must be
	 * assigned before execute. The Boolean it returns tells onPostExecute whether to redraw the
	 * list.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		// Background task instance variables.
		Radio158702 activity;

		@Override
		protected Object doInBackground(Object[] unused)
		{
			boolean hasChanges = false;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// task returns false.
			Playlist taskPlaylist = activity.playlist;
			if(taskPlaylist != null && activity.audioCacheService != null)
			{
				// Fix any inconsistencies between actual file cache and database file info.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// and the checks below test currentTrack only together with playingPlaylist.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							// Rows without a database entry skip the file checks but can still
							// have their state synced if they are the current track.
							boolean currentTrack = item.isSameAs(currentItem);
							boolean inDb = activity.audioCacheService.isItemStored(url);
							if(inDb)
							{
								CacheItem info = activity.audioCacheService.getItem(url);
								// A row flagged as cached keeps the flag only if caching is
								// enabled and its cached file exists. For example, a flagged file
								// deleted from storage has its flag cleared and marks the list as
								// changed.
								if(info.cached)
								{
									// Track is flagged as complete.
									boolean validFile = false;
									if(cacheEnabled)
									{
										// Original file exists.
										if(activity.audioCacheService != null)
										{
											if(info.fileName != null && info.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachedPath(info.fileName);
												File file = new File(cachePath);
												validFile = file.exists();
											}
										}
									}
									if(!validFile)
									{
										// Clear flag for this track only.
										activity.audioCacheService.setItemFlag(url, false);
										hasChanges = true;
									}
								}
								else if(info.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Try to recover same-name file.
									boolean validFile = false;
									// A DOWNLOADED row without the cached flag is flagged again if
									// its file is still on disk, or reset to NONE. Either way the
									// list is marked changed.
									if(cacheEnabled)
									{
										// Original file exists.
										if(activity.audioCacheService != null)
										{
											if(info.fileName != null && info.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachedPath(info.fileName);
												File file = new File(cachePath);
												validFile = file.exists();
											}
										}
									}
									if(validFile)
									{
										// Original file was restored.
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										// Clear state for this track only.
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}

									hasChanges = true;
								}

								// Check download queue.
								CacheItem.CacheState state = info.state;
								// Queued downloads are restarted only when auto-download is on,
								// and never for live streams or non-downloadable items.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadIfAbsent(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Interrupted streams should always be marked STOPPED.
									if(!playingPlaylist || !currentTrack)
									{
										// A row left PLAYING or STREAMING that is not the
										// service's current track was interrupted, so it becomes
										// STOPPED.
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}

							// Sync current track state to audio service.
							if(playingPlaylist && currentTrack)
							{
								// The current track's row mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if(activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemState(url,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									hasChanges = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached-file checks run; queue and play states
					// are left as they are.
					int size = activity.playlist.size();
					for(int i = 0; i < size; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean inDb = activity.audioCacheService.isItemStored(url);
							if(inDb)
							{
								CacheItem info = activity.audioCacheService.getItem(url);
								if(info.cached)
								{
									// Track is flagged as complete.
									boolean validFile = false;
									if(cacheEnabled)
									{
										// Original file exists.
										if(activity.audioCacheService != null)
										{
											if(info.fileName != null && info.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachedPath(info.fileName);
												File file = new File(cachePath);
												validFile = file.exists();
											}
										}
									}
									if(!validFile)
									{
										// Clear flag for this track only.
										activity.audioCacheService.setItemFlag(url, false);
										hasChanges = true;
									}
								}
								else if(info.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Try to recover same-name file.
									boolean validFile = false;
									if(cacheEnabled)
									{
										// Original file exists.
										if(activity.audioCacheService != null)
										{
											if(info.fileName != null && info.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachedPath(info.fileName);
												File file = new File(cachePath);
												validFile = file.exists();
											}
										}
									}
									if(validFile)
									{
										// Original file was restored.
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										// Clear state for this track only.
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}

									hasChanges = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The result goes through the untyped AsyncTask to onPostExecute as a Boolean.
			return new Boolean(hasChanges);
		}

		@Override
		protected void onPostExecute(Object unused)
		{
			Boolean hasChanges = (Boolean) unused;
			// A cancelled task leaves the list alone, and onStop cancels it when the screen goes
			// away.
			if(!isCancelled())
			{
				// Check if any track had changes in download status.
				if(hasChanges && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Handles the control bar. Play, pause and stop go to the service. Previous and next use the
	 * service only while it plays this playlist and otherwise move the local current index.
	 * Shuffle toggles and repeat cycles.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int id = view.getId();
		if(id == R.id.play)
		{
			// Play sends the playlist's current index, or 0 with no playlist, and makes the
			// service use this playlist first.
			if(audioService != null)
			{
				// Set the playlist in the service before playing.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if(id == R.id.prev)
		{
			// While the service plays another playlist or is unbound, previous only moves this
			// playlist's current index and redraws the list, without starting audio.
			if(isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				// next is called with MANUAL as its advance reason, as a user-requested skip.
				if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		else if(id == R.id.indicator_shuffle)
		{
			// Toggle shuffle state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// SEQUENTIAL turns into SHUFFLE and every other mode turns into SEQUENTIAL, each with
			// a toast.
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Toggle repeat state.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null
			// mode counts as OFF.
			switch(repeatMode)
			{
				case OFF:
					// To ONE_TRACK.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// To ALL_TRACKS.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// To OFF.
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Display a status message.
	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if(message == null || message.length() <= 0)
		{
			return;
		}
		// The Toast is made once with empty text and then reused with new text for each message.
		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private String buildListeningText(AudioItem item)
	{
		// Builds share text from an item. For example, title "Song", artist "A", no album and year
		// "1999" gives "Song (A, 1999)", and a remote item adds a space and its uri. With no title
		// the uri alone is used, and a null item gives empty text.
		String listeningTo = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parentheses appear only when at least one of artist, album or year is
				// present, and the values are joined with ", " in that order.
				if(haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if(haveArtist)
					{
						title += artist;
						if(haveAlbum)
						{
							title += ", " + album;
						}
						if(haveYear)
						{
							title += ", " + year;
						}
					}
					else if(haveAlbum)
					{
						title += album;
						if(haveYear)
						{
							title += ", " + year;
						}
					}
					else if(haveYear)
					{
						title += year;
					}
					title += ")";
				}
				// Only remote items append the uri, matching the toolbar share action.
				if(item.isRemote())
				{
					if(title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				listeningTo = title;
			}
			else
			{
				// An item with no title falls back to its uri when it has one.
				String url = item.uri;
				if(url != null && url.length() > 0)
				{
					listeningTo = item.uri;
				}
			}
		}

		// Format listening to/now playing. Empty text, with neither a title nor a uri, is
		// returned as is, so callers fall back to the station name.
		if(listeningTo.length() > 0)
		{
			// The collected text is wrapped in the listening_to string resource only when it is
			// non-empty.
			listeningTo = getString(R.string.listening_to, listeningTo);
		}
		return listeningTo;
	}
}
