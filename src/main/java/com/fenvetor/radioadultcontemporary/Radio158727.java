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

public class Radio158727 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Shared by every instance of this activity; in this class only isParentReachable calls it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
	 * controls bar; it keeps its old value when the swatch reports -1.
	 */
	private int toolbarColor;
	/**
	 * Starts at -1, and onCreate replaces -1 with StationNames.getDefaultId; both share paths pass
	 * it to StationNames.getName to get fallback text when no track text is available.
	 */
	int accentColor = -1;

	/**
	 * Pending sound request across the write-settings screen and the storage permission prompt:
	 * the request code (1 ringtone, 2 notification, 3 alarm) and the playlist index it targets. -1
	 * in either means nothing is pending, and every path that finishes or abandons the request
	 * puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. Whichever of refreshAdapter and onServiceConnected first sees both a playlist
	 * and a service uses it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	// Major components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. After the service connects it may be replaced by the
	 * service's own Playlist object when isSamePlaylist matches, so the activity and the service
	 * then share one instance.
	 */
	private Playlist playlist;
	private CacheLoader playbackQueue;

	// Service
	private AudioService audioService;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it if
	 * null, and onStop unregisters it and sets it back to null, so each start registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private boolean cacheServiceBound;

	/**
	 * Reference taken from the cache service binder. While it is null, the download and delete
	 * menu actions start AudioCacheService with an intent instead, and the cancel action does
	 * nothing.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background pass that reconciles cache records with files and playback state; onStop cancels
	 * it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one rather
	 * than creating another toast.
	 */
	private Toast toast = null;

	// Title and buttons
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Default tint until applyToolbarColors derives one from the toolbar palette or theme.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarIconColor = 0xdfffffff;

	// Context menu, items
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches checked both when the item context menu is built and again when a selection
	 * arrives, so a disabled action does nothing even if its group id shows up.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * True from the moment the track info dialog is shown until its OK button or a cancel clears
	 * it. It is saved with the instance state, and when it is true at creation the playlist is
	 * loaded with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, taken from the live scroll view in
	 * onSaveInstanceState and reapplied in onPrepareDialog, so a recreated dialog opens where the
	 * user left it; every fresh result resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and filled from the
	 * trackInfo fields on every onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog. The fetch callbacks write it just before showDialog(2),
	 * and it is saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched. onPrepareDialog for the progress dialog starts a
	 * fetch for it, and it is saved as a parcelable, so a fetch cut off by recreation makes
	 * onCreate treat track info as being restored.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cleared when it reports back; cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL whose live metadata fetch failed with code -1 or -3. isNewHtml returns false for it, so
	 * asking again opens the dialog with the title alone instead of repeating the failing request;
	 * it is kept in the instance state.
	 */
	volatile String lastFetchedHtml;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track resources need the playlist manager to build the list. The list then
	 * arrives through PlaylistManagerReceiver, onStop saves it, and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; it asks for track 0 to
	 * start once when no explicit auto-play index exists.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips the time label between visible and invisible, which makes it flash while
	 * playback is paused. Stopping the blinker can leave the label hidden, so every place that
	 * stops it also sets the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state and compared with the no_track string to decide whether a stopped
	 * state should blank the title.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu starts the animation once it finds the refresh item. It is saved, so the
	 * request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is saved with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Created while the activity is constructed on the main thread, so runnables that the metadata
	 * callbacks post to it run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. Each run writes the position to the seek bar
	 * and the time label, or only to the label when there is no seek bar, and reschedules itself
	 * only while isPlaying holds, so the loop ends by itself after a pause or stop. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				int currentPosition;
				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
	 * (Band, 1999)", followed by a space and the URL when the item is shareable. Only the metadata
	 * parts that are present are joined. A null item, or one with no title and no URL, yields "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			// With no title, the URI stands in for the text and no metadata or URL is added, so an
			// untitled remote item does not get its URI twice.
			if (text == null || text.length() <= 0)
			{
				text = item.uri;
				if (text == null || text.length() <= 0)
				{
					text = "";
				} else
				{
					text = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hastArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hastArtist || hasAlbum || hasYear)
				{
					text += " (";
					// Separators go only between parts that exist: an artist and a year without an
					// album give "Band, 1999".
					if (hastArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					} else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					} else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
		} else
		{
			text = "";
		}

		// Returning "" rather than a formatted empty string lets callers test for length 0 and
		// substitute the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a sound, after write-settings access: it checks the storage write
	 * permission. When the permission is missing, the flow goes through a rationale dialog or
	 * straight to the system prompt and finishes in onRequestPermissionsResult. When it is
	 * granted, the request code maps to a ringtone type (1 to 1, 2 to 2, 3 to 4, the values
	 * getRingtoneTypeName accepts) and setRingtone runs at once; any other code only clears the
	 * pending request.
	 */
	private void setSoundWithPermission(int requestCode, int trackPosition)
	{
		// Stored first because the dialog callbacks and onRequestPermissionsResult read these
		// fields rather than the parameters.
		permissionRequestCode = requestCode;
		permissionTrackPosition = trackPosition;
		String msg;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Only -1 goes on to the system prompt; -2 and any other value drop the
						// pending request. As showConfirmDialog wires it, this one listener serves
						// both buttons.
						switch (which)
						{
							case -2:
								permissionRequestCode = -1;
								permissionTrackPosition = -1;
								break;
							case -1:
								ActivityCompat.requestPermissions(Radio158727.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackPosition = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionTrackPosition = -1;
					}
				});
			} else
			{
				// The pending fields stay set here; onRequestPermissionsResult reads the track
				// position and then clears both.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else
		{
			int ringtoneType;
			switch (requestCode)
			{
				case 1:
					ringtoneType = 1;
					setRingtone(trackPosition, ringtoneType);
					break;
				case 2:
					ringtoneType = 2;
					setRingtone(trackPosition, ringtoneType);
					break;
				case 3:
					ringtoneType = 4;
					setRingtone(trackPosition, ringtoneType);
			}

			permissionRequestCode = -1;
			permissionTrackPosition = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
	 * maximum age in milliseconds. The answer comes back as a local broadcast: PLAYLIST_LOADED
	 * adopts the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass 86400000
	 * (24 × 60 × 60 × 1000 ms, one day) or 0.
	 */
	private void loadPlaylist(long maxMillisecs)
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.action.LOAD", null, this, Radio158727_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158727_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
		this.startService(intent);
	}

	/**
	 * Result path for live streams. The pending fetch state is cleared on the calling thread, and
	 * the dialog work is posted to the handler so it runs on the main thread. The title gains the
	 * stream's song title after a blank line, for example "Station", a blank line, then "Live
	 * Set"; artist, album and year are emptied so onPrepareDialog hides those rows.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(3);
					String shoutcastInfo = "";
					// The second test compares identity with the object TrackInfo2.empty returns;
					// a null info also takes the title-only branch.
					if (info != null && info != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else
						{
							trackInfoTitle = item.title;
						}

						// online acts as a flag: any non-zero value picks the online status
						// string.
						String localizedFormat = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// Each statistics line ends with the platform line separator except the
						// last, so the section has no trailing blank line.
						shoutcastInfo += localizedFormat + newLine;
						localizedFormat = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastInfo += localizedFormat + newLine;
						localizedFormat = getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += localizedFormat + newLine;
						localizedFormat = getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += localizedFormat + newLine;
						localizedFormat = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastInfo += localizedFormat;
					} else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Writes the mode to both the local playlist and the service's playlist, because they can be
	 * separate objects, then persists the enum name under PLAYLIST_MODE. A null or empty message
	 * gives no toast, which the options menu uses for silent changes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service receives the mode through
	 * setRepeatMode and the key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers a back press or an outside touch, where no button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button appears only when playing and when the service holds this playlist;
	 * otherwise the play button shows, so playback of another playlist leaves this screen offering
	 * play. The buttons are looked up lazily because the controls come from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingCurrentPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False for null, which sends the caller to the title-only path, and false for the URL
	 * recorded as failing.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastFetchedHtml);
	}

	// Hands the freshly loaded playlist to the service, keeping the current track in step
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Both callers assign the new list to the playlist field before calling, so this
				// compares the service's list with the new one. When isEqualTo holds, the index is
				// left as it is and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service busy with another playlist is left alone: nothing is copied and
					// the service keeps its list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept only if its item is the service's current item;
					// otherwise the current item is searched for in the new list, first as an item
					// and then by URI. Example: the service reports index 4 but plays c.mp3, which
					// sits at 7 in the new list, so 7 is used.
					int index = servicePlaylist.getCurrentIndex();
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
						} else
						{
							index = -1;
						}
					}

					// A -1 from the searches leaves the new list's own current index untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist, so such a service receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs after a bindService from onStart or playTrack. The service object comes from the
		// binder's reference; the UI is brought in line and the blinker restarts when this
		// playlist is paused.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// A non-empty service playlist that isSamePlaylist matches replaces the local object
			// and the adapter's list, so both sides share one instance. An empty or missing one
			// receives the local list, and a different non-empty list is left running untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean sameId = playlist.isSamePlaylist(servicePlaylist);
					if (sameId)
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
						if (adapterObj != null)
						{
							PlaylistAdapter adapter = (PlaylistAdapter)adapterObj;
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play runs once. An explicit index from the launching intent comes first,
				// otherwise track 0 on a fresh launch. Both flags are cleared so a later rebind
				// does not start playback again. As in refreshAdapter, a track plays only when the
				// service is stopped, or paused on a different playlist.
				boolean sameId = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !sameId;
				if (autoPlayTrackIndex >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

		}

		// Only the flag drops: audioService keeps its last reference until onDestroy, and onStop
		// still unbinds because serviceBinding stays set after the bind.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Calls setCurrentFile with audio_cache.dat, then loadIfNotCached with this activity's own
		// cache file name.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotCached("Radio158727_cache.dat");
		}

		// Drops the queue reference along with the bound flag; audioCacheService keeps its last
		// value.
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			playbackQueue = null;
		}
	};

	/**
	 * Compares the playlists with isSamePlaylist, not the playback state: true whenever the
	 * service holds a matching playlist, whatever it is doing, and false when either side is
	 * missing. All broadcast handling and the play/pause buttons depend on this check.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(servicePlaylist);
		}

		return playing;
	}

	/**
	 * Before Android M no runtime grant is needed; from M on, Settings.System.canWrite reports
	 * whether the user allowed write-settings access.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * First step for setting a sound when write-settings access is missing. The user confirms, the
	 * system settings screen for this package opens with request code 50, and onActivityResult
	 * continues with setSoundWithPermission if access was granted. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition)
	{
		permissionRequestCode = requestCode;
		permissionTrackPosition = trackPosition;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case -2:
						permissionRequestCode = -1;
						permissionTrackPosition = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackPosition = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackPosition = -1;
			}
		});
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise a phone type of 0 counts
	 * as none. The result hides the ringtone menu entry and makes setRingtone refuse type 1.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			hasTelephony = phoneType != 0;
		}

		return hasTelephony;
	}

	/**
	 * Skips null or empty messages without a sound, so callers can pass null to suppress feedback.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}

	}

	/**
	 * The view is looked up once and cached; unlike the title view, onStop does not clear it.
	 * Without the label in the layout, this does nothing.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}

	}

	/**
	 * -1 means no swatch color: the tint then comes from the theme named by the toolbar_theme
	 * attribute, or keeps its previous value if that attribute resolves to 0. The tint goes to the
	 * play, pause and stop icons with SRC_IN, which keeps each icon's shape but replaces its
	 * colors, and to the title and time text.
	 */
	private void applyToolbarColors(int color)
	{
		if (color != -1)
		{
			tintColor = color;
		} else
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				tintColor = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
			}
		}

		toolbarIconColor = tintColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarIconColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), tintColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(tintColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(tintColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Final step of the sound actions. It needs mounted external storage, and it refuses live
	 * streams and refuses type 1 on devices without telephony, each with a long toast; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type. Every caller here
	 * passes 1, 2 or 4, which getRingtoneTypeName accepts when building the messages.
	 */
	private void setRingtone(int index, int type)
	{
		String message;
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasTelephony() && type == 1)
					{
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else
				{
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else
			{
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else
		{
			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Records the text in statusText before touching the view, so the saved state holds it even
	 * when the layout has no title view.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}

	}

	/**
	 * Sets the local current index, then takes the item from the adapter, so the adapter must show
	 * the same playlist; nothing happens when the item or the service is missing. The play intent
	 * goes through startService, which keeps the service running past unbinding, and carries the
	 * index in TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
		PlaylistAdapter adapter = null;
		if (adapterObj != null)
		{
			adapter = (PlaylistAdapter)adapterObj;
		}

		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi, which sets the title only
				// when this view is null, read the new now-playing text.
				trackTitleView = null;
				// After a disconnect the reference is still present but unbound, so the play
				// intent doubles as the bind intent.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, 1);
				} else
				{
					updatePlaybackUi();
				}
			}
		}

	}

	/**
	 * Names exist for types 1, 2 and 4; 3 and any other value throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case 4:
				name = getString(R.string.alarm_sound);
		}

		return name;
	}

	private static String getRadioEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getRadioEventName();
			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the manager service. The seed
	 * playlist is handed over through the static setCurrentPlaylist, so it must be set before the
	 * service starts. The manager is asked to save after expanding and answers with
	 * PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio158727_PlaylistManager.class);
		// The seed carries the path, the modes and the id but no tracks; the track arrays travel
		// as resource ids in the extras. Repeat is always reset to OFF, and the id is the class
		// name, as in onCreate, so lists built either way carry the same id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio158727/radio_playlist_557379_504518_158727";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist loadedPlaylist = expander.build();
		Radio158727_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158727_track_files);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158727_track_titles);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158727_track_descriptions);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158727_track_types);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158727_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the row that savePlaybackState stored under listIndex (0 when absent). From onCreate the
	 * service is not bound yet, so auto-play waits for onServiceConnected; later calls from the
	 * playlist broadcasts can start it here.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158727));
			} else
			{
				RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
				if (adapterObj != null)
				{
					PlaylistAdapter adapter = (PlaylistAdapter)adapterObj;
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrackIndex >= 0)
				{
					boolean sameId = playlist.isSamePlaylist(audioService.getPlaylist());
					// Reads as isStopped() || (isPaused() && !sameId), so auto-play does not start
					// over a pause on this same playlist. The pending flags are cleared whether or
					// not a track was started.
					if (audioService.isStopped() || audioService.isPaused() && !sameId)
					{
						playTrack(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					boolean sameId = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameId)
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio158727_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only request 50, from requestWriteSettingsPermission, is handled. The result code is not
	 * consulted; canWriteSettings is asked again, and with access granted and both pending fields
	 * set, the flow moves on to the storage permission step.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackPosition != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackPosition);
				}
			} else
			{
				permissionRequestCode = -1;
				permissionTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A separate file from getPreferences(0): this one holds the PLAYLIST_MODE and REPEAT_MODE
	 * keys, while the activity preferences hold the list position and player state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", 0);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), for
	 * refreshAdapter to scroll back to, plus the playlist's state name and index. Nothing is
	 * written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Hands the local list to the service before playing, so the service plays this list
			// even if it held another; the index is the list's current one, or 0 without a list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
					startService(intent);
					getRadioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
					startService(intent);
				}
			} else
			{
				// Previous and next go through the service only while it holds this playlist;
				// otherwise only the local index moves and the list redraws, without starting
				// playback.
				if (id == R.id.prev)
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
						if (adapterObj != null)
						{
						    adapterObj.notifyDataSetChanged();
						}
					} else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next)
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
						if (adapterObj != null)
						{
							adapterObj.notifyDataSetChanged();
						}
					} else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle)
				{
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
					// toggles between two states.
					Playlist.ShuffleMode currentMode = resolveShuffleMode();
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						String message = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
					} else
					{
						String message = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
					}
				} else if (id == R.id.indicator_repeat)
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (currentMode)
					{
						case OFF:
							String message0 = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message0);
							break;
						case ONE_TRACK:
							String message1 = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message1);
							break;
						case ALL_TRACKS:
							String message2 = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, message2);
					}
				}
			}
		}

	}

	/**
	 * The item id carries the track index and the group id the action, as added in
	 * onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Groups 11 to
	 * 19 are handled here as well. An item id of -1 is left to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			int groupId = menuItem.getGroupId();
			// Group 6, track info, is handled after this switch.
			if (groupId != 6)
			{
				AudioItem selectedItem;
				switch (groupId)
				{
					case 1:
						if (!ringtoneEnabled)
						{
							break;
						}

						// With write-settings access, the storage permission step runs directly;
						// without it, the settings screen comes first. The item id travels on as
						// the track position.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, itemId);
						} else
						{
							requestWriteSettingsPermission(1, itemId);
						}
						break;
					case 2:
						if (!notificationSoundEnabled)
						{
							break;
						}

						if (canWriteSettings())
						{
							setSoundWithPermission(2, itemId);
						} else
						{
							requestWriteSettingsPermission(2, itemId);
						}
						break;
					case 3:
						if (!alarmSoundEnabled)
						{
							break;
						}

						if (canWriteSettings())
						{
							setSoundWithPermission(3, itemId);
						} else
						{
							requestWriteSettingsPermission(3, itemId);
						}
						break;
					case 4:
						if (!shareEnabled)
						{
							break;
						}

						String message;
						String shareableText;
						Intent share;
						if (playlist != null)
						{
							selectedItem = playlist.getItem(itemId);
							if (selectedItem != null)
							{
								shareableText = this.buildNowPlayingText(selectedItem);
								// An item with no title and no URI yields "", which is replaced by
								// the station name text.
								if (shareableText.length() == 0)
								{
									message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
									shareableText = message;
								}

								share = new Intent("android.intent.action.SEND");
								share.setType("text/plain");
								share.putExtra("android.intent.extra.TEXT", shareableText);
							} else
							{
								message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
								share = null;
							}
						} else
						{
							message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							share = null;
						}

						if (share != null)
						{
							startActivity(share);
							break;
						}
						break;
					default:
						Intent intent2;
						boolean playable;
						switch (groupId)
						{
							// Download, then play: a play request for this index, player type,
							// playlist id and title is built and handed to the cache service
							// together with the download, either directly or through a DOWNLOAD
							// intent with AUTOPLAY set. Live streams and items that are not
							// downloadable are skipped.
							case 11:
								if (playlist != null)
								{
									selectedItem = playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
									{
										int requestId = NotificationIds.next();
										Playlist currentPlaylist = playlist;
										String title = selectedItem.title;
										Intent intent1 = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", (Uri) null, this, AudioService.class);
										intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemId);
										intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null)
										{
											intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", currentPlaylist.id);
										}

										intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158727_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
										{
											intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", title);
										}

										// A PendingIntent for loading this playlist's JSON file is
										// attached in PLAYLIST_LOAD_INTENT.
										Intent intent3 = Radio158727_PlaylistManager.createLoadIntent(this, "Radio158727_playlist.json");
										// Each PendingIntent gets its own request code from
										// NotificationIds.next, because PendingIntent matching
										// ignores extras, and a shared code with flags 0 could
										// hand back an older intent carrying another index and
										// title.
										PendingIntent loadPlaylistIntent = PendingIntent.getService(this, NotificationIds.next(), intent3, 0);
										intent1.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
										PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent1, 0);
										if (autoPlayIntent != null)
										{
											if (audioCacheService != null)
											{
												audioCacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
											} else
											{
												intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
												intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);
												intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
												intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoPlayIntent);
												this.startService(intent2);
											}
											break;
										}

										// Reached only when PendingIntent.getService returned
										// null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return handled;
									}
								}
								return handled;
							// Download only, with AUTOPLAY false on the intent route; live streams
							// and items that are not downloadable are skipped.
							case 12:
								if (playlist != null)
								{
									selectedItem = playlist.getItem(itemId);
									if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
									{
										if (audioCacheService != null)
										{
											audioCacheService.downloadIfAbsent(selectedItem.uri);
										} else
										{
											intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
											intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);
											intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
											this.startService(intent2);
										}
									}
								}
								return handled;
							// Cancelling needs the bound cache service; there is no intent route.
							case 13:
								if (playlist != null && audioCacheService != null)
								{
									selectedItem = playlist.getItem(itemId);
									if (selectedItem != null)
									{
										audioCacheService.cancelDownload(selectedItem.uri);
									}
								}
								return handled;
							// Both groups play the item at this index.
							case 14:
							case 15:
								this.playTrack(itemId);
								break;
							// Pause and stop apply only when the service holds this playlist and
							// the chosen row is its current track.
							case 16:
								if (audioService != null && playlist != null)
								{
									Playlist servicePlaylist = audioService.getPlaylist();
									playable = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
									if (playable)
									{
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										intent2 = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
										startService(intent2);
									}
								}
								return handled;
							case 17:
								if (audioService != null && playlist != null)
								{
									Playlist servicePlaylist = audioService.getPlaylist();
									playable = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
									if (playable)
									{
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										intent2 = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
										startService(intent2);
									}
								}
								return handled;
							// Resets progress. The current track of a service-held list also
							// rewinds in the service, and the cached progress is zeroed whenever
							// the cache service is bound. The list redraws only when something
							// changed.
							case 18:
								if (audioService != null && playlist != null)
								{
									Playlist servicePlaylist = audioService.getPlaylist();
									boolean changed;
									if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId))
									{
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										audioService.resetPosition();
										if (audioCacheService != null)
										{
											audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null)
									{
										audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
										changed = true;
									} else
									{
										changed = false;
									}

									if (changed)
									{
										RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
										if (adapterObj != null)
										{
										    adapterObj.notifyDataSetChanged();
										}
									}
								}
								return handled;
							// Deletes the cached file, through a DELETE intent when the cache
							// service is not bound.
							case 19:
								if (playlist != null)
								{
									selectedItem = playlist.getItem(itemId);
									if (selectedItem != null)
									{
										if (audioCacheService != null)
										{
											audioCacheService.deleteCachedFile(selectedItem.uri);
										} else
										{
											intent2 = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
											intent2.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", selectedItem.uri);
											this.startService(intent2);
										}
									}
								}
								return handled;
							default:
								handled = super.onContextItemSelected(menuItem);
								return handled;
						}

						getRadioEventName();
						getActivityTitleForAnalytics();
						break;
				}
			} else if (playlist != null)
			{
				// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
				// starts the fetch for pendingTrackItem.
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingTrackItem = selectedItem;
					this.showDialog(3);
				}
			}

			return handled;
		} else
		{
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Builds the controls and the list, restores the instance state, then chooses how the playlist
	 * is obtained. The service is not bound yet at this point; onStart binds it and
	 * onServiceConnected finishes any auto-play.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio158727_activity_title);
		// The controls come from a ViewStub; if inflating yields nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time also counts as restoring track info.
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Read only on a fresh launch; after recreation it stays -1, so a rotation does not
			// restart the track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else
		{
			fromNotification = false;
		}

		// Example: a normal launch sets it to true, while a launch with fromNotification true, or
		// any recreation, leaves it false.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from the saved file with a
		// maximum age of one day, or 0 while track info is showing or being restored; a plain list
		// is built from the resource arrays right here.
		if (!Radio158727_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158727_track_types, R.array.Radio158727_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio158727/radio_playlist_557379_504518_158727";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio158727_track_files, R.array.Radio158727_track_titles, R.array.Radio158727_track_descriptions, R.array.Radio158727_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = resolveShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else
		{
			// The manager is already working and will broadcast its result. Only a fresh launch
			// needs to compute the flags, because recreation restored them, and a running
			// expansion shows the refresh spinner.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158727_track_types, R.array.Radio158727_track_files);
			}

			if (Radio158727_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress shown while
	 * fetching. The fetch paths call removeDialog(3), so the next showDialog(3) builds a fresh
	 * progress dialog and onPrepareDialog starts a new fetch.
	 */
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Both the OK button and a cancel end the showing state, so a later save
						// does not reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the task and forgets the item, so
						// no late result reopens track info.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(id);
						}

					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item goes to the toolbar with its icon when sharing is on. The refresh item stays
	 * only when needRefreshAction is set, and a refresh requested before the menu existed starts
	 * its animation here.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(2);
				if (share != null)
				{
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into its layout after the superclass's delayed load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the pending item and the service reference; onStop has
	 * already unbound the service.
	 */
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshAdapter can
				// scroll back after PLAYLIST_EXPANDED.
				this.savePlaybackState();
				this.expandPlaylist();
				getRadioEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			{
				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// adding the stream URI for a remote current item; this branch is taken whenever
				// the service has a current track, even from another playlist. After that come the
				// local current item and finally the station name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent share = new Intent("android.intent.action.SEND");
				share.setType("text/plain");
				share.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Saves the scroll position and the player state every time the activity leaves the
	 * foreground.
	 */
	protected void onPause()
	{
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * For id 2, each section shows with its heading and divider only when its text is non-empty,
	 * otherwise all three are hidden; an empty title shows track_has_no_title. For id 3, the fetch
	 * for pendingTrackItem starts here.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHdg = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHdg != null)
					{
						artistHdg.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHdg != null)
					{
						artistHdg.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHdg = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHdg != null)
					{
						albumHdg.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHdg != null)
					{
						albumHdg.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHdg = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHdg != null)
					{
						yearHdg.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHdg != null)
					{
						yearHdg.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHdg = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHdg != null)
					{
						shoutcastHdg.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHdg != null)
					{
						shoutcastHdg.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descHdg = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descHdg != null)
					{
						descHdg.setVisibility(View.VISIBLE);
					}

					if (descLine != null)
					{
						descLine.setVisibility(View.VISIBLE);
					}

					if (descText != null)
					{
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text has been laid
						// out; scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descHdg != null)
					{
						descHdg.setVisibility(View.GONE);
					}

					if (descLine != null)
					{
						descLine.setVisibility(View.GONE);
					}

					if (descText != null)
					{
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3)
		{
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;
				// Live streams use MetadataFetchTask unless their URL is recorded as failing; in
				// that case the dialog opens with the title alone.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						final AudioItem pendingItem = item;
						// onResult goes through showTrackInfo, which posts to the handler; onError
						// posts its cleanup and toast the same way.
						MetadataFetchTask.ResultListener infoHandler = new MetadataFetchTask.ResultListener() {
							public void onResult(TrackInfo2 trackInfo)
							{
								showTrackInfo(pendingItem, trackInfo);
							}

							public void onError(String url, int code)
							{
								// A bad response (-1) or bad format (-3) is not asked again.
								if (code == -1 || code == -3)
								{
									lastFetchedHtml = url;
								}
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										public void run()
										{
											removeDialog(3);
											showToast(getString(R.string.unable_to_get_track_info));
										}
									});
								}

							}

						};
						MetadataFetchTask task = new MetadataFetchTask(infoHandler);
						currentTask = task;
						task.execute(new String[]{item.uri});
					} else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else
				{
					pendingTrackItem = item;
					final AudioItem pendingItem = item;
					// Files use a TrackInfoTask: an asset is opened through the asset manager, and
					// anything else is read from its URI. A result sets artist, album and year
					// from the file and keeps the item's title and description; a null result
					// gives a no-info toast instead of the dialog.
					TrackInfoCallback infoHandler = new TrackInfoCallback() {
						public void onTrackInfo(final TrackInfo trackInfo)
						{
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									public void run()
									{
										removeDialog(3);
										if (trackInfo != null)
										{
											trackInfoTitle = pendingItem.title;
											trackInfoArtist = trackInfo.artist;
											trackInfoAlbum = trackInfo.album;
											trackInfoYear = trackInfo.year;
											trackInfoDescription = pendingItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										} else
										{
											showToast(getString(R.string.error_no_track_info_for_file, new Object[]{pendingItem.title}));
										}

									}
								});
							}

						}

						public void onError()
						{
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									public void run()
									{
										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_info));
									}
								});
							}

						}
					};
					// Asset paths get the playlist folder in front when one is set: folder "music"
					// and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						currentTask = task;

						try
						{
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioException)
						{
							ioException.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									public void run()
									{
										removeDialog(3);
										String msg = getString(R.string.error_could_not_open_file, item.title);
										showToast(msg);
									}
								});
							}
						}
					} else
					{
						UrlMetadataTask task = new UrlMetadataTask(infoHandler);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null)
			{
				// With no pending item, the progress dialog is removed and an error toast is
				// shown.
				handler.post(new Runnable() {
					public void run()
					{
						removeDialog(3);
						String msg = getString(R.string.error_could_not_get_selected_item);
						showToast(msg);
					}
				});
			}
		}

	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and map to ringtone types 1, 2 and 4, as they
	 * do there. Only a first result of 0 proceeds, and an empty result array counts as a refusal.
	 * The pending request is cleared afterwards for every code, including codes passed to the
	 * superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int ringtoneType;
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					ringtoneType = 1;
					setRingtone(permissionTrackPosition, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					ringtoneType = 2;
					setRingtone(permissionTrackPosition, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					ringtoneType = 4;
					setRingtone(permissionTrackPosition, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackPosition = -1;
	}

	protected void onRestart()
	{
		super.onRestart();
		// Returning from the background with an expandable list: a list that was only expanded is
		// expanded again, and a saved one is reloaded with a one-day maximum age; other statuses
		// leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio158727_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the ones read in onCreate. The dialog scroll offset is stored only while track
	 * info is showing, so otherwise onCreate reads the default 0.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service unless it is bound or a bind is pending, registers the three local
	 * receivers, and refreshes the UI, which does nothing until the service holds this playlist.
	 */
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// START action with the player type extra; this intent is used only for binding here,
			// and playback is requested separately by play intents.
			Intent intent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", (Uri) null, this, AudioService.class);
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, 1);
		}

		IntentFilter filter;
		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.radioadultcontemporary.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			filter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, stops background
	 * work, unbinds, unregisters the receivers, and drops view references so the next start looks
	 * them up and rewrites the title.
	 */
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio158727_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;
		this.stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int colorPrimary, int iconColor)
	{
		// A -1 primary color leaves the controls background unchanged; the icon color always goes
		// through applyToolbarColors, where -1 means using the theme.
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;
			LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlView != null)
			{
				musicControlView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(iconColor);
	}

	protected void onUserLeaveHint()
	{
	}

	/**
	 * Acts only while the service holds this playlist. The title comes from the service only when
	 * the title view is unset, which is the case after playTrack and after onStop; otherwise title
	 * changes arrive through NOW_PLAYING_TEXT_CHANGED. A playing service starts the once-a-second
	 * progress loop.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && this.isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					String audioTitle = audioService.getNowPlayingText();
					this.setTrackTitle(audioTitle);
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					this.setTimeText(TimeFormatter.format(currentPosition));
				} else
				{
					this.setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(audioService.isPlaying());
		}

	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The manager receives the list through the static setCurrentPlaylist, so it is set before the
	 * service starts; the manager answers with PLAYLIST_SAVED, which needs no action here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.action.SAVE", (Uri) null, this, Radio158727_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158727_playlist.json");
		Radio158727_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Without a refresh menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}

	}

	/**
	 * Clears the pending request even when there is no menu item, so a later menu creation does
	 * not start an old spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Each entry's group id names the action and its item id is the track index, which
	 * onContextItemSelected reads back. Track info appears only for an existing item, and the
	 * ringtone entry also needs telephony.
	 */
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && this.hasTelephony())
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on disk and with what the service is playing, and returns whether anything changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list the pass reads.
		 */
		Radio158727 activity;

		protected final Object doInBackground(Object[] args)
		{
			boolean refresh = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				String uri;
				AudioItem track;
				boolean isCurrent;
				CacheItem cacheItem;
				CacheItem.CacheState state;
				// With a service, the current item counts only when the service holds this
				// playlist; otherwise AudioItem.empty stands in, so no track is treated as
				// current.
				if (activity.audioService != null)
				{
					boolean sameId = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (sameId)
					{
						currentItem = activity.audioService.getCurrentItem();
					} else
					{
						currentItem = AudioItem.empty();
					}

					int size = activity.playlist.size();

					// The loop checks isCancelled each round, so the cancel in onStop ends it
					// between tracks.
					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						track = activity.playlist.getItem(i);
						if (track != null)
						{
							uri = track.uri;
							isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.isItemStored(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag whose file is missing, or with caching disabled,
								// is cleared.
								if (cacheItem.cached)
								{
									boolean exists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (exists)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									} else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									refresh = true;
								}

								state = cacheItem.state;
								// Queued tracks are fetched only when auto-download is on and the
								// track is downloadable and not live.
								if (prefetchEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.downloadIfAbsent(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameId || !isCurrent))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; any other service state leaves it unchanged.
							if (sameId && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}

									refresh = true;
								} else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else
				{
					// Without a service, only the file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						track = activity.playlist.getItem(i);
						if (track != null)
						{
							uri = track.uri;
							if (activity.audioCacheService.isItemStored(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								boolean exists;
								if (cacheItem.cached)
								{
									exists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										exists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
										if (exists)
										{
											activity.audioCacheService.setItemFlag(uri, true);
										} else
										{
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}

										refresh = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(refresh);
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the pass changed something and was not cancelled.
		 */
		protected final void onPostExecute(Object resultObj)
		{
			Boolean result = (Boolean)resultObj;
			if (!this.isCancelled() && result.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapterObj = activity.recyclerView.getAdapter();
				if (adapterObj != null)
				{
					adapterObj.notifyDataSetChanged();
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

	/**
	 * Reacts to the service's local broadcasts only while the service holds this playlist, so
	 * playback of another list leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist = isPlayingPlaylist();
			if (isPlayingCurrentPlaylist)
			{
				if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
					intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter audioAdapter;
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws otherwise.
					AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
					switch (status)
					{
						// Stopped resets the position and time, shows play, stops blinking, and
						// blanks the title unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						// Preparing takes the new now-playing text, shows pause and zeroes the
						// time.
						case Preparing:
							if (audioService != null)
							{
								String audioTitle = audioService.getNowPlayingText();
								setTrackTitle(audioTitle);
							}

							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							break;
						// Playing restarts the progress loop through updatePlaybackUi and ends any
						// blinking.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows play and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;
						default:
							break;
					}

					// The list redraws after every state change so its rows show the new state.
					audioAdapter = recyclerView.getAdapter();
					if (audioAdapter != null)
					{
						audioAdapter.notifyDataSetChanged();
					}

				} else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{

						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else
					{
						int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while the service is stopped and a
					// real title is shown, the title is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
				{
				} else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
				{
					// Errors replace the title text; a missing message changes nothing.
					String errorMsg = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Handles the playlist manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			PlaylistStatus status;
			String serialized;
			boolean sameList = false;
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced: true when the service has no list or holds
				// one matching the old local list, which also guarantees that audioService is
				// non-null where sameList is used.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old list is still in place, so the new list inherits the old
				// list's shuffle mode, or the service's, or SEQUENTIAL; repeat always resets to
				// OFF.
				shuffleMode = resolveShuffleMode();
				loadedPlaylist = Radio158727_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// The loaded list is written back to the file right away.
					savePlaylist();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			} else if ("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list is available, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load but without saving, because the expansion request
				// already asked the manager to save; the spinner started by expandPlaylist stops
				// even when no list is available.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					sameList = true;
				}

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = resolveShuffleMode();
				loadedPlaylist = Radio158727_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.fenvetor.radioadultcontemporary.Radio158727.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra is a PlaylistStatus name, and only an expansion error stops the
				// spinner.
				serialized = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
				if (serialized != null)
				{
					status = PlaylistStatus.valueOf(serialized);
					switch (status)
					{
						case ERROR_LOADING:
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}

		}
	}
}
