/*
 * Runs a radio playlist screen. onCreate either builds the playlist directly from resource arrays
 * or asks Radio158698_PlaylistManager for one. onStart binds AudioService and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. Playback commands go
 * to the service as start-service intents, and its STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts drive the title, time text, seek bar and
 * play/pause buttons. The manager's LOADED and EXPANDED broadcasts replace the playlist field,
 * sync it into the service and refresh the RecyclerView adapter, while context-menu items start
 * track-info fetches, shares, cache downloads or ringtone setting behind two permission flows.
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

import com.fenvetor.radioadultcontemporary.Playlist.AdvanceReason;
import com.fenvetor.radioadultcontemporary.Playlist.RepeatMode;
import com.fenvetor.radioadultcontemporary.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio158698  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// ==================== Constants ==================== //
	
	// Constants
	private static final String PlaylistFilename    = "Radio158698_playlist.json";
	/**
	 * File name handed to the cache service through setCurrentFile once cacheConnection reports
	 * the service as connected.
	 */
	private static final String AudioCacheFilename  = "audio_cache.dat";
	/**
	 * Stored as the expander path both when the playlist is built in onCreate and when an expand
	 * request is sent in expandPlaylist.
	 */
	private static final String PlaylistKey         = "Radio158698/radio_playlist_557379_504518_158698";
	/**
	 * Maximum age passed with a load request: 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
	 * onCreate passes 0 instead while track info is showing or being fetched.
	 */
	private static final long   PlaylistMaxAgeMillisecs = 86400000L;

	// Request codes
	private static final int SetItemAsRingtoneRequestCode     = 1;
	/**
	 * Request codes 1 to 3 play three roles: context-menu group ids, pendingRingtoneType values
	 * and runtime-permission request codes. onRequestPermissionsResult maps them back to
	 * RingtoneManager sound types.
	 */
	private static final int SetItemAsNotificationRequestCode = 2;
	private static final int SetItemAsAlarmRequestCode        = 3;
	/**
	 * Group id for the per-row share item. It is never used as a permission request code.
	 */
	private static final int ShareItemRequestCode       = 4;
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen and checked
	 * in onActivityResult.
	 */
	private static final int RequestWriteSettingsPermissionCode = 50;

	// Dialog ids
	private static final int TrackInfoDialog         = 2;
	/**
	 * Ids for the deprecated managed-dialog API. showDialog(id) leads to onCreateDialog once per
	 * id and to onPrepareDialog on every show, until removeDialog drops the instance.
	 */
	private static final int TrackInfoProgressDialog = 3;
	
	// ==================== Instance variables ==================== //
	
	// ActivityHelper object (assuming this Activity will always use the same one)
	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
	private static boolean sInitialized = true;
	
	// Personal variables
	int stationId = -1;                         // From StationNames class
	private int toolbarColor;                   // From toolbar background color
	private String statusText;                  // From track title text view (in music_controls in music_main)
	/**
	 * Holds the chosen request code (1 to 3) while a write-settings or storage permission request
	 * is outstanding. -1 means nothing is pending, and every result or cancel path resets it to
	 * -1.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Row index that goes with pendingRingtoneType. The two fields are set and cleared together.
	 */
	private int pendingItemIndex = -1;
	
	// Playback service variables
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list currently shown. onServiceConnected may replace it with the service's own instance,
	 * and the manager broadcasts may replace it with the manager's current playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private Toast toast = null;
	/**
	 * Text color as read from the theme or the palette swatch. This unblended value is what tints
	 * the control buttons, title and timer.
	 */
	private int toolbarTextColorBase = 0xdfffffff;    // From toolbar text color
	/**
	 * Base color after ThemeUtils.adjustColor blends it with the toolbar theme. It is stored here
	 * but not applied to the controls.
	 */
	private int toolbarTextColor = 0xdfffffff;        // From toolbar text color blended with theme or styles
	/**
	 * Becomes true only in onServiceConnected. playTrack reads it to decide whether it still needs
	 * to bind.
	 */
	private boolean serviceBound = false;
	/**
	 * Becomes true as soon as bindService is called, before the connection arrives, so a second
	 * onStart doesn't bind twice. onStop unbinds when either flag is set.
	 */
	private boolean serviceStarted = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;      // Top-level share action
	/**
	 * Visibility used on the next blink tick. The blinker applies this value and then inverts it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper.
	 * Background callbacks use it to get back to the UI.
	 */
	private final Handler handler = new Handler();
	
	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Cache service variables
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheListener;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Track info variables
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is saved across recreation and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching. It is set before
	 * showDialog(TrackInfoProgressDialog), cleared when the fetch finishes, fails or is cancelled,
	 * and saved into the instance state.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose metadata fetch failed with code -1 or -3. It is written
	 * from a fetch callback and read by isNewHtml, which is why it is volatile.
	 */
	volatile String lastBadHtml;
	
	// Options menu variables
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that didn't come from the notification. The first place that has both
	 * a playlist and a bound service uses it to start track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	
	// Recycler view variables
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Options variables
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	
	// Music control views
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Miscellaneous variables
	private int lastRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack intent extra on a fresh launch. -1 means none. It
	 * is cleared after the first autoplay attempt.
	 */
	private int autoPlayTrack = -1;
    
    // ==================== Main Activity methods ==================== //

	// onCreate()
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is expected to call setContentView() before the view lookups below.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158698_activity_title);
	    
		// The control bar is a ViewStub filled with radio_controls. NO_ID lets the inflated root
		// keep the id from its own layout, and the stub is hidden if inflation returns nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// All three control buttons send clicks to onClick in this activity, which tells them
		// apart by view id.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		// The recycler uses a linear layout manager. Its first fully visible row is saved in
		// onPause and restored in refreshTrackList.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Get station id
		if (stationId == -1)
		{
			// The station id is used only for the share-text fallback, StationNames.getName.
			stationId = StationNames.getDefaultId(this);
		}	
		
		// This local is separate from the field. It also becomes true when a fetch was in progress
		// (pendingItem restored), and together with the field it decides the max age passed to
		// loadPlaylist.
		boolean showingTrackInfo = false;
				
		// If saved state, read pending metadata task and last bad HTML
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState. A missing key yields
			// null, false or the given default of 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restores the last control-bar title so the bar isn't blank after rotation before
				// the service reconnects.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Both autoplay sources are honored only when savedInstanceState is null, so
			// recreating after rotation does not start playback again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
						
		// If full track list is not already loaded
		if (!Radio158698_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Set state
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158698_track_types, R.array.Radio158698_track_files);
			// An expandable playlist is loaded asynchronously. Example: with no track info
			// showing, maxAge is 86,400,000, the manager answers with PLAYLIST_LOADED, or with
			// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? PlaylistMaxAgeMillisecs : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Expand playlist in main activity thread
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PlaylistKey;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources
				(
					this,
					R.array.Radio158698_track_files,
					R.array.Radio158698_track_titles,
					R.array.Radio158698_track_descriptions,
					R.array.Radio158698_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
			
				// Refresh track list
				refreshTrackList();
			}

		}
		else
		{
			// The manager is busy: on a fresh start the flags are recomputed, and on recreation
			// they come from the bundle. The spinner is shown only while an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio158698_track_types, R.array.Radio158698_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio158698_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save starting screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Apply correct color theme
		applyToolbarColors(-1);
	}
    
	// setContentView()
	@Override
	protected void setContentView()
	{
		// audio_main must contain music_controls, recycler and contentAdLayout, which onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}
	
	// onStart()
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to audio service
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent
			(
				"com.fenvetor.radioadultcontemporary.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register audio service receiver
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register set ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Does nothing until audioService is set, so on a first start the real refresh happens in
		// onServiceConnected.
		updatePlayerUi();
	}
	
	// onResume()
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
    // onPause()
	@Override
	protected void onPause()
    {
    	super.onPause();
    	// Writes the first visible row and the playlist's state and index to activity preferences
    	// before the screen can be destroyed.
    	savePlaybackState();
    	retainedInstance = false;
    }
	
	// onStop()
	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding. An expand request already asks
		// the manager to save when it finishes.
		if (playlistExpandable && !Radio158698_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			// cancel(true) makes the sync loop's isCancelled() check stop it.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStarted)
		{
			// Unbinding and resetting both flags lets the next onStart bind again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		stopBlinking();
		// Unregistering here pairs with the registration in onStart.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these cached view references makes the next setTrackTitle and updatePlayerUi
		// look the views up again. updatePlayerUi refreshes the title only while trackTitleView is
		// null.
		trackTitleView = null;
		seekBar = null;
		// Clears refreshSpinning too, so a spinner is not restarted for a request the activity no
		// longer tracks.
		stopRefreshAnimation();
	}
    
    // onRestart()
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an expandable playlist is brought up to date from the manager's status.
		// EXPANDED leads to a new expand request, and SAVED leads to a load with the one-day max
		// age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio158698_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PlaylistMaxAgeMillisecs);
			}
		}
	}
    
	// onRestoreInstanceState()
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call superclass implementation
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	// onSaveInstanceState()
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Written only when a fetch is in progress. onCreate treats a restored item as a reason to
        // load with max age 0.
        if (pendingItem != null)
        {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }        
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll position is captured only while the info dialog's view exists. Otherwise no
    	// value is written and onCreate falls back to 0.
    	if ((showingTrackInfo) && (trackInfoView != null))
    	{
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null)
    		{
    			trackInfoScrollY = view.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }
	
	// onDestroy()
	@Override
    protected void onDestroy()
    {
		// Cancelling the task and dropping pendingItem keeps a late result from reaching a
		// destroyed activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
    	pendingItem = null;
    	audioService = null;
    	
        // Call superclass implementation
        super.onDestroy();
    }
    
    // onActivityResult()
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Check request code
    	if (requestCode == RequestWriteSettingsPermissionCode)
    	{
            // If permission granted
            if (canWriteSettings())
    		{
    			// Send set ringtone intent to selected audio item
    			if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
    			{
    				// resultCode is not used; canWriteSettings() rechecks the permission directly.
    				// When it is granted, setItemAsSound continues with the storage permission
    				// step and clears the pending values itself.
    				setItemAsSound(pendingRingtoneType, pendingItemIndex);
    			}
    		}
            else
            {
            	// Permission still missing, so the pending request is dropped.
            	pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
    	}
    	
    	// Call superclass implementation
    	super.onActivityResult(requestCode, resultCode, intent);
    }
	
	// onRequestPermissionsResult()
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the pendingRingtoneType passed to requestPermissions, so 1, 2 and 3
		// map to ringtone, notification and alarm.
		switch (requestCode)
		{
			case SetItemAsRingtoneRequestCode:
			{
				// An empty grantResults array means the request was interrupted, and it is treated
				// the same as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case SetItemAsNotificationRequestCode:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case SetItemAsAlarmRequestCode:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
    
    // onBackPressed();
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
  	// onCreateDialog()
  	@Override
  	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
  	{
  		Dialog dialog;
  		
  		switch (id)
  		{
 			case TrackInfoDialog:
 			{
 				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
 				// onSaveInstanceState can read its scroll position.
 				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
 				
 				dialog = new AlertDialog.Builder(this)
 					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing with OK clears the flag, so the dialog is not reopened after
							// recreation.
							Radio158698.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Back or outside-touch cancel clears the flag the same way OK does.
							Radio158698.this.showingTrackInfo = false;
						}
					})
					.create();
	
 				break;
 			}
  				
  			case TrackInfoProgressDialog:
  			{
				// The progress dialog's message and cancel listener are set here. The fetch itself
				// is started in onPrepareDialog.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the fetch, forgets the item and removes the dialog,
							// so the next showDialog builds a fresh instance.
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(TrackInfoProgressDialog);
							}
						}
					}
				);
				
				dialog = pd;
				
  				break;
  			}
  				
  			default:
  			{
		    	dialog = super.onCreateDialog(id);
 		    	break;
 		    }
  		}
  		
	    // Return new dialog
	    return dialog;
  	}
    
  	// onPrepareDialog()
  	@Override
  	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
  	{
  		// Call superclass implementation
 		super.onPrepareDialog(id, dialog);
 		
		// Runs on every showDialog call, so the info fields are rebuilt from the current
		// trackInfo* values each time.
		switch (id)
		{
			case TrackInfoDialog:
			{
				// If show track info and dialog view is set
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					View line;
					View heading;
					TextView text;
					
					// Set title text
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title falls back to the track_has_no_title string.
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// Set artist text
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);
					// Each optional field shows its heading, divider line and text only when it is
					// non-empty. For example, an artist of "" hides all three.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					
					// Set album text
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					
					// Set year text
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					
					// Set Shoutcast info text
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					
					// Set description text
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted to the scroll view's queue so it runs after
							// this prepare pass has set the new text. trackInfoScrollY is 0 for a
							// fresh fetch and the saved value after recreation.
							ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView sv = scrollView;
								scrollView.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											sv.scrollTo(0, Radio158698.this.trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
 			}
    		
			// Starts the fetch for pendingItem along one of three paths: MetadataFetchTask for
			// live streams, AssetInfoTask for bundled assets, and UrlMetadataTask for any other
			// URI.
			case TrackInfoProgressDialog:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose URI matches lastBadHtml skips the network and shows the
						// dialog with TrackInfo2.empty() straight away. isNewHtml also returns
						// false for a null URI.
						if (isNewHtml(item.uri))
						{						
							// Start metadata task on background thread
							pendingItem = item;
							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(TrackInfo2 info)
								{
									// showTrackInfo clears the task fields and posts the dialog
									// switch to the handler.
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code)
								{
									// A bad response (-1) or bad format (-3) is not asked again;
									// a network failure (-2) is.
									if ((code == -1) || (code == -3))
									{
										lastBadHtml = url;
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							metadataTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							// Show track info without stream metadata
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// setTrackInfo blanks artist, album and year, so these three
								// assignments must come after it. A null info leaves them as empty
								// strings.
								metadataTask = null;
								pendingItem = null;
								removeDialog(TrackInfoProgressDialog);
								setTrackInfo(item, null);
								trackInfoArtist = (info != null) ? info.artist : "";
								trackInfoAlbum = (info != null) ? info.album : "";
								trackInfoYear = (info != null) ? info.year : "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TrackInfoDialog);
							}
						};
						
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try
							{
								// The item URI is relative to the playlist folder. For example,
								// folder "music" and URI "a.mp3" open "music/a.mp3", and an empty
								// or null folder leaves the URI as it is.
								String file = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !("".equals(folder)))
								{
									file = folder + "/" + file;
								}
								
								// Start metadata task on background
								AssetFileDescriptor descriptor = getAssets().openFd(file);
								task.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException e)
							{
								// openFd failed: the fetch state is dropped before the task ever
								// runs.
								e.printStackTrace();
								
								metadataTask = null;
								pendingItem = null;
								
								if (handler != null)
								{
									// Dialog removal and the error toast are posted to the handler
									// so they run after onPrepareDialog has returned.
									handler.post
									(
										new Runnable()
										{
											@Override
											public void run()
											{	
												removeDialog(TrackInfoProgressDialog);
												Toast.makeText
												(
													Radio158698.this,
													getString(R.string.error_downloading_audio, item.title),
													Toast.LENGTH_LONG
												).show();
											}
										}
									);
								}
							}
						}
						else
						{
							UrlMetadataTask task = new UrlMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Nothing to fetch, close progress dialog
					if (handler != null)
					{
						// No pending item, for instance after a cancel. The dialog is closed on
						// the next loop pass rather than during its own preparation.
						handler.post
						(
							new Runnable()
							{
								@Override
								public void run()
								{	
									removeDialog(TrackInfoProgressDialog);
								}
							}
						);
					}
				}
				break;
			}
			
			default:
			{
				break;
			}
		}
  	}
	
	// onCreateOptionsMenu()
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate activity menu from xml resource, add items to action bar and notify parent to handle request.
	    MenuInflater menuInflater = getMenuInflater();
	    // radio_list_options_menu provides the share, refresh, repeat, shuffle, stop and
	    // goto_current_track items handled in onOptionsItemSelected.
	    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	    
	    // If share item should be visible
	    if (showShareItem)
	    {
		    // Set share item properties
		    MenuItem menuItem = menu.findItem(R.id.share);
		    if (menuItem != null)
		    {
		        // With showShareItem set, share is pinned to the action bar with the share icon.
		        // Otherwise it is removed from the menu.
		        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    
			    // If share item found
			    if (menuItem != null)
			    {
				    // Set share item properties
				    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
	    }
	    
	    // Remove share item from menu
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // If refresh request
	    if (needRefresh)
	    {
	    	// The refresh item is kept so startRefreshAnimation can swap in a progress view. A
	    	// spin requested earlier, while the menu didn't exist yet, starts here.
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	
	    	// If refresh spinning is flagged
	    	if (refreshSpinning)
	    	{
	    		startRefreshAnimation();
	    	}
	    }
	    
	    // Remove refresh request
	    else
	    {
	    	// Dropping the reference makes later start and stop calls update only the
	    	// refreshSpinning flag.
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    // Call superclass implementation and return result
	    return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	// onPrepareOptionsMenu()
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	// onOptionsItemSelected()
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
		boolean handled = true;
	    // handled starts true. Cases that can't act set it false, and the item is then passed to
	    // the superclass.
	    switch (item.getItemId())
	    {
	    	case R.id.goto_current_track:
	    	{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
				break;
	    	}
	    	
	    	case R.id.refresh:
	    	{
				// Scroll position and state are saved first, then an expand request starts the
				// spinner, and PLAYLIST_EXPANDED delivers the new list.
				savePlaybackState();
	            expandPlaylist();
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;
	    	}
	    	
	        // Repeat items need a playlist. Without one they fall through to the superclass.
	        case R.id.repeat_mode_all:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	}
	        	else
	        	{
	        		handled = false;
	        	}
	        	break;
	        }
	    
	        case R.id.repeat_mode_off:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.OFF, null);
	        	}
	        	else
	        	{
	        		handled = false;
	        	}
	        	break;
	        }
	    
	        case R.id.repeat_mode_single:
	        {
	        	if (playlist != null)
	        	{
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	}
	        	else
	        	{
	        		handled = false;
	        	}
	            break;
	        }
	        
	        case R.id.share:
	        {
	            // If audio service has a current track
                String shareText = "";
	    		// The share text is built in order of preference: the service's now-playing text
	    		// plus a remote URI, then the playlist's current item, then the station name.
	    		// Example: now playing "Song" with remote URI U gives listening_to("Song")
	    		// followed by " U".
	    		if ((audioService != null) && (audioService.hasCurrentTrack()))
	            {
	            	// Get current title and add to share text
	            	String title = audioService.getNowPlayingText();
	            	// The placeholder no_track text is not treated as a title.
	            	if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
	            	{
	            		shareText = getString(R.string.listening_to, title);
	            	}
	    
	            	// Add playing URL to share text
	            	AudioItem currentItem = audioService.getCurrentItem();
	            	if ((currentItem != null) && (currentItem.isRemote()))
	            	{
	            		if (shareText.length() > 0)
	            		{
	            			shareText += " ";
	            		}
	            		shareText += currentItem.uri;
	            	}
	            }
	            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	            {
	            	shareText = getListeningText(playlist.getCurrentItem());
	            }
	            // Nothing usable was found, so the text falls back to "listening to" plus the
	            // station's name.
	            if (shareText.length() == 0)
	            {
	            	shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
	            }
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(intent);
	            break;
	        }
	    
	        case R.id.shuffle_mode_off:
	        {
	        	// The mode is applied and stored, but handled is set false, so the superclass also
	        	// receives this item.
	        	setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
	
	            handled = false;
	            break;
	        }
	    
	        case R.id.shuffle_mode_on:
	        {
	        	setPlaylistMode(ShuffleMode.SHUFFLE, null);
	
	            handled = false;
	            break;
	        }
	    
	        // Stop goes to the service as a start-service intent with the service's own stop
	        // action.
	        case R.id.stop:
	        {
	        	if (audioService != null)
	        	{
		        	Intent intent = new Intent
		        	(
		        		audioService.getStopAction(),
		        		null,
		        		this,
		        		audioService.getClass()
		        	);
		        	startService(intent);
	        	}
	        	
	        	break;
	        }
	    
	        default:
	        {
	        	handled = false;
	        }
	    }
	    
	    // Check if option was handled
	    if (!handled)
	    {
		    // Continue to call superclass implementation with result
		    if (super.onOptionsItemSelected(item))
		    {
		    	return true;
		    }
		    
		    return false;
	    }
	
	    // Return handled
	    return true;
	}
	
	// onDelayedAdLoad()
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate uses.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// onToolbarSwatchReady()
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no swatch color. Otherwise the control bar is painted with the
		// toolbar's background color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// A text color of -1 is forwarded unchanged, which makes applyToolbarColors read the theme
		// color.
		applyToolbarColors(textColor);
	}
	
	//================================  Internal broadcast receiver  =================================
	// AudioServiceReceiver class
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another screen's playback doesn't change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
				intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a missing or unknown state name, so the service must
				// always send a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the pause button, stops blinking and resets progress to 0
					// and "0:00" before any position broadcasts arrive.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					
					case Playing:
					{
						updatePlayerUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					}
					
					// Paused keeps the play button visible and makes the time text blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					
					// Stopped clears the title unless it already shows the no_track placeholder.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change so their per-track indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0. Without a seek bar only the time text is
				// updated.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else
			if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. If the service is stopped while a real title is
				// shown, the title is blanked instead, matching the Stopped case above.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else
			if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
			{
				// The error message replaces the track title. A broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	//=============================  Internal broadcast cache receiver  ==============================
	// AudioCacheServiceReceiver class
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache broadcasts need no handling here
		}
	}

	//============================  Internal broadcast playlist receiver  =============================
	// PlaylistManagerReceiver class
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or its playlist matches the old one, and false when there is no
				// service.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read while the old playlist is still set, so the replacement keeps the current
				// shuffle mode.
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio158698_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
				
					// Set playlist playback state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					// Synchronize playlist with service
					syncPlaylist(playlist);
				
					// Refresh track list
					refreshTrackList();
				
					// Save playlist
					savePlaylist();
				
					if (samePlaylist)
					{
						// Assigned again when the service was idle or on this playlist, since
						// syncPlaylist returns early in some cases without assigning it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerUi();
					
					// A paused service needs the blinking timer restored after the refresh.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
				return;
			}
			if ("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist
				expandPlaylist();
				return;
			}
			else
			if ("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except saving, because the expand request already
				// set SAVE_AFTER_EXPANDING.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio158698_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
				
					// Set playlist playback state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					// Synchronize playlist with service
					syncPlaylist(playlist);
				
					// Refresh track list
					refreshTrackList();
				
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no playlist to return.
				stopRefreshAnimation();
			}
			else
			if ("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Don't do anything here
			}
			else
			if ("com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored, and an unknown status name makes valueOf throw.
				String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
				if (statusString == null)
				{
					return;
				}
				
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					case ERROR_LOADING:
					case ERROR_SAVING:
					{
						break;
					}
					
					// Only an expansion error changes the UI, by stopping the spinner that
					// expandPlaylist started.
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}

	//===========================  Internal broadcast ringtone receiver  ==============================
	// SetRingtoneReceiver class
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	//=====================================  Private classes  =========================================
	// Synchronize cache service files in another thread
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		/**
		 * Owning activity. It must be assigned before execute, because doInBackground reads its
		 * playlist, cacheService and audioService from the worker thread.
		 */
		Radio158698 activity;
		
		//-----------------------------------------------------------------------------
		@Override
		protected void onCancelled()
		{
		}
		
		//-----------------------------------------------------------------------------
		@Override
		protected Object doInBackground(Object... params)
		{
			// If playlist or cache service not set
			boolean updated = false;
			// The task needs both a playlist and a cache service. Without either, nothing is
			// changed and false is returned.
			if ((activity.playlist == null) || (activity.cacheService == null))
			{
				// If playlist set
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			else
			{
				// Get cache and WiFi settings
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean wifi = CacheSettings.isAutoDownloadEnabled();
				
				// If audio service is set
				AudioItem audioItem;
				if (activity.audioService != null)
				{
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(), so no row counts as the current track.
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled() is checked on every item so cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						
						String uri = audioItem.uri;
						boolean currentTrack = audioItem.isSameAs(currentItem);
						
						// If current item is stored
						if (activity.cacheService.isItemStored(uri))
						{
							// If current item is cached
							CacheItem item = activity.cacheService.getItem(uri);
							// Reconciles the cached flag with disk. A flagged item loses the flag
							// if caching is off or its file is gone. A DOWNLOADED unflagged item
							// gains the flag if caching is on and the file exists, and is
							// otherwise reset to NONE.
							if (item.cached)
							{
								// If caching off or file is not cached
								if ((!enabled) || (!activity.isCachedFile(item.fileName)))
								{
									// Toggle cached flag
									activity.cacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// If caching on and file is cached
								if ((enabled) && (activity.isCachedFile(item.fileName)))
								{
									// Set cached flag
									activity.cacheService.setItemFlag(uri, true);
								}
								
								// Otherwise
								else
								{
									// Reset cached item state to NONE
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
		
							// Process by cached item state
							CacheItem.CacheState state = item.state;
							
							// If in queued state and on WiFi
							if ((wifi) && (state == CacheItem.CacheState.QUEUED))
							{
								// If item is downloadable
								if ((audioItem.isDownloadable()) &&
									(!audioItem.type.isLiveStream()))
								{
									// Start download
									activity.cacheService.downloadIfAbsent(audioItem.uri);
								}
							}
							
							// In playing or streaming state and not the current track
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlaylist) || (!currentTrack)))
							{
								// Reset cached item state to STOPPED
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						
						// If current track
						if ((isPlaylist) && (currentTrack))
						{
							// Set cached item state from playback state
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Enumerate audio items
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						
						String uri = audioItem.uri;
						
						// If current item is stored
						if (activity.cacheService.isItemStored(uri))
						{
							// If current item is cached
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.cached)
							{
								// If caching is off or file does not exist
								if ((!enabled) || (!activity.isCachedFile(item.fileName)))
								{
									// Toggle cache flag
									activity.cacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// If caching is on and file exists
								if ((enabled) && (activity.isCachedFile(item.fileName)))
								{
									// Set cache flag
									activity.cacheService.setItemFlag(uri, true);
								}
								
								// Otherwise
								else
								{
									// Reset cached item state to NONE
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			
			// Return update flag
			return new Boolean(updated);
		}
		
		//-----------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Object result)
		{
			// If task was not cancelled and updated
			Boolean updated = (Boolean) result;
			// Runs on the UI thread. Rows are redrawn only if at least one cache entry changed.
			if (!isCancelled() && updated)
			{
				// If recycler and adapter set
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						// Notify adapter of data change
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//===========================================================================
	//                       Internal service connection class
	
	// Playback service connection 
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
        	// The service instance comes from the binder's serviceRef. The checks below allow for
        	// a null result.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	    	
        	serviceBound = true;
        	// Now that the service is known, the title, time and buttons can show its real state.
        	updatePlayerUi();
        	if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
        	
	        // Three cases. A service with no tracks receives this playlist. A service on the same
	        // playlist lends its instance so the adapter shows its index and state. A service
	        // playing another playlist is left alone.
	        if ((playlist != null) && (audioService != null))
	        {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
	        	{
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
	            	audioService.setAutoStart(false);
	        	}
	        	else
	        	{
	        		if (playlist.isSamePlaylist(servicePlaylist))
	        		{
	        			playlist = servicePlaylist;
		            	audioService.playerType = 3;
		            	audioService.setAutoStart(false);
		            	
		            	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            	if (adapter != null)
		            	{
		            		adapter.setPlaylist(servicePlaylist);
		            	}
	        		}
	        	}
	        	// Autoplay may start only when the service is stopped, or paused on another
	        	// playlist. Example: paused on this same playlist gives false, so the paused track
	        	// stays as it is.
	        	boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
	        	// An explicit track from the intent takes precedence over the pending start of
	        	// track 0. Both are cleared whether or not playback actually started.
	        	if (autoPlayTrack >= 0)
	        	{
	        		if (canAutoPlay)
	        		{
	        			playTrack(autoPlayTrack);
	        		}
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	}
	        	else if (autoPlayPending)
	        	{
	        		if (canAutoPlay)
	        		{
	        			playTrack(0);
	        		}
	        		autoPlayPending = false;
	        	}
	        }
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
	    }
	};
	
	//==============================================================
	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		    cacheBound = true;
			// The cache service is told which file to use, then asked to load the cache file
			// unless it has already been loaded.
			cacheService.setCurrentFile(AudioCacheFilename);
			cacheService.loadIfNotCached("Radio158698_cache.dat");
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
            cacheBound = false;
	        // The cache listener is dropped along with the connection.
	        cacheListener = null;
	    }
	};

	//==============================================================
	// Blinker class
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// If playback timer is set
			if (timeCurrentView != null)
			{
				// Toggle blink flag and set playback timer visible state accordingly
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//==============================================================
	// Progress updater
    private Runnable progressUpdater = new Runnable()
    {
		@Override
    	public void run()
    	{
        	// Reads the service position once per run and reposts itself after 1000 ms only while
        	// the service is playing, so pausing or stopping ends the loop.
        	if (audioService != null)
        	{
    			// If seek bar is set
    			if (seekBar != null)
    			{
    		    	int position = audioService.getPosition();
    		    	// A position of -1 means the service has none. The text then shows "0:00"
    		    	// instead of a formatted time.
    		    	if (position != -1)
    		    	{
    		    		seekBar.setProgress(position);
    		    		setCurrentTimeText(TimeFormatter.format(position));
    		    	}
    		    	else
    		    	{
    		    		seekBar.setProgress(position);
    		    		setCurrentTimeText("0:00");
    		    	}
    		    	if (audioService.isPlaying())
    		    	{
    		            seekBar.postDelayed(progressUpdater, 1000);
    		    	}
    			}
    			
    			// Otherwise
    			else
    			{
    		    	int position = audioService.getPosition();
    		    	if (position != -1)
    		    	{
    		    		setCurrentTimeText(TimeFormatter.format(position));
    		    	}
    		    	else
    		    	{
    		    		setCurrentTimeText("0:00");
    		    	}
    		    	
        	    	if (audioService.isPlaying())
        	    	{
        	            // Without a seek bar, the repost goes through the time text view.
        	            timeCurrentView.postDelayed(progressUpdater, 1000);
        	    	}
    			}
        	}
    	}
    };
    
    //=========================================================================
    //                         AndromoActivity overrides

	// getActivityTitleForAnalytics()
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio158698_activity_title);
	}
	
	// getActivityTypeForAnalytics()
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	// getHandleCustomWindowColor()
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// getParentClassNamesArray()
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// isDetailActivity()
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	// isParentReachable()
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return sActivityHelper.isReachable(this, "material");
	}
	
	// isToolbarEnabled()
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	// onRetainCustomNonConfigurationInstance()
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Retain instance
		retainedInstance = true;
		
		// Call superclass
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	// onUserLeaveHint()
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	//=========================================================================
	//                        Public interface methods
	
	// onItemClick()
	@Override
	public void onItemClick(int index)
	{
		// Ignore negative index
		if (index < 0)
		{
			// Negative indexes, such as RecyclerView's -1 for no position, are ignored.
			return;
		}
		
		// Play item
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
  	
	// onContextMenuCreate()
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each menu item encodes its action in the group id and the row in the item id, and
		// onContextItemSelected decodes both. Example: long-pressing row 3 with sharing on adds an
		// item with group 4 and id 3.
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info flow. It is offered only when the row's item could
				// be read.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info); 
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && (hasTelephony()))
			{
				// The ringtone item needs both the ringtoneEnabled flag and a device with a phone
				// type.
				menu.add(SetItemAsRingtoneRequestCode, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(SetItemAsNotificationRequestCode, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(SetItemAsAlarmRequestCode, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(ShareItemRequestCode, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	//==============================================================
	// Radio controls
    // onClick()
    @Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
    		int id = view.getId();

    		// Play hands this playlist to the service and sends the play action with the
    		// playlist's current index. The index is 0 when there is no playlist.
    		if (id == R.id.play)
        	{
            	if (audioService != null)
            	{
            		audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
    	        	
    	        	Intent intent = new Intent
    	        	(
    	        		audioService.getPlayAction(),
    	        		null,
    	        		this,
    	        		audioService.getClass()
    	        	);
            		intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            		intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
            		
            		startService(intent);
            		
            		getEventName();
            		getActivityTitleForAnalytics();
            	}
        	}
        	else
        	if (id == R.id.pause)
        	{
            	if (audioService != null)
            	{
    	        	Intent intent = new Intent
    	        	(
    	        		audioService.getPauseAction(),
    	        		null,
    	        		this,
    	        		audioService.getClass()
    	        	);
    	        	startService(intent);
            	}
        	}
        	else
        	if (id == R.id.stop)
        	{
            	if (audioService != null)
            	{
    	        	Intent intent = new Intent
    	        	(
    	        		audioService.getStopAction(),
    	        		null,
    	        		this,
    	        		audioService.getClass()
    	        	);
    	        	startService(intent);
            	}
        	}
        	else
        	// If prev button was clicked
            if (id == R.id.prev)
            {
        		// If the service is on this playlist, it moves to the previous track. Otherwise
        		// only the local index moves and the rows are redrawn.
        		if (isPlayingThisPlaylist())
                {
                	Intent intent = new Intent
                	(
                		audioService.getPreviousAction(),
                		null,
                		this,
                		audioService.getClass()
                	);
                	startService(intent);
                }
            	else if (playlist != null)
            	{
            		playlist.previous();
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null)
            		{
            			adapter.notifyDataSetChanged();
            		}
            	}
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
        	// If next button was clicked
            if (id == R.id.next)
            {
        		// Same split as previous: the service advances when it plays this playlist,
        		// otherwise the local list advances with a MANUAL reason.
        		if (isPlayingThisPlaylist())
                {
                	Intent intent = new Intent
                	(
                		audioService.getNextAction(),
                		null,
                		this,
                		audioService.getClass()
                	);
                	startService(intent);
                }
            	else if (playlist != null)
            	{
            		playlist.next(AdvanceReason.MANUAL);
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null)
            		{
            			adapter.notifyDataSetChanged();
            		}
            	}
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            // If shuffle button was clicked
            if (id == R.id.indicator_shuffle)
            {
            	// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            	if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
            	{
                	setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else
            	{
                	setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else
            // If repeat button was clicked
            if (id == R.id.indicator_repeat)
            {                
                    // Advance repeat mode
                    RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF. A missing playlist or a null mode counts as OFF.
                    switch (mode)
                    {
                        case OFF:
                        {
                        	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        
                        case ONE_TRACK:
                        {
                        	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        
                        case ALL_TRACKS:
                        {
                        	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
            }
    	}
    }
 
    // onContextItemSelected()
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
    	int index = menuItem.getItemId();
    	// The item id carries the row index. Items with id -1 go to the superclass.
    	if (index == -1)
    	{
    		return super.onContextItemSelected(menuItem);
    	}
    	
    	switch (menuItem.getGroupId())
    	{
			// Setting a sound needs WRITE_SETTINGS first. If it is missing, a confirmation leads
			// to the system settings screen and onActivityResult resumes the request. The item
			// counts as handled even when the feature is off.
			case SetItemAsRingtoneRequestCode:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(SetItemAsRingtoneRequestCode, index);
					}
					else
					{
						requestWriteSettingsPermission(SetItemAsRingtoneRequestCode, index);
					}
				}
				return true;
			}
			
			case SetItemAsNotificationRequestCode:
        	{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(SetItemAsNotificationRequestCode, index);
					}
					else
					{
						requestWriteSettingsPermission(SetItemAsNotificationRequestCode, index);
					}
				}
				return true;
        	}
			
			case SetItemAsAlarmRequestCode:
        	{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(SetItemAsAlarmRequestCode, index);
					}
					else
					{
						requestWriteSettingsPermission(SetItemAsAlarmRequestCode, index);
					}
				}
				return true;
        	}
			
			case ShareItemRequestCode:
        	{
				if (shareEnabled)
				{
					// Uses the same text rules as the top-level share, including the station-name
					// fallback.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
					    {
							String shareText = getListeningText(item);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				    if (intent != null)
				    {
				    	// Start intent
					    startActivity(intent);
				    }
				}
    			return true;
        	}
			
			case 6:
        	{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to start the fetch.
						pendingItem = item;
						showDialog(TrackInfoProgressDialog);
					}
				}
    			return true;
        	}
			
			case 11:
			{
				// Download item and play it when done
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						// Each PendingIntent gets its own request code from
						// NotificationIds.next(), so separate downloads don't share or overwrite
						// one another's autoplay intent.
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						// The play intent carries the row index, player type, playlist id, manager
						// prefix, optional title and a pending load intent for the saved playlist
						// file, so the service can start playback after the download.
						Intent playIntent = new Intent
						(
							"com.fenvetor.radioadultcontemporary.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158698_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
						}
						Intent loadIntent = Radio158698_PlaylistManager.createLoadIntent(this, PlaylistFilename);
						playIntent.putExtra
						(
							"com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0)
						);
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// If the cache service is bound it is called directly. Otherwise the same
						// download is requested through a DOWNLOAD intent with the autoplay intent
						// attached.
						if (cacheService != null)
						{
							cacheService.downloadFile(item.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent
							(
								"com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			
			case 12:
			{
				// Download item
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						// A bound cache service downloads only if the file is absent. Otherwise a
						// non-autoplay DOWNLOAD intent is sent.
						if (cacheService != null)
						{
							cacheService.downloadIfAbsent(item.uri);
							return true;
						}
						Intent intent = new Intent
						(
							"com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
						intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			}
			
			case 13:
			{
				// Cancelling needs a bound cache service. There is no intent fallback here.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			
			case 16:
			{
				// Pause current item
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			
			case 17:
			{
				// Stop current item
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					// For the service's current track, both the player position and the cached
					// progress go back to 0. For any other row, only the cached progress is reset,
					// and only when the cache service is bound.
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			
			case 19:
			{
				// Delete cached item
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// A bound cache service deletes the file directly. Otherwise a DELETE
						// intent is sent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
							return true;
						}
						Intent intent = new Intent
						(
							"com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				return true;
			}
			
			default:
        	{
    			return super.onContextItemSelected(menuItem);
        	}
    	}
    }
  
    //=========================================================================
    //                               Private methods
    
	// applyToolbarColors()
	private void applyToolbarColors(int toolbarTextColor)
	{
		// If text color is default (-1), get color from toolbar theme
		if (toolbarTextColor == -1)
		{
			// A -1 color is replaced by the toolbar theme's color. If the theme attribute can't be
			// resolved, toolbarTextColorBase keeps its previous value.
			int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResid != 0)
			{
				toolbarTextColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, toolbarThemeResid));
				toolbarTextColorBase = toolbarTextColor;
			}
		}
		
		// Otherwise
		else
		{
			toolbarTextColorBase = toolbarTextColor;
		}
		
		this.toolbarTextColor = toolbarTextColorBase;
		
		// Blend text color with toolbar theme
		int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResid != 0)
		{
			// The blended color is kept in the field. The controls below are tinted with the
			// unblended base.
			this.toolbarTextColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, toolbarThemeResid), toolbarTextColorBase);
		}
		
		// Set music control play button
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			// SRC_IN draws the icon's shape in the single base color.
			playButton.setColorFilter(toolbarTextColorBase, PorterDuff.Mode.SRC_IN);
		}
		
		// Set music control pause button
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarTextColorBase, PorterDuff.Mode.SRC_IN);
		}
		
		// Set music control track title
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarTextColorBase);
		}
		
		// Set playback timer
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(toolbarTextColorBase);
		}
		
		// Set music control stop button
		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(toolbarTextColorBase, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// canWriteSettings()
	private boolean canWriteSettings()
	{
        // If API level is 23 or greater
        if (Build.VERSION.SDK_INT >= 23)
        {
            // WRITE_SETTINGS is a special permission from API 23 onward. Earlier versions grant it
            // at install time, hence true.
            return Settings.System.canWrite(this);
        }
        return true;
	}
	
	// expandPlaylist()
	private void expandPlaylist()
	{
		// Start playlist manager expand request
		Intent intent = new Intent
		(
			"com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio158698_PlaylistManager.class
		);
		// Before the request starts, the manager is given a playlist carrying the key, source,
		// shuffle mode, repeat off and class-name id. The manager then fills it from the four
		// resource arrays, saves it and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PlaylistKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio158698_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158698_track_files);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158698_track_titles);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158698_track_descriptions);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158698_track_types);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PlaylistFilename);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start refresh progress animation
		startRefreshAnimation();
	}
    
	// getEventName()
	private static String getEventName()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	// getListeningText()
	private String getListeningText(AudioItem item)
	{
		// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". A remote item adds
		// " " plus its URI. A title-less item uses its URI alone, and an empty result stays ""
		// without the listening_to wrapper.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				text = title;
				
				// If audio item is a stream
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
			}
		}
		
		// Return text
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}
	
	// getPlaylistMode()
	private ShuffleMode getPlaylistMode()
	{
		// Priority order: the playlist's mode, then the service's mode, then SEQUENTIAL when
		// neither exists.
		ShuffleMode mode = null;
		if (mode == null)
		{
        	if (playlist != null)
        	{
        		return playlist.shuffleMode;
        	}
        	if (audioService != null)
        	{
            	return audioService.getShuffleMode();
        	}
    		mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	// getSettingsPrefs()
	private SharedPreferences getSettingsPrefs()
	{
		// Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
		// activity preferences used for scroll and player state.
		return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// getSoundTypeName()
	private String getSoundTypeName(int ringtoneType)
	{
        int id;
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
        {
        	case RingtoneManager.TYPE_RINGTONE:     id = R.string.ringtone;          break;
        	case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
        	case RingtoneManager.TYPE_ALARM:        id = R.string.alarm_sound;       break;
        	
        	default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        // Return name
        return getString(id);
    }

	// hasTelephony()
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE, as on Wi-Fi-only tablets, counts as no telephony. A missing
		// TelephonyManager is treated as having telephony.
		return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true; 
	}

	// isCachedFile()
	private boolean isCachedFile(String filename)
	{
		// Returns false without a cache service or a file name. Otherwise it checks whether the
		// file exists at the path the cache service gives for that name.
		if ((cacheService == null) ||
			(filename == null) || (filename.length() == 0))
		{
			return false;
		}
		String path = cacheService.getCachedPath(filename);
		File file = new File(path);
		
		// Return true if exists
		return file.exists();
	}
	
	// isNewHtml()
	private boolean isNewHtml(String html)
	{
		// Return true if it differs from the last bad HTML
		if (html != null)
		{
			// Example: if lastBadHtml is U, isNewHtml(U) is false and isNewHtml(V) is true.
			if (!html.equals(lastBadHtml))
			{
				return true;
			}
		}
		return false;
	}
	 
	// isPlayingThisPlaylist()
	private boolean isPlayingThisPlaylist()
	{
    	// False until the service is bound and a playlist exists.
    	return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	 
	// loadPlaylist()
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Start playlist manager load request
		Intent intent = new Intent
		(
			"com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.action.LOAD",
			null,
			this,
			Radio158698_PlaylistManager.class
		);
		// Asynchronous load. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PlaylistFilename);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	// refreshTrackList()
	private void refreshTrackList()
	{
		// If recycler view is not set
		if (recyclerView == null)
		{
			// Called before the recycler exists, it does nothing.
			return;
		}

		// If recycler adapter is not set
		if (recyclerView.getAdapter() == null)
		{
			// Create new playlist adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158698));
		}

		// Otherwise
		else
		{
			// Set new playlist in adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// Later calls reuse the adapter and swap in the current playlist rather than
				// creating a new one.
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaybackState under "listIndex", or row 0 if nothing
			// was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			// Set scroll position
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

	    // Sync playlist with service
	    if ((playlist != null) && (audioService != null))
	    {
	    	// Same autoplay rules as onServiceConnected. This path runs only when the playlist
	    	// arrives after the service is already bound.
	    	if (autoPlayTrack >= 0)
	    	{
		    	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    	// Autoplay runs only when the service is stopped, or paused on a different
		    	// playlist.
		    	if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
		    	{
		    		playTrack(autoPlayTrack);
		    	}
		    	autoPlayTrack = -1;
	    	}
	    	else if (autoPlayPending)
	    	{
		    	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    	if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
		    	{
		        	playTrack(0);
		    	}
	    	}
	    	else
	    	{
	    		// Nothing is pending, so autoPlayPending is left untouched.
	    		return;
	    	}
    		autoPlayPending = false;
	    }
	}
	
	// playTrack()
	private void playTrack(int index)
	{
        // If playlist is set, set current index
        if (playlist != null)
        {
        	// The index moves even if nothing plays below, for example when the service is not
        	// bound yet.
        	playlist.setCurrentIndex(index);
        }
        
        // Read item from recycler view
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. Without an adapter or a service, no play intent is
        // sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;   
        if ((item != null) && (audioService != null))
        {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
        	audioService.setAutoStart(false);
        	
        	Intent intent = new Intent
        	(
        		audioService.getPlayAction(),
        		null,
        		this,
        		audioService.getClass()
        	);
        	intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
        	startService(intent);
        	
        	// Bind to service if not bound yet
        	trackTitleView = null;
        	// If not yet bound, the play intent itself is used to bind. Otherwise the UI is
        	// refreshed right away.
        	if (!serviceBound)
        	{
        		serviceStarted = true;
        		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        	}
        	else
        	{
                updatePlayerUi();
        	}
        }
	}
	
	// requestWriteSettingsPermission()
	private void requestWriteSettingsPermission(int requestType, int index)
	{
        // Write settings permission required, save params for callback if app resumes from setting action
		pendingRingtoneType = requestType;
        // The request is stored first so onActivityResult can continue it after the system
        // settings screen returns.
        pendingItemIndex = index;
        int id = R.string.write_settings_permission_request;
        showConfirmDialog(getString(id), new DialogInterface.OnClickListener()
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            switch (which)
	            {
	                case DialogInterface.BUTTON_NEGATIVE:
	                {
	                    pendingRingtoneType = -1;
	                    pendingItemIndex = -1;
	                    break;
	                }
	                case DialogInterface.BUTTON_POSITIVE:
	                {
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    // Opens the write-settings page for this app's own package.
	                    Uri packageUri = Uri.parse("package:com.fenvetor.radioadultcontemporary");
	                    intent.setData(packageUri);
	                    startActivityForResult(intent, RequestWriteSettingsPermissionCode);
	                    break;
	                }
	                default:
	                {
	                    pendingRingtoneType = -1;
	                    pendingItemIndex = -1;
	                    break;
	                }
	            }
	        }
	    }, new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
        });
	}
	 
	// resetSeekBar()
	private void resetSeekBar()
	{
		// The seek bar is looked up lazily because onStop clears the cached reference.
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
    
	// Save playlist
	private void savePlaylist()
	{
		Intent intent = new Intent
		(
			"com.fenvetor.radioadultcontemporary.Radio158698.PlaylistManager.action.SAVE",
			null,
			this,
			Radio158698_PlaylistManager.class
		);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PlaylistFilename);
		// The manager reads its current playlist when the SAVE request runs, so it is set before
		// startService.
		Radio158698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	 
	// savePlaybackState()
	private void savePlaybackState()
	{
		// If layout manager is set
		if (layoutManager != null)
		{
			// Get first visible list position
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (position == -1)
			{
				position = 0;
			}
			
			// If preferences are set
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// If preferences can be edited
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save scroll index and player state
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Player state and index are written only when a playlist exists. commit()
						// writes synchronously, before the screen goes away.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	 
	// setCurrentTimeText()
	private void setCurrentTimeText(String timeText)
	{
		// The view is looked up on first use and cached for later calls.
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}
	
	// setItemAsSound()
	private void setItemAsSound(int requestType, int index)
	{
		// The pending values are set first so the permission callbacks know which sound and row to
		// act on.
		pendingRingtoneType = requestType;
		pendingItemIndex = index;
		// Setting a sound needs WRITE_EXTERNAL_STORAGE. If the user denied it before, a
		// confirmation explains why before the system prompt is shown again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If user has denied app permission before, show dialog explaining request again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show confirm dialog explaining request and call requestPermissions() in yes handler
				int id = R.string.file_save_permission_request;
				showConfirmDialog(getString(id), new DialogInterface.OnClickListener()
				{
			    	@Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			            switch (which)
			            {
			                case DialogInterface.BUTTON_NEGATIVE:
			                {
			                    pendingRingtoneType = -1;
			                    pendingItemIndex = -1;
			                    break;
			                }
			                case DialogInterface.BUTTON_POSITIVE:
			                {
			                    // Show system permission request dialog
			                    ActivityCompat.requestPermissions
			                    (
			                    	Radio158698.this,
			                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                        pendingRingtoneType
								);
			                    break;
			                }
			                default:
			                {
			                    pendingRingtoneType = -1;
			                    pendingItemIndex = -1;
			                    break;
			                }
			            }
			        }
			    }, new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
		        });
			}
			
			// Otherwise, request permission without dialog
			else
			{
	            // Show system permission request dialog
	            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Switch on request type
			switch (requestType)
			{
				// Permission is already held, so the sound is set immediately and the pending
				// state is cleared.
				case SetItemAsRingtoneRequestCode:     setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);     break;
				case SetItemAsNotificationRequestCode: setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case SetItemAsAlarmRequestCode:        setAudioAsSound(index, RingtoneManager.TYPE_ALARM);        break;
				default: break;
			}
		    pendingRingtoneType = -1;
		    pendingItemIndex = -1;
		}
	}
	
	// setAudioAsSound()
	private void setAudioAsSound(int index, int ringtoneType)
	{
		// Order of checks: external storage must be mounted, the playlist and row must exist, and
		// the item must not be a live stream. Ringtones also need telephony. Only then does
		// SetRingtoneService receive the item, its folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// If playlist is set
			if (playlist != null)
			{
				// If playlist item is found
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		        if (item != null)
		        {
		        	// If item is live
				    if (item.type.isLiveStream())
				    {
				    	// Show unable to set sound error
				    	String typeName = getSoundTypeName(ringtoneType);
				    	String formatString = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
				    }
				    
				    // If ringtone type is ringtone and WiFi only
				    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				    {
				    	// Show unable to set ringtone on WiFi only device message
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    }
				    
				    // Otherwise
		        	else
		        	{
				    	// Start SetRingtone service operation on selected audio item
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				        startService(intent);
		        	}
				    
		        	// Return
		            return;
		        }
		        
		        // Otherwise
		        else
		        {
		            // Show could not get selected item message
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        	return;
		        }
			}
			
			// Otherwise
			else
			{
	            // Show no playlist error message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		// No external storage
		else
		{
			// Show unable to set sound error
	    	String typeName = getSoundTypeName(ringtoneType);
	    	String formatString = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
			return;
		}
	}
	 
	// setPlaylistMode()
	private void setPlaylistMode(ShuffleMode mode, String toastMessage)
	{
        // Set shuffle mode in playlist and service
    	if (playlist != null)
    	{
    		// The shuffle mode is written to both the local and the service playlist objects,
    		// which may be the same instance, and then persisted under PLAYLIST_MODE.
    		playlist.shuffleMode = mode;
    	}
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = mode;
    	}
	    
	    // Store shuffle mode in settings
	    SharedPreferences prefs = getSettingsPrefs();
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
				editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
	    	}
	    }
	    
	    // If message text exists
	    if ((toastMessage != null) && (toastMessage.length() > 0))
	    {
	    	// Show toast message
		    showToast(toastMessage);
	    }
	}
	 
	// setRepeatMode()
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
	    // Set repeat mode
	    if (audioService != null)
	    {
	    	// The service, the local playlist and the REPEAT_MODE preference are all updated. A
	    	// null or empty toast message shows nothing.
	    	audioService.setRepeatMode(mode);
	    }
	    if (playlist != null)
	    {
	    	playlist.repeatMode = mode;
	    }
		
	    // Store repeat mode in settings
	    SharedPreferences prefs = getSettingsPrefs();
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
				editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
	    	}
	    }

	    // If message text exists
	    if ((toastMessage != null) && (toastMessage.length() > 0))
	    {
	    	// Show toast message
		    showToast(toastMessage);
	    }
	}

	// setTrackInfo()
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast = "";
		// No info, or the empty marker, gives the plain item title and no Shoutcast block.
		if ((info == null) || (info == TrackInfo2.empty()))
		{
			trackInfoTitle = item.title;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (info.getSongTitle().length() > 0)
		    {
				// The stream's song title goes below the item title after a blank line. An empty
				// song title adds nothing.
				trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
		    }
			// The Shoutcast block has five lines: online status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
		        		getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
		        		getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
		        		getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
		        		getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here. The non-stream callback fills them again
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// setTrackTitle()
	private void setTrackTitle(String title)
	{
		// statusText is saved across recreation and compared with no_track by the service
		// receiver.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}		
	}
	 
	// showConfirmDialog()
	private void showConfirmDialog(String question, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
    {
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// outside touch goes to cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(android.R.string.ok, yesListener)
			.setNegativeButton(android.R.string.cancel, yesListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }
	
	// showToast()
	private void showToast(String message)
	{
		// If message text exists
		if ((message != null) && (message.length() > 0))
		{
			// If toast is not created
			if (toast == null)
			{
				// Create toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			// If toast exists
			if (toast != null)
			{
				// Set toast text and show
				toast.setText(message);
				// One Toast instance is reused, so a new message replaces the visible text instead
				// of queueing another toast.
				toast.show();
			}
		}
	}
	
	// showTrackInfo()
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The fetch fields are cleared at once, even if this call comes from a fetch callback. The
		// dialog switch is posted to the handler's thread.
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Close progress dialog and show track info dialog
						removeDialog(TrackInfoProgressDialog);
						
						// The progress dialog is removed before the info dialog is filled and
						// shown, and scrolling restarts from the top.
						setTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TrackInfoDialog);
					}
				}
			);
		}
	}
	
	// startBlinking()
	private void startBlinking()
	{
		// If blinker is set
		if (blinker != null)
		{
			blinker.start();
		}
	}
    
	// startRefreshAnimation()
	private void startRefreshAnimation()
	{
		// Remember to start animation once the menu item exists
		if (refreshMenuItem != null)
		{
			// With a menu item, the refresh action view becomes a progress view. Without one, the
			// request is remembered in refreshSpinning for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}
	 
	// stopBlinking()
	private void stopBlinking()
	{
		// If blinker and playback timer are set
		if ((blinker != null) && (timeCurrentView != null))
		{
			// Stop timer and set playback timer visible
			blinker.stop();
			// The blinker stops only if the time view is known, and the text is left visible.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	// stopRefreshAnimation()
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Restores the plain refresh icon and cancels any remembered spin request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}
	 
	// syncPlaylist()
	private void syncPlaylist(Playlist playlist)
	{
		// If audio service and playlist are set
		if ((audioService != null) && (playlist != null))
		{
			// Get service playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			
			// If playlist is set
			if (servicePlaylist != null)
			{
				// Clear playlist cached data
				Playlist.prepare();
				
				// If service playlist is not the current playlist
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					// If service playlist is not the same as passed in playlist, leave it alone
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					
					// Get service playlist index and current track
					int index = servicePlaylist.getCurrentIndex();
					AudioItem item = audioService.getCurrentItem();
					
					// If index is -1 or current track is not same service track
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), item)))
					{
						// If current item is set
						if (item != null)
						{
							// Use item's playlist index or URL index
							index = playlist.indexOf(item);
							if (index == -1)
							{
								index = playlist.indexOfUri(item.uri);
							}
						}
						
						// Otherwise, reset index
						else
						{
							index = -1;
						}
					}
					
					// If index is valid
					if (playlist.isValidIndex(index))
					{
						// Set passed in playlist index
						playlist.setCurrentIndex(index);
					}
				}
				
				// Set passed in playlist state
				playlist.playbackState = audioService.getPlaybackState();
			}
			
			// Set audio service playlist
			audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
		}
	}
	 
	// updatePlayerUi()
	private void updatePlayerUi()
	{
    	// Works only while the service plays this playlist. Otherwise the controls keep their
    	// current state.
    	if ((audioService != null) && (isPlayingThisPlaylist()))
    	{
    		if (audioService.hasCurrentTrack())
    		{
				if (trackTitleView == null)
				{
					// The title is refreshed only when the view reference was cleared, as onStop
					// and playTrack do.
					setTrackTitle(audioService.getNowPlayingText());
				}
    	    	int position = audioService.getPosition();
    	    	setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
    	    	if ((audioService.isPlaying()) && (timeCurrentView != null))
    	    	{
    	            // Starts the once-per-second progressUpdater, which stops itself when playback
    	            // ends.
    	            timeCurrentView.postDelayed(progressUpdater, 1000);
    	    	}
    		}
    		else
    		{
    			setCurrentTimeText("0:00");
    		}
    		
            updatePlayPauseButtons(audioService.isPlaying());
    	}
	}
	
	// updatePlayPauseButtons()
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playback is reported and the service is on this playlist. For
		// example, playing true on another playlist still shows Play.
		boolean showingPause = playing && isPlayingThisPlaylist(); 

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showingPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showingPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
