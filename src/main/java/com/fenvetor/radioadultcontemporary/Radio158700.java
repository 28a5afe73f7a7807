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

public class Radio158700
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio158700_activity_title); }
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	protected boolean getHandleCustomWindowColor() { return false; } // don't apply custom window decoration colors
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	protected boolean isDetailActivity() { return false; }
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	protected boolean isToolbarEnabled() { return true; }
	protected void setContentView() { this.setContentView(R.layout.audio_main); }

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

	private static final int SETTINGS_CODE = 50;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Storage permission request codes (the same values as the matching context menu groups)
	private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM = 3;

	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_DISMISS = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	final static String PLAYLIST_LISTFILE = "Radio158700_playlist.json";

	int stationId = -1;
	private static boolean enabled = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * The default text colors are white with alpha 0xdf, 223 of 255, about 87 percent opaque.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarResolvedColor = 0xdfffffff;
	private int toolbarColor;

	private Playlist playlist;

	private Toast toast = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	private boolean progressActive;
	private boolean needRefreshAction;
	private CacheUpdateTask cacheUpdateTask;
	private CacheLoader pendingLoader;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOnActionBar = true;
	private PlayerType playerType = PlayerType.STREAM;

	private String statusText;
	private boolean cacheBound;

	private final Handler handler = new Handler();
	private boolean tickerVisible = false;

	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean playlistExpandable;
	private boolean autoPlayFlagCleared;
	private boolean resumeFromRetain;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	int displayRotation = -1;
	volatile String lastBadHtml;

	//////////
	// Code for download cache
	//////////

	private class CacheUpdateTask extends AsyncTask<Object, Object, Object>
	{
		// The activity using this class
		Radio158700 activity;

		/**
		 * The activity field must be set before execute, since it is dereferenced without a check.
		 * This walks every playlist item off the main thread and returns TRUE when any cache flag
		 * or state was changed.
		 */
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			// If the cache service is bound and we have a playlist...
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Get the download settings
				final boolean cacheKept = CacheSettings.isCacheEnabled();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				AudioItem currentItem = null;
				boolean keepDownloading = false;
				int count;
				AudioItem item;
				String uri;
				boolean currentTrack;
				CacheItem progress;
				CacheItem.CacheState state;

				// If we have the audio service...
				if (activity.audioService != null)
				{
					// Are we playing this playlist?
					final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get the current item
					currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Update all the items to match the cached files
					count = activity.playlist.size();
					// isCancelled is checked before every item, so cancelling from onStop stops
					// the walk partway through.
					for (int ix = 0; ix < count && !isCancelled(); ++ix)
					{
						item = activity.playlist.getItem(ix);

						if (item != null)
						{
							// Assume that we will not be downloading
							keepDownloading = false;

							// Get the URI for the item
							uri = item.uri;

							// Is this the current track?
							currentTrack = (item.isSameAs(currentItem));

							// If we have already stored the item...
							if (activity.audioCacheService.isItemStored(uri))
							{
								// Get the item entry
								progress = activity.audioCacheService.getItem(uri);

								// If this item is pinned...
								if (progress.cached)
								{
									// Keep downloading if the cache is kept and the item has a cached file and it is downloaded
									keepDownloading =
										(cacheKept && activity.audioCacheService != null && progress.fileName != null &&
											progress.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachedPath(progress.fileName)).exists()));

									// Reset the pinned flag if we shouldn't keep downloading
									if (!keepDownloading)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}

								// Otherwise, if the item is downloaded...
								else if (progress.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Keep downloading if the cache is kept and the item has a cached file and it is downloaded
									keepDownloading =
										(cacheKept && activity.audioCacheService != null && progress.fileName != null &&
											progress.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachedPath(progress.fileName)).exists()));

									// If we should keep downloading, we want to pin the item
									if (keepDownloading) activity.audioCacheService.setItemFlag(uri, true);

										// If we shouldn't keep this file, set the state to none
									else activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// Get the item state (again)
								state = progress.state;

								// If downloads are enabled and the item is still queued...
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									// Download the file if it is not a stream
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadIfAbsent(item.uri);
									}
								}

								// Otherwise if the item is playing or streaming, but isn't the current track...
								else
								{
									// A PLAYING or STREAMING mark on any item that is not the
									// current track of this playlist is left over from earlier
									// playback, so it is set to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !currentTrack))
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If we're playing the selected track of the playlist...
							if (playingPlaylist && currentTrack)
							{
								// If we're playing...
								if (activity.audioService.isPlaying())
								{
									// Set the state to playing or streaming
									activity.audioCacheService.setItemState(uri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
									changed = true;
								}

								// Otherwise if we are paused...
								else if (activity.audioService.isPaused())
								{
									// Set the state to paused
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				// Otherwise we're not playing...
				else
				{
					// Update all the items to match the cached files
					count = activity.playlist.size();
					for (int ix = 0; ix < count && !isCancelled(); ++ix)
					{
						item = activity.playlist.getItem(ix);

						if (item != null)
						{
							// Assume we don't download
							keepDownloading = false;

							// Get the URI for the item
							uri = item.uri;

							// If we have this item in the cache...
							if (activity.audioCacheService.isItemStored(uri))
							{
								// Get the item entry
								progress = activity.audioCacheService.getItem(uri);

								// If this item is pinned...
								if (progress.cached)
								{
									// Keep downloading if the cache is kept and the item has a cached file and it is downloaded
									keepDownloading =
										(cacheKept && activity.audioCacheService != null && progress.fileName != null &&
											progress.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachedPath(progress.fileName)).exists()));

									// Reset the pinned flag if we shouldn't keep downloading
									if (!keepDownloading)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}

								// Otherwise, if the item is downloaded...
								else if (progress.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Keep downloading if the cache is kept and the item has a cached file and it is downloaded
									keepDownloading =
										(cacheKept && activity.audioCacheService != null && progress.fileName != null &&
											progress.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachedPath(progress.fileName)).exists()));

									// If we should keep downloading, we want to pin the item
									if (keepDownloading) activity.audioCacheService.setItemFlag(uri, true);

										// If we shouldn't keep this file, set the state to none
									else activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Otherwise if there is no audio cache service...
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Return true if we made any changes
			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
			// We don't refresh the list here
		}

		/**
		 * The adapter is repainted only when the task finished uncancelled and reported a change.
		 */
		protected final void onPostExecute(Object result)
		{
			// Cast the result
			Boolean changedResult = (Boolean)result;

			// If we weren't cancelled and something changed...
			if (!isCancelled() && changedResult.booleanValue() && activity.playlistView != null)
			{
				// Update the adapter
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// Handle returning from the write settings screen
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If this is the Settings activity...
		if (requestCode == SETTINGS_CODE)
		{
			// When the user returns from the write settings screen with permission granted, the
			// saved set-as operation continues with the storage check. If permission was refused,
			// it is dropped.
			if (canWriteSettings())
			{
				// If the operation was pending...
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					// Do the operation
					requestStorageAndSetAs(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle a click on a playlist item
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Build the context menu for a playlist item
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The playlist position is stored as the menu item id, and the group id encodes
				// the action; onContextItemSelected reads both back.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone is offered only on devices with a phone radio.
			if (ringtoneAllowed && hasPhoneRadio())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handle user clicking play, pause, stop, next, or prev
	public final void onClick(View v)
	{
		// If there is no view, we're done
		if (v == null) return;

		// Get the id for the view
		int id = v.getId();

		// Act on the view id
		if (id == R.id.play)
		{
			// If we have an audio service
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// The play intent's TRACK_INDEX is the playlist's current index, or 0 when there
				// is no playlist. Player type 3 is used in every intent and service field in this
				// activity, so the values must stay in step.
				audioService.playerType = 3;

				// Start playing with play intent
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// If we have an audio service
			if (audioService != null)
			{
				// Pause with the pause intent
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			// If we have an audio service
			if (audioService != null)
			{
				// Stop with the stop intent
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// If the service isn't playing this playlist, move within the playlist
			if (!isPlaybackActive())
			{
				// If we have a playlist...
				if (playlist != null)
				{
					// Go to the previous track
					playlist.previous();

					// Refresh the playlist display
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				// Otherwise show an error
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}

			// Otherwise tell the audio service to play the previous track
			else
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.next)
		{
			// If the service isn't playing this playlist, move within the playlist
			if (!isPlaybackActive())
			{
				// If we have a playlist...
				if (playlist != null)
				{
					// Go to the next track
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Refresh the playlist display
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				// Otherwise show an error
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}

			// Otherwise tell the audio service to play the next track
			else
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
		}

		// Otherwise if the shuffle indicator was clicked
		else if (id == R.id.indicator_shuffle)
		{
			// If shuffle mode is sequential...
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Turn on shuffle mode
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// Turn on sequential mode
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		}

		// Otherwise if the repeat indicator was clicked
		else if (id == R.id.indicator_repeat)
		{
			// Act on the current repeat mode
			switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case OFF:
					// Repeat the current song
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Repeat all songs
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Change to repeat off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}

		}
	}

	// Handle the ContextMenu sent from the playlist adapter
	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		// Get the position of the selected playlist item
		int position = item.getItemId();

		// If this was the activity's context menu, let the superclass handle it
		if (position == -1)
		{
			// An id of -1 marks the activity's own context menu, not a playlist row.
			return super.onContextItemSelected(item);
		}

		// Create an intent in case we want to fire it
		Intent intent = null;

		AudioItem selectedItem;

		// Act on the group id
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				// If we have a playlist...
				if (playlist != null)
				{
					// Get the selected item
					selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();

						// Show the getting track info dialog
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_RINGTONE:
				// If we allow the command...
				if (ringtoneAllowed)
				{
					// If we can write settings...
					if (canWriteSettings())
					{
						requestStorageAndSetAs(STORAGE_PERMISSION_FOR_RINGTONE, position);
					}

					// Otherwise request write settings permission
					else
					{
						requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_RINGTONE, position);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				// If we allow the command...
				if (notificationAllowed)
				{
					// If we can write settings...
					if (canWriteSettings())
					{
						requestStorageAndSetAs(STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					}

					// Otherwise request write settings permission
					else
					{
						requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_ALARM:
				// If we allow the command...
				if (alarmAllowed)
				{
					// If we can write settings...
					if (canWriteSettings())
					{
						requestStorageAndSetAs(STORAGE_PERMISSION_FOR_ALARM, position);
					}

					// Otherwise request write settings permission
					else
					{
						requestWriteSettingsPermission(STORAGE_PERMISSION_FOR_ALARM, position);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_SHARE:
				// If we allow sharing at all...
				if (shareAllowed)
				{
					if (playlist != null)
					{
						selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Get a text description of the selected track
							String sharedText = buildTrackDescription(selectedItem);

							// If there's no description...
							if (sharedText.length() == 0)
							{
								// Set the shared text to a generic description of the activity
								sharedText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							// Create an intent to share the text
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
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

					// Start the share activity
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Create a notification identifier
						int notificationId = NotificationIds.next();

						Playlist p = playlist;
						String title = selectedItem.title;

						// Create an intent to start playing this file
						Intent playIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);

						if (p != null)
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158700_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
						}

						// Create an intent to reload the playlist
						Intent loadIntent = Radio158700_PlaylistManager.createLoadIntent(this, PLAYLIST_LISTFILE);
						// Each PendingIntent gets its own request code from NotificationIds
						// because Android treats two PendingIntents as the same when their request
						// code and filterEquals match, and extras are not compared; with flags 0 a
						// reused code would return an earlier intent still holding its old
						// TRACK_INDEX and TITLE.
						playIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

						// Create a pending intent out of the play intent
						PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

						// If we didn't get a pending intent, show an error
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// If we have an audio cache service connection...
						if (audioCacheService != null)
						{
							// Download the file and play it when done
							audioCacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
						}
						else
						{
							// Create an intent to start downloading
							Intent intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);

							// Autoplay after download
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", playPendingIntent);

							// Start the audio cache service
							startService(intent2);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_DOWNLOAD:
				// If we have a playlist...
				if (playlist != null)
				{
					selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// If we have an audio cache service connection...
						if (audioCacheService != null)
						{
							audioCacheService.downloadIfAbsent(selectedItem.uri);
						}
						else
						{
							// Create an intent to start downloading
							Intent intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);

							// Don't autoplay after download
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);

							// Start the audio cache service
							startService(intent2);
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; otherwise the selection is consumed silently.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					// Create an intent to start the AudioService to pause
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					// Create an intent to start the AudioService to stop
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_GROUP_DISMISS:
				// If we have an audio service...
				if (audioService != null && playlist != null)
				{
					// Assume that we didn't reset anything
					boolean reset = false;

					// If the item is the current track of the playing playlist...
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Tell the service to stop the current track
						audioService.resetPosition();

						// If we have a cache service, reset the progress
						if (audioCacheService != null)
						{
							// Progress is reset to 0 for the dismissed row. The list is repainted
							// only when something was actually reset.
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}

						reset = true;
					}
					else if (audioCacheService != null)
					{
						// Reset the progress
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

						reset = true;
					}

					// If we were able to reset something...
					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						// If we have an audio cache service connection...
						if (audioCacheService != null)
						{
							// Try to delete the file
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							// Create an intent to delete the file
							Intent intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);

							// Start the audio cache service
							startService(intent2);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	// Create the Options Menu
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Get a reference to the menu inflater and inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Get the "Share" action item
		if (shareOnActionBar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					// Set the showasaction and icon
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}

		}

		// Otherwise remove the share menu item
		else
		{
			menu.removeItem(R.id.share);
		}

		// If we need the refresh menu item...
		if (needRefreshAction)
		{
			// Get a reference to the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If we were processing a refresh...
			if (progressActive)
			{
				// Show the progress
				showRefreshProgress();
			}

		}

		// Otherwise remove the refresh menu item
		else
		{
			refreshMenuItem = null;

			// Remove the refresh menu item
			menu.removeItem(R.id.refresh);
		}

		// Send the menu to the superclass
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Respond to an ad loading
	public void onDelayedAdLoad()
	{
		// Call the base class method
		super.onDelayedAdLoad();

		// Update the banner ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected final void onDestroy()
	{
		// Stop any running task
		if (trackInfoTask != null)
		{
			// The info fetch is cancelled so a late result does not post dialog work to a
			// destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// No pending track
		pendingTrackItem = null;

		// Clear references
		audioService = null;

		// Call the base class method
		super.onDestroy();
	}

	// Respond to the options item
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// Assume that we'll handle the item
		boolean ret = true;

		// Act on the item id
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// ret is false even after handling, so the superclass also sees the shuffle
				// command.
				ret = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // null = no toast
				ret = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					ret = false;
				}
				break;

			case R.id.stop:
				// If we have an audio service
				if (audioService != null)
				{
					// Stop with the stop intent
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Save the current playlist state
				savePlaylistState();

				// Expand the audio list
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				// Try to get the text
				String text = "";
				String title;
				AudioItem currentItem;

				// If we have an audio service...
				if (audioService != null && audioService.hasCurrentTrack())
				{
					// Get the text from the audio service
					title = audioService.getNowPlayingText();
					// The placeholder no_track title is never shared as if it were a real track.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					// Use the item URL if there is one
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						// A space separates the title text and the URL, and is left out when there
						// is no title text.
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// The playlist's current item is used only when playback is not active and a
					// current index exists.
					text = buildTrackDescription(playlist.getCurrentItem());
				}

				// If there is no text for the intent...
				if (text.length() == 0)
				{
					// Set the shared text to a generic description of the activity
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				// Create an intent to share the text
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				// Start the share activity
				startActivity(intent);
				break;

			default:
				ret = false;
				break;

		}

		// If we didn't handle the command...
		if (!ret)
		{
			// Send the command to the super class and return the result
			if (super.onOptionsItemSelected(item)) return true; else return false;
		}

		// Return true if we handled the command
		return true;
	}

	protected final void onPause()
	{
		super.onPause();

		// Save the current playlist state
		savePlaylistState();

		// Indicate that we are not currently retained
		resumeFromRetain = false;
	}

	protected final void onPrepareDialog(int id, Dialog dialog)
	{
		// Let the superclass do its job
		super.onPrepareDialog(id, dialog);

		// If this is the track info dialog id...
		if (id == DIALOG_TRACK_INFO)
		{
			// If we're showing track info and the view exists...
			if (showingTrackInfo && trackInfoView != null)
			{
				String text;
				View heading;
				View line;
				TextView textView;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null){
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text = trackInfoTitle;
					}
					else
					{
						text = getString(R.string.track_has_no_title);
					}
					titleText.setText(text);
				}


				// Set the artist heading and name
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each info row, meaning its heading, divider and text, is hidden when its field
				// is null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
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
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the album heading and name
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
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
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the year heading and text
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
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
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the shoutcast heading and description
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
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
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description heading and text
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll the text to the saved position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the ScrollView has not been laid out
							// yet, and scrollTo before layout would not take effect.
							scrollView.post(new Runnable(){ public void run() { scrollView.scrollTo(0, trackInfoScrollY);  } });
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
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

			}
		}

		// If this is the getting track info dialog id...
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem trackItem = pendingTrackItem;

			// If there is a getting info track item...
			if (trackItem != null)
			{
				// If this is a stream...
				if (trackItem.type.isLiveStream())
				{
					// If the HTML from the URL has changed...
					if (isHtmlChanged(trackItem.uri))
					{
						// pendingTrackItem stays set while the fetch runs, so onSaveInstanceState
						// can store it and onCreate can resume the fetch.
						pendingTrackItem = trackItem;

						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
						{
							public void onResult(TrackInfo2 result)
							{
								showTrackInfo(trackItem, result);
							}
							public void onError(String url, int code)
							{
								// A bad response (-1) or bad format (-3) is not fetched again; a
								// network failure (-2) is worth another try
								if (code == -1 || code == -3)
								{
									lastBadHtml = url;
								}
								pendingTrackItem = null;
								trackInfoTask = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}

						};

						// Create the task with the listener
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;

						// Start the task
						task.execute(new String[] { trackItem.uri });
						return;
					}

					// Otherwise show the track info without metadata
					showTrackInfo(trackItem, TrackInfo2.empty());
					return;
				}

				pendingTrackItem = trackItem;

				TrackInfoCallback listener = new TrackInfoCallback()
				{
					public void onTrackInfo(TrackInfo result)
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						fillTrackInfo(trackItem, null);
						trackInfoArtist = (result != null) ? result.artist : "";
						trackInfoAlbum = (result != null) ? result.album : "";
						trackInfoYear = (result != null) ? result.year : "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}

				};

				// If the track is an asset...
				if (trackItem.isAsset())
				{
					// Set up the asset info task with the listener
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try
					{
						// Get the file descriptor for the URI (adding the folder)
						String uri = trackItem.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "music" and uri "a.mp3" give "music/a.mp3", while an
						// empty or null folder gives "a.mp3".
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

						// Start the task
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

						// Show the track info dialog without metadata
						if (handler != null)
						{
							// Posted so the progress dialog is swapped for the info dialog after
							// this prepare call has returned.
							handler.post(new Runnable() { public void run() {
								showTrackInfo(trackItem, TrackInfo2.empty());
							}});
						}
						return;
					}
				}

				// Otherwise fetch the info from the URL
				UrlMetadataTask task = new UrlMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { trackItem.uri });
				return;
			}

			// The track item is gone, so drop the progress dialog
			if (handler != null)
			{
				// With no pending item the progress dialog has nothing to wait for, so it is
				// removed on a later main-thread turn.
				handler.post(new Runnable() { public void run() {
					Radio158700.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
				}});
			}

		}

	}

	// Respond to pressing the options menu button on the device
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		// Send the event to the superclass
		return super.onPrepareOptionsMenu(menu);
	}

	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Act on the request code
		switch (requestCode)
		{
			case STORAGE_PERMISSION_FOR_RINGTONE:
			{
				// If the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case STORAGE_PERMISSION_FOR_NOTIFICATION:
			{
				// If the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case STORAGE_PERMISSION_FOR_ALARM:
			{
				// If the permission was granted...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Let the super-class handle the result
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		// Clear the pending operation
		pendingRingtoneType = -1;
		// This runs for every request code, including those passed to the superclass, so any
		// pending set-as operation is dropped after any permission result.
		pendingTrackIndex = -1;
	}

	/**
	 * When the saved playlist is older than 86400000 ms (one day), the manager is asked to reload
	 * it.
	 */
	protected final void onRestart()
	{
		super.onRestart();

		// If the playlist is expandable...
		if (playlistExpandable)
		{
			// Update the banner ad
			AdManager.refresh();

			// Get the current status of the audio playlist
			PlaylistStatus status = Radio158700_PlaylistManager.getStatus(this);

			// Act on the status
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}

			// If the playlist is saved...
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the playlist
				loadPlaylist(86400000L);
			}

		}

	}

	protected final void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected final void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks the activity as retained across a configuration change; onPause clears the flag.
	 */
	public final Object onRetainCustomNonConfigurationInstance()
	{
		// Indicate that we are retained
		resumeFromRetain = true;

		// Call the base class method
		return super.onRetainCustomNonConfigurationInstance();
	}

	public final void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Let the superclass save the state first
		super.onSaveInstanceState(savedInstanceState);

		// Save the item whose info is being fetched
		if (pendingTrackItem != null)
		{
			// These keys must match the ones read in onCreate; a mismatch silently loses the
			// dialog state on rotation.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the last html from Shoutcast that did not have metadata
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the fact that the track info dialog is showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the current scroll location of the dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The scroll offset is read from the live view only while the dialog shows; otherwise
			// the last stored trackInfoScrollY is saved.
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}

		// Save the displayed text of the dialog
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// If a progress indicator is showing...
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);

		// Save if we need a refresh
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save if we expect the playlist to be expandable
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	protected final void onStart()
	{
		super.onStart();

		// Get the player type from the preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Make sure we're bound to the service
		if (!serviceBound && !serviceStarting)
		{
			// serviceStarting guards the gap between bindService and onServiceConnected, so a
			// second onStart in that window does not bind twice. onStop clears both flags after
			// unbinding.
			serviceStarting = true;

			Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service broadcast receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Each receiver is registered only while its field is null, and onStop unregisters
				// it and nulls the field, so registrations stay paired across start and stop.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}

		}

		// Register the set ringtone broadcast receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter fileIntentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			fileIntentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");

			fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, fileIntentFilter);
			}

		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter managerIntentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.ERROR");

			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}

		}

		// Update the playback display
		refreshPlaybackUi();
	}

	protected final void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable
		if (playlistExpandable)
		{
			// Don't save if we're already busy saving or expanding
			if (!Radio158700_PlaylistManager.isSavingOrExpanding(this))
			{
				// Saving is skipped while the manager is already saving or expanding, so this call
				// does not overlap a write that is already running.
				savePlaylist();
			}

		}

		// Stop any running background task
		if (cacheUpdateTask != null)
		{
			// cancel(true) stops the cache loop between items, and onPostExecute then skips the
			// adapter refresh.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// If we're bound to the service...
		if (serviceBound || serviceStarting)
		{
			// Unbind the service
			unbindService(playbackServiceConnection);

			// Set the flag
			serviceBound = false;
			serviceStarting = false;
		}

		// If we registered the audio service broadcast receiver...
		if (audioServiceReceiver != null)
		{
			// Unregister the audio service broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		if (tickerRunnable != null)
		{
			tickerRunnable.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Clear references
		trackTitleView = null;
		seekBar = null;

		// Make sure the refresh progress indicator is hidden
		hideRefreshProgress();
	}


	// Respond to swatch color ready event
	protected void onToolbarSwatchReady(int rgb, int textColor)
	{
		// Save the new toolbar color
		if (rgb != 0xffffffff)
		{
			// White (0xffffffff) is the no-color marker, so the controls background keeps its
			// previous color in that case.
			toolbarColor = rgb;

			LinearLayout myLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (myLayout != null) {
				myLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	protected void onUserLeaveHint()
	{
	}

	// Class to handle the SetRingtoneReceiver messages
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Get the action for the intent
			String action = intent.getAction();

			// Nothing to do for either action
			if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Get the action
			String action = intent.getAction();

			if ("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the audio service using this playlist?
				boolean matchesService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat/shuffle mode
				Playlist.RepeatMode repeatMode = Radio158700.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio158700.this.getPlaylistMode();

				// Get the loaded playlist
				Playlist loaded = Radio158700_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Swap in the loaded playlist and restore the repeat/shuffle
					playlist = loaded;
					// The loaded playlist comes from the manager with its own modes, so the
					// activity's repeat and shuffle choices are copied onto it before anything
					// uses it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the playlist and the audio service
					syncPlaylist(playlist);

					// Update the playlist display
					refreshList();

					// Save the playlist
					savePlaylist();

					// Update the audio service if appropriate
					if (matchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the playback display
					refreshPlaybackUi();

					// If the service is active and paused, start the ticker
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}

			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We didn't load the playlist, so expand it now
				expandPlaylist();
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Is the audio service using this playlist?
				boolean matchesService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat/shuffle mode
				Playlist.RepeatMode repeatMode = Radio158700.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio158700.this.getPlaylistMode();

				// Get the loaded playlist
				Playlist loaded = Radio158700_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Swap in the loaded playlist and restore the repeat/shuffle
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the playlist and the audio service
					syncPlaylist(playlist);

					// Update the playlist display
					refreshList();

					// Update the audio service if appropriate
					if (matchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				// Hide the refresh progress
				hideRefreshProgress();
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do when the playlist is saved
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status
				String statusString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");

				// If we have a status...
				if (statusString != null)
				{
					// Get the enumeration
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Depending on the error...
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							// Hide the refresh progress
							hideRefreshProgress();
							break;

					}

				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Get the action
			String action = intent.getAction();

			// If the service isn't playing this playlist...
			if (!isPlaybackActive())
			{
				// We're done here
				return;
			}

			// If the state changed...
			if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state
				String stateString = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
				intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or names an unknown state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Act on the state
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						// Stop blinking the time
						stopBlinking();

						// Reset the seek and time
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// Clear the seek and time
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						// Show the play button and hide the pause button
						updatePlayButtons(false);

						// Stop blinking the time
						stopBlinking();

						// Clear the title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;

					case Playing:
						refreshPlaybackUi();

						// Show the pause button and hide the play button
						updatePlayButtons(true);

						// Stop blinking the time
						stopBlinking();
						break;

					case Paused:
						// Show the play button and hide the pause button
						updatePlayButtons(false);

						// Start blinking the time
						startBlinking();
						break;

				}

				// Update the status indicator list
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
			{
				// If we have a seek bar to update...
				if (seekBar != null)
				{
					// Get the seek bar position
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);

					// Update the seek bar
					seekBar.setProgress(seekPosition);

					// Set the time
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder. A real text arriving
				// after a stop clears the title instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTitleText(title);
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
			{
				// We don't need to do anything here
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
			{
				// Get the error message
				String error = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Display the error message
					setTitleText(error);
				}

			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private boolean isPlaybackActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Update whether the user can write settings
	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write settings permission, so writing is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}

	}

	// Show a confirmation dialog with ok/cancel
	private void showConfirmDialog(String confirmationText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmationText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void applyToolbarColor(int textColor)
	{
		// Store the new text color
		if (textColor == 0xffffffff)
		{
			// An argument of 0xffffffff selects the theme-derived contrast color; any other value
			// is used as given.
			int colorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorRef != 0)
			{
				Context toolbarTheme = ThemeUtils.getStyle(this, colorRef);
				toolbarTextColor = ThemeUtils.getThemeColor(toolbarTheme);
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		// Resolve the color against the toolbar theme
		toolbarResolvedColor = toolbarTextColor;
		int colorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorRef != 0)
		{
			Context toolbarTheme = ThemeUtils.getStyle(this, colorRef);
			toolbarResolvedColor = ThemeUtils.adjustColor(toolbarTheme, toolbarTextColor);
		}

		// Set the playback controls to the selected color
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int index, int type)
	{
		// If we have external storage...
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Try to get the playlist entry
			if (playlist != null)
			{
				// Indexes outside the playlist give a null item and show the could-not-get-item
				// toast.
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null)
				{
					// If this is a stream...
					if (item.type.isLiveStream())
					{
						// Do not attempt to set a stream as a sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}

					// If the device has no phone radio and we're setting the ringtone...
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					}

					// Otherwise start a service
					else
					{
						// Set the selected file as the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}

				// Otherwise show an error
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}

			// Otherwise show an error
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}

		// Otherwise, if we don't have external storage...
		else
		{
			// Display a no external storage message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	private void setTitleText(String text)
	{
		// Save the text
		statusText = text;

		// Get the text view if necessary
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		// If we have a text view...
		if (trackTitleView != null)
		{
			// Set the title
			trackTitleView.setText(text);
		}

	}

	private void setTimeText(String text)
	{
		// Get the text view if necessary
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		// If we have a text view...
		if (timeCurrentView != null)
		{
			// Set the time
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int position)
	{
		// Set the current index in the playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get the selected item
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		// If we have an audio service...
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Start playing with play intent
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", position);
			startService(intent);

			// Clear the track title
			trackTitleView = null;

			// If we have no service...
			if (!serviceBound)
			{
				// Bind to the service
				serviceStarting = true;
				// Without a bound service, the play intent is also used to bind. The UI then
				// refreshes in onServiceConnected, so this returns early.
				bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// trackTitleView was just cleared, so this refresh writes the new track's title from
			// the service.
			refreshPlaybackUi();
		}

	}

	// Get the name of the ringtone type
	private String getRingtoneTypeName(int type)
	{
		int resourceId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	// Check whether the device has a phone radio
	private boolean hasPhoneRadio()
	{
		// Get the telephony manager
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a telephony manager is treated as having a phone radio.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Show progress for refresh menu item
	private void showRefreshProgress()
	{
		// If there is no menu item yet, show the progress when it's ready
		boolean show = true;

		// When the refresh menu item does not exist yet, progressActive stays true and
		// onCreateOptionsMenu starts the indicator once the item is created.
		if (refreshMenuItem != null)
		{
			show = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}

		// Update the flag
		progressActive = show;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		// Reset the flag
		progressActive = false;
	}

	// Start blinking the time display
	private void startBlinking()
	{
		if (tickerRunnable != null)
		{
			tickerRunnable.start();
		}
	}

	// Stop blinking the time display and show it
	private void stopBlinking()
	{
		if (tickerRunnable != null && timeCurrentView != null)
		{
			tickerRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Expand the playlist
	private void expandPlaylist()
	{
		// Create an intent to start the playlist manager
		Intent playlistIntent = new Intent("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158700_PlaylistManager.class);

		// Set up the expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Set basic properties
		expander.path = "Radio158700/radio_playlist_557379_504518_158700";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		// Set the current playlist
		Radio158700_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass the resources for the files, titles, and descriptions
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158700_track_files);
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158700_track_titles);
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158700_track_descriptions);
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158700_track_types);
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_LISTFILE);
		playlistIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the playlist expanding
		startService(playlistIntent);

		// Show the progress
		showRefreshProgress();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, so the view keeps
	 * its adapter across loads.
	 */
	void refreshList()
	{
		// If we have no playlist view, we can't do anything
		if (playlistView == null) return;

		// Set the adapter (or update the playlist)
		if (playlistView.getAdapter() == null)
		{
			// Set the adapter with the playlist
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158700));
		}
		else
		{
			// Update the adapter with the (new) playlist
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}

		}

		// Scroll to the saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int first = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(first);
			}
		}

		// If we have the playlist and a service...
		if (playlist != null && audioService != null)
		{
			// If there is a pending track index...
			if (autoPlayTrackIndex >= 0)
			{
				// Is the playlist playing?
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				// If the service is idle, or paused on another playlist...
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
				{
					// Autoplay never interrupts: it only starts a track when the service is idle
					// or paused on some other playlist. The requested index is cleared either way.
					playTrack(autoPlayTrackIndex);
				}

				// Clear the autoplay
				autoPlayTrackIndex = -1;
			}

			// Otherwise, if there is a pending autoplay...
			else
			{
				// With no pending autoplay there is nothing to start, and the flag is already
				// false.
				if (!autoPlayPending) return;

				// Is the playlist playing?
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				// If the service is idle, or paused on another playlist...
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
				{
					playTrack(0);
				}
			}

			// Clear the autoplay flag
			autoPlayPending = false;
		}

	}

	private SharedPreferences getPreferences2()
	{
		// A named preferences file, separate from the activity-private file getPreferences uses
		// for the list position.
		return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", MODE_PRIVATE);
	}

	void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Send the mode to the playlist
		if (playlist != null)
		{
			// The mode is written to both the activity's playlist and the service's one, since
			// these may be different objects.
			playlist.shuffleMode = mode;
		}

		// Send the mode to the audio service playlist
		Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}

		// Update the preferences
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// The enum name is stored and commit writes it synchronously before the toast.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}

		// Show a toast message if provided
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}

	}

	// Get the audio playlist play mode
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			// If the playlist is available, get the mode from it
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			// Use the playlist mode in the service
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Set the repeat mode in the player service
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the preferences
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		// If a toast message was provided...
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}

	}

	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	// Synchronize a new playlist with the one the audio service is using
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Comparison setup must run before isSameAs; when the service holds a different
				// playlist object that does not match the new one, the method returns here and the
				// service keeps its own playlist.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the index of the service's current track
					int index = servicePlaylist.getCurrentIndex();
					// The service's current track is located in the new playlist in order of
					// trust: the service playlist's own index when its item is still the one
					// playing, then an item match, then a URI match. For example, if the track was
					// at index 4 and the new list moved it to 6, indexOf yields 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 from every lookup leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so savePlaylistState and the list display see the
				// service's real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private class PlaybackServiceConnection implements ServiceConnection
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Save a reference to the service
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update the playback display
			refreshPlaybackUi();

			// If we're playing this playlist and the service is paused...
			if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// Start blinking the time
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// If we have a service playlist...
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0)
				{
					// If the service's playlist matches ours, use it
					if (playlist.isSamePlaylist(oldPlaylist))
					{
						// When the service already holds a non-empty playlist matching ours, the
						// service's object is adopted, so its current index and player state
						// survive the activity being recreated. The adapter is then pointed at
						// that same object.
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}

				}
				else
				{
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Autoplay only starts a track when the service is idle, or paused on another playlist
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

				// If there is a pending track index...
				if (autoPlayTrackIndex >= 0)
				{
					// Play the track
					if (canAutoPlay)
					{
						playTrack(autoPlayTrackIndex);
					}

					// Clear the pending info
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				// If there is a pending autoplay...
				if (autoPlayPending)
				{
					// Play the first track
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}

			}
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	}

	private ServiceConnection playbackServiceConnection = new PlaybackServiceConnection();

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Save a reference to the service
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Set the cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			// The cache service is pointed at its shared cache file first, then at this activity's
			// cache file.
			audioCacheService.loadIfNotCached("Radio158700_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Indicate that we are no longer bound
			cacheBound = false;

			// Clear the pending loader
			pendingLoader = null;
		}
	};

	private String buildTrackDescription(AudioItem item)
	{
		// Initialize the description
		String ret = "";

		// If we have an item
		if (item != null)
		{
			String sharedText = item.title;
			if (sharedText != null && sharedText.length() > 0)
			{
				// Get the artist, album (and year) from the item
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Get booleans for populated string fields
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// If any of the other fields are set...
				if (hasArtist || hasAlbum || hasYear)
				{
					// Seed the description with the title
					String description = sharedText + " (";

					// If we have an artist...
					if (hasArtist)
					{
						// Add the artist
						description += artist;

						// Add the album if we have one
						if (hasAlbum)
						{
							description += (", " + album);
						}

						// Add the year if we have one
						if (hasYear)
						{
							description += (", " + year);
						}

					}

					// Otherwise, if we have an album...
					else if (hasAlbum)
					{
						// Add the album
						description += album;

						// Add the year if we have one
						if (hasYear)
						{
							description += (", " + year);
						}

					}

					// Otherwise, if we have a year...
					else if (hasYear)
					{
						// Add the year
						description += year;
					}

					// Close the description
					sharedText = description + ")";
				}

				// Add the item URL if there is one
				if (item.isRemote())
				{
					if (sharedText.length() > 0) sharedText += " ";
					sharedText += item.uri;
				}

				ret = sharedText;
			}
			else if ((sharedText = item.uri) != null && sharedText.length() > 0)
			{
				// Fallback to using the url
				ret = item.uri;
			}
		}

		// Return the track description
		return (ret.length() > 0 ? getString(R.string.listening_to, ret) : ret);
	}

	// Request WRITE_EXTERNAL_STORAGE before setting the file as a sound
	private void requestStorageAndSetAs(int requestCode, int index)
	{
		// Save the pending settings
		pendingRingtoneType = requestCode;
		// The pending type and index are stored before any prompt, because the permission result
		// comes back later through onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingTrackIndex = index;

		// If we don't have WRITE_EXTERNAL_STORAGE permission...
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the user has previously denied the permission...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Prompt the user with a confirm dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Act on the clicked button
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType holds the storage request code, 1 to 3,
									// which onRequestPermissionsResult maps to a RingtoneManager
									// type.
									ActivityCompat.requestPermissions(Radio158700.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;

								// Clear the pending operation
								default:
								// Any button other than positive falls through to the negative
								// case and cancels the pending operation.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;

							}

						}
					},

					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Clear the pending operation
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}

					});

				return;
			}

			// Otherwise we can request the permission directly
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Otherwise, if we have storage permission, set the file as the sound
		switch(requestCode)
		{
			case STORAGE_PERMISSION_FOR_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case STORAGE_PERMISSION_FOR_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Clear the pending operation
		pendingRingtoneType = -1;
		// On the path where permission is already granted the sound is set at once, so nothing
		// stays pending.
		pendingTrackIndex = -1;
	}

	// Request WRITE_SETTINGS to be able to set the file as a sound
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Save the pending settings
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;

		// Prompt the user with a confirm dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			// Click listener
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Act on the clicked button
					switch (which)
					{
						// If the "OK" button was clicked...
						case DialogInterface.BUTTON_POSITIVE:
							// Create an intent to manage setting permission for our app
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write settings page for this app only. The
							// answer comes back through onActivityResult with SETTINGS_CODE.
							intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));

							// Start the activity, prompting the user to allow Settings modification
							startActivityForResult(intent, SETTINGS_CODE);
							break;

						// Cancel the pending operation
						default:
						// Any button other than positive cancels the pending operation.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

					}

				}
			},

			// Cancel listener
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Clear the pending operation
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

			});

	}

	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			// If we have an audio service...
			if (audioService != null)
			{
				// If we have a seek bar...
				if (seekBar != null)
				{
					// Get the current position
					int current = audioService.getPosition();

					// If we got the position without error...
					if (current != -1)
					{
						// Update the seek bar position
						seekBar.setProgress(current);

						// Format and show the time
						setTimeText(TimeFormatter.format(current));
					}

					// Otherwise show a zero time
					else
					{
						seekBar.setProgress(current);

						// Show a zero time
						setTimeText("0:00");
					}

					// If we're still playing...
					if (audioService.isPlaying())
					{
						// Schedule another update
						seekBar.postDelayed(progressRunnable, 1000L);
					}

				}

				// Otherwise, if we don't have a seek bar, just show the time...
				else
				{
					// Get the current position
					int current = audioService.getPosition();

					// If we got the position without error...
					if (current != -1)
					{
						// Format and show the time
						setTimeText(TimeFormatter.format(current));
					}

					// Otherwise show a zero time
					else
					{
						setTimeText("0:00");
					}

					// If we're still playing...
					if (audioService.isPlaying())
					{
						// Schedule another update
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}

				}

			}

		}
	};

	private BlinkTimer tickerRunnable = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Each tick flips visibility, so a paused time display blinks. stopBlinking forces
				// it visible again.
				timeCurrentView.setVisibility((tickerVisible ? View.VISIBLE : View.INVISIBLE));
				tickerVisible = !tickerVisible;
			}

		}
	});

	void refreshPlaybackUi()
	{
		// If we have an audio service and the playlist matches...
		if (audioService != null && isPlaybackActive())
		{
			// Does the audio service have a track?
			if (audioService.hasCurrentTrack())
			{
				// Display the title if the title view isn't set
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				// Update the time
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				// If the player is playing start the progress runner
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// The position refresh runs every 1000 ms; progressRunnable reschedules itself
					// only while the service reports playing.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}

			}

			// Otherwise clear the time
			else
			{
				setTimeText("0:00");
			}

			// Update the play buttons
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// Are we playing this playlist?
		boolean isStarted = (playing && isPlaybackActive());

		// If the play button exists...
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Set the visibility of the play button accordingly
			if (isStarted)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}

		}

		// If the pause button exists...
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			// Set the visibility of the pause button accordingly
			if (isStarted)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}

		}

	}

	// Save the list position and playlist state
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and position 0 is stored instead. refreshList
			// reads "listIndex" back and scrolls there.
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Save the playlist
	private void savePlaylist()
	{
		// Create an intent to start the playlist manager to save
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.action.SAVE", null, this, Radio158700_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_LISTFILE);

		// Set the current playlist
		Radio158700_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service
		startService(intent);
	}

	private boolean isHtmlChanged(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * A single Toast is reused, so rapid mode toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		// If the text is not empty
		if (text != null && text.length() > 0)
		{
			// If the toast is not initialized...
			if (toast == null)
			{
				// Create an empty toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// If we have a toast...
			if (toast != null)
			{
				// Update the text of the toast and show it
				toast.setText(text);
				toast.show();
			}

		}

	}

	/**
	 * maxAge is in milliseconds. The value 86400000 is 24 * 60 * 60 * 1000, one day, and onCreate
	 * passes 0 while a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Create an intent to start the playlist manager to load
		Intent intent2 = new Intent("com.fenvetor.radioadultcontemporary.Radio158700.PlaylistManager.action.LOAD", null, this, Radio158700_PlaylistManager.class);

		// Load the playlist for the activity
		intent2.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", PLAYLIST_LISTFILE);
		intent2.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent2);
	}

	// Fill in the track info fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// This compares against the shared empty instance by reference, so only that exact object
		// counts as no metadata.
		if (info != null && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			// The stream title goes below the item title after a blank line. For example,
			// "Station" with stream title "Song" becomes "Station", an empty line, then "Song".
			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);

			shoutcast = new StringBuilder()
				.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so their rows are hidden in the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clear the current task
		trackInfoTask = null;

		// Clear the current track item
		pendingTrackItem = null;

		// Update the info when we get it, if we are still available
		if (handler != null)
		{
			// The dialog work is posted to the handler created with the activity, so it runs on
			// the main thread after the current callback returns.
			handler.post(new Runnable() { public void run() {
				// Remove the getting track info dialog
				Radio158700.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

				// Set the track info data members
				fillTrackInfo(item, info);
				// A newly shown info dialog always starts scrolled to the top.
				trackInfoScrollY = 0;

				// Show the track info
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}});
		}

	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Let the superclass create
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio158700_activity_title);

		// Inflate the controls layout
		ViewStub viewStub = ((ViewStub)findViewById(R.id.music_controls));
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// instead of taking a new one.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Attach a click listener to the controls
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The rows change content but not the RecyclerView's own size, so fixed size avoids a
		// relayout on each change.
		playlistView.setHasFixedSize(true);

		// set up the RecyclerView
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// stationId starts at -1, meaning not chosen, and the default station is then used.
		if (stationId == -1) stationId = StationNames.getDefaultId(this);

		// Restore saved instance state
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// A dialog counts as in progress when track info was showing or when a fetch was
			// pending; either one makes onCreate load the playlist with a max age of 0 instead of
			// one day.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// Get initial autoplay provided by start intent
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Get the index of any track requested for autoplay, on a fresh start only
			autoPlayTrackIndex = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			// AutoPlayTrack defaults to -1, meaning no particular track. Autoplay is requested
			// only on a fresh start that did not come from a notification, so a rotation or a tap
			// on the playback notification never restarts playback.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Autoplay if we're not restoring and weren't launched from a notification
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the playlist manager isn't busy...
		if (!Radio158700_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Is this an expandable playlist?
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158700_track_types, R.array.Radio158700_track_files);

			// If we have to expand...
			if (playlistExpandable)
			{
				// Set up to refresh playlist
				needRefreshAction = true;

				// Load the playlist from disk if it's less than a day old
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}

			// Otherwise create a fixed playlist
			else
			{
				// Build a new playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Pass the resources for the files, titles, and descriptions
				expander.path = "Radio158700/radio_playlist_557379_504518_158700";
				// A playlist that needs no expanding is built here from the resource arrays and
				// shown at once. The expandable case instead gets its playlist later through the
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
				expander = expander.fromResources(this, R.array.Radio158700_track_files, R.array.Radio158700_track_titles, R.array.Radio158700_track_descriptions, R.array.Radio158700_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				// Create the playlist
				playlist = expander.build();

				// Update the adapter
				refreshList();

			}

		}

		// Otherwise the playlist manager is already busy...
		else
		{
			// If we're just starting...
			if (savedInstanceState == null)
			{
				// Save the playlist expandable state
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158700_track_types, R.array.Radio158700_track_files);
			}

			// If we've already started expanding the playlist...
			if (Radio158700_PlaylistManager.isExpanding(this))
			{
				// Show the refresh progress
				showRefreshProgress();
			}

		}

		// Set the volume control stream type to music
		setVolumeControlStream(3);

		// Update the banner ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// displayRotation keeps -1 when no display is available.
		if (display != null) displayRotation = display.getRotation();

		// 0xffffffff is passed as "no swatch color", so applyToolbarColor derives the text color
		// from the toolbar theme.
		applyToolbarColor(0xffffffff);
	}

	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// Use a layout for the track info dialog
				trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both closing and cancelling clear showingTrackInfo, so a rotation
						// afterwards does not reopen the dialog.
						public void onClick(DialogInterface dialog, int which)
						{
							// Clear the showing track info flag
							Radio158700.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Clear the showing track info flag
							Radio158700.this.showingTrackInfo = false;
						}
					}).create();

			case DIALOG_GETTING_TRACK_INFO:
				// Create a progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Attach a listener
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch and clears the
						// pending item, so a late result cannot reopen the info dialog.
						if (Radio158700.this.trackInfoTask != null)
						{
							// Stop the info task
							Radio158700.this.trackInfoTask.cancel(true);
							Radio158700.this.trackInfoTask = null;

							// Clear the pending track
							Radio158700.this.pendingTrackItem = null;

							Radio158700.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}

					}

				});

				return progressDialog;

		}

		return super.onCreateDialog(dialogId);
	}

}
