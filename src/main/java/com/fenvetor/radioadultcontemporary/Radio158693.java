/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, binding to
 * AudioService for playback and to AudioCacheService for downloaded files. The playlist either is
 * built at once from resource arrays or is loaded and expanded by the Radio158693_PlaylistManager
 * service, whose results arrive as local broadcasts at PlaylistManagerReceiver. That receiver then
 * hands the list to the audio service and to the adapter. AudioServiceReceiver and
 * progressRunnable keep the title, time and buttons in step with playback, but only while the
 * service plays this activity's playlist. onStart binds and registers the receivers and onStop
 * undoes both, so every field tied to the service or to views must tolerate being null between
 * those calls.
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

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistSource;
import com.fenvetor.radioadultcontemporary.Playlist.RepeatMode;
import com.fenvetor.radioadultcontemporary.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio158693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;
	private int toolbarColor;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and cleared in onStop so no reconciliation result reaches a stopped activity.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * Set true when the activity hands over a retained instance for a configuration change, and
	 * reset to false on every onPause.
	 */
	private boolean pausedForRetain;
	/**
	 * True only on a fresh launch not opened from a notification; consumed once, by
	 * onServiceConnected or setupAdapter, whichever first has both a service and a playlist, to
	 * start track 0.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu shows it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, the refresh entry is removed from the options menu; saved across recreation.
	 */
	private boolean refreshNeeded;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts to the controls; registered through LocalBroadcastManager, so
	 * only broadcasts sent inside this process arrive.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so a different playlist playing in
			// the shared service does not change this screen.
			if (! isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE");
				intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the state extra is missing or is not the name of a
				// PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					// A track is starting: show the pause button, stop any blinking left from a
					// pause, and reset the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Radio158693.this.setTimeText("0:00");
						break;
					// Paused playback blinks the time display until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// seekBar is nulled in onStop, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Radio158693.this.setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeView != null)
						{
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text,
						// which is kept.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so that they can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and is shown through TimeFormatter; without a
				// seek bar only the time text changes.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Radio158693.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.radioadultcontemporary.extra.SEEK_POSITION", 0);
					Radio158693.this.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a non-empty text is blanked while the
				// service is stopped, matching the Stopped case, unless the title already shows
				// no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.radioadultcontemporary.broadcast.ERROR".equals(action))
			{
				// Error messages take the title slot; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs the loaded or expanded playlist in the
	 * activity, the adapter and the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean shouldAutoPlay;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			String action = intent.getAction();
			Playlist loadedPlaylist;

			if ("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the playlist shown until now: true when the service has none or is on the same
				// list.
				shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is always reset to OFF on load, while shuffle keeps the mode of the
				// current playlist, else of the service, else SEQUENTIAL.
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaylistShuffleMode();
				loadedPlaylist = Radio158693_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service's current track is carried over first, then the
					// adapter is rebound, then the list is written back through the manager.
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (shouldAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused service on this playlist resumes the blinking time display, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from resources; the answer
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				shouldAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = RepeatMode.OFF;
				shuffleMode = getPlaylistShuffleMode();
				loadedPlaylist = Radio158693_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (shouldAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden even when no playlist came back.
				hideRefreshItem();
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI, by hiding the spinner.
					PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
					switch (pmStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * current playback state; onPostExecute redraws the list when anything changed. The activity
	 * field must be set before execute, since doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio158693 activity;

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			int count;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching off, every cached flag and DOWNLOADED state below is cleared,
				// whether or not the file exists.
				boolean purgeOnPlay = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, the current track is an empty item,
					// so no row here counts as current and playing states are reset.
					boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem track;
					CacheItem cacheItem;
					String url;
					boolean trackIsCurrent;

					count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel stops it
					// between items.
					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}
						url = track.uri;
						trackIsCurrent = track.isSameAs(currentTrack);
						if (activity.audioCacheService.isItemStored(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);
							// A flagged item loses its flag when caching is off or its file is
							// gone.
							if (cacheItem.cached)
							{
								if (! purgeOnPlay || ! activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else
							{
								// An unflagged DOWNLOADED item is either reset to NONE, when
								// caching is off or the file is gone, or flagged as cached when
								// the file is present.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (! purgeOnPlay || ! activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded only with auto-download on and only when
							// downloadable and not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && ! track.type.isLiveStream())
								{
									activity.audioCacheService.downloadIfAbsent(track.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (! trackIsCurrent || ! match)
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's state is copied from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused, and left alone when stopped.
						if (match && trackIsCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file and flag reconciliation runs; no
					// playback states change.
					count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}
						String url = track.uri;
						if (activity.audioCacheService.isItemStored(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (! purgeOnPlay || ! activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (! purgeOnPlay || ! activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task or an unchanged cache skips the redraw.
			if (! isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean initialized = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 until onCreate fills in the default station id; used for the fallback text when sharing.
	 */
	int stationIndex = - 1;
	/**
	 * Overwritten by applyToolbarTheme, which onCreate calls with -1 to take the colour from the
	 * theme.
	 */
	private int accentColor = -536870913;
	private int resolvedColor = -536870913;
	/**
	 * audioBinding is set when bindService is called and audioBound when the connection arrives;
	 * onStop unbinds if either is set and clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Feature switches for the context menu; the three sound options start off, so their entries
	 * are not added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInOptions = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Toggled by blinkTimer to alternate the time view's visibility.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity and used to post dialog work from the track-info callbacks onto
	 * the activity's thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	/**
	 * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them and
	 * onSaveInstanceState/onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved in instance state so that onCreate knows a fetch
	 * was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * A ringtone request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm)
	 * and the row position; -1 means none.
	 */
	private int pendingType = - 1;
	private int pendingItem = - 1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int lastRotation = - 1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheStatus;
	/**
	 * Running track-info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask bad7Task;
	volatile String lastBad7Html;
	/**
	 * Row to play once the service and playlist are ready, read from the AutoPlayTrack extra only
	 * on a fresh launch; -1 means none.
	 */
	private int autoPlayTrack = - 1;

	/**
	 * Picks the shuffle mode in order of precedence: the activity's playlist, then the bound
	 * service, then SEQUENTIAL when neither exists.
	 */
	private ShuffleMode getPlaylistShuffleMode()
	{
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

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; later steps check audioService for
			// null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			// Controls are refreshed as soon as the service is known, so a track already playing
			// shows its title and time.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist boundServicePlaylist = audioService.getPlaylist();

				// A service without tracks adopts this playlist without starting playback.
				if (boundServicePlaylist == null || boundServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already plays this playlist, its instance replaces the
					// local one so that the current index and state match what is playing.
					if (playlist.isSamePlaylist(boundServicePlaylist))
					{
						playlist = boundServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)(recyclerView.getAdapter());
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(boundServicePlaylist);
						}
					}
				}
				// Auto-play is allowed when the service is stopped, or paused on another playlist;
				// paused on this playlist is left alone so a user's pause is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the launch intent wins over the default start at track 0,
				// and both requests are cleared so they run once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = - 1;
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
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The current cache file is set before the load call.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotCached("Radio158693_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Losing the cache service also drops the cache status object.
			cacheStatus = null;
		}
	};

	/**
	 * Builds the "listening to" text for sharing. Example: title "Song", artist "A", year "1999"
	 * gives "Song (A, 1999)". A title alone gives "Song". With no title, the URL is used. The
	 * result is wrapped in the listening_to string, or empty when there is no title or URL.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				boolean      hasArtist   = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean      hasAlbum =    (album != null && album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";
					if (hasArtist)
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
					}
					else
					{
						// Without an artist the album leads, e.g. album "B" and year "1999" give
						// "Song (B, 1999)"; a year alone gives "Song (1999)".
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								text += year;
							}
						}
					}
					text += ")";
				}
				else
				{
					text = title;
				}
				// Remote items also get their URI appended after a space, so the shared text
				// contains the stream address.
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
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Each tick flips the time view's visibility; blinkOn starts false, so the first tick hides
	 * the time. Callers that stop the timer set the view back to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});
	/**
	 * Polls the service position and reposts itself one second later only while playing, so the
	 * loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != - 1)
					{
						seekBar.setProgress(position);
						Radio158693.this.setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						Radio158693.this.setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The next tick is posted on whichever view exists, the seek bar or else
						// the time view.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != - 1)
					{
						Radio158693.this.setTimeText(TimeFormatter.format(position));
					}
					else
					{
						Radio158693.this.setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, with the ringtone
	 * type as request code so onRequestPermissionsResult can map it back, or, when granted
	 * already, applies the sound at once and clears the pending values.
	 */
	private void handleRingtonePermission(int ringtoneType, int itemId)
	{
		pendingType = ringtoneType;
		pendingItem = itemId;
		int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale)
			{
				// With a rationale required, the request is made only if the user confirms; cancel
				// or the negative button clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is still the type recorded above, so it serves as
								// the request code.
								ActivityCompat.requestPermissions(Radio158693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = - 1;
								pendingItem = - 1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						pendingType = - 1;
						pendingItem = - 1;
						return;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
			// any other value does nothing.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = - 1;
			pendingItem = - 1;
		}
	}

	/**
	 * Both buttons share one callback, which tells them apart by the which argument; back or
	 * outside touch goes to cancelCallback.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist (which may be the
	 * same object), stores it under PLAYLIST_MODE with a synchronous commit, and shows the message
	 * when not empty.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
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
	 * Sends the repeat mode to the service and the local playlist and stores it under REPEAT_MODE;
	 * a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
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

	// True when the cache service knows a local path for the file and that file exists.
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. Both
	 * callers assign playlist first, so the equality check compares the service's list with the
	 * new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (! servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different playlist is left untouched: the early return
					// skips setPlaylist.
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is reused when it still points at the playing item;
					// otherwise the playing item is looked up in the new list, first as an item,
					// then by URI. Example: stale index, playing URI at position 6 of the new
					// list, current index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == - 1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == - 1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = - 1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio158693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The argument is sent as the max-age extra; onCreate passes 86,400,000 ms (1000*60*60*24) or
	 * 0. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long minimumAge)
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.action.LOAD", null, this, Radio158693_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158693_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
		startService(intent);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons; play, pause and stop go to the service as intents, and do
	 * nothing while it is unbound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before play starts, with the current index as
				// the track, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", ( playlist == null ? 0 : playlist.getCurrentIndex()));
				intent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Previous and next go to the service only while it plays this playlist; otherwise
			// they just move the local selection and redraw the rows.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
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
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getPlaylistShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode counts
			// as OFF.
			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position, as
	 * onCreateItemContextMenu adds them. Every group listed here reports handled, even when its
	 * switch is off or nothing is done; other groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();

		if (itemId == - 1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		Intent intent;
		switch (groupId)
		{
			// The sound groups first need write-settings permission (only from Android M on), then
			// storage permission, before the sound is set.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtonePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				handled = true;
				break;
			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtonePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				handled = true;
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtonePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				handled = true;
				break;
			case 4: // Share
				if (shareEnabled)
				{
					String result = "";
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							result = describeItem(audioItem);
							if (result.length() == 0)
							{
								// When the item has neither title nor URI, the shared text names
								// the station instead.
								result = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, result);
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
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Stores the track and opens progress dialog 3; its onPrepareDialog starts the fetch.
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						Radio158693.this.showDialog(3);
					}
				}
				handled = true;
				break;
			// Starts a download whose completion fires a pending intent that plays this row in
			// AudioService, with a second pending intent to reload the playlist. Each gets a fresh
			// request code from NotificationIds, so they do not replace other pending intents for
			// the same component.
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							PendingIntent autoplayIntent = null;
							int autoplayIntentRequestCode = NotificationIds.next();
							Playlist autoplayPlaylist = playlist;
							String autoplayTitle = audioItem.title;
							Intent autoplayIntentTemp = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", itemId);
							autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
							if (autoplayPlaylist != null)
							{
								autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_ID", autoplayPlaylist.id);
							}
							autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_MANAGER_PREFIX", Radio158693_PlaylistManager.getActionPrefix());
							if ( autoplayTitle != null && ! autoplayTitle.isEmpty())
							{
								autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.TITLE", autoplayTitle);
							}

							Intent intent2 = Radio158693_PlaylistManager.createLoadIntent(this, "Radio158693_playlist.json");
							autoplayIntentTemp.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), intent2, 0));
							autoplayIntent = PendingIntent.getService(this, autoplayIntentRequestCode, autoplayIntentTemp, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download is requested with an intent that starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", true);
									intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				handled = true;
				break;
			case 12: // Download in background
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfAbsent(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both play the row.
			case 14: // Play
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service plays.
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					AudioService audioService2 = audioService;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean t2          =playlist.isCurrentIndex(itemId);
					if (samePlaylist && t2)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService2.getClass());
						startService(intent3);
					}
				}
				handled = true;
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					AudioService audioService2 = audioService;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean t2          =playlist.isCurrentIndex(itemId);
					if (samePlaylist && t2)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService2.getClass());
						startService(intent3);
					}
				}
				handled = true;
				break;
			// The service position is reset only for the current track of the playing playlist;
			// otherwise only the stored progress for that URI is set to 0, which needs the cache
			// service.
			case 18: // Reset position to start
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist   = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean t2          =playlist.isCurrentIndex(itemId);
					if (samePlaylist && t2)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						handled = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							handled = true;
						}
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19: // Purge cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				break;
		}
		if (! handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the launch extras, and then
	 * either builds the playlist from resources or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158693_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.radio_controls);

			// With NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if ( inflated == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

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
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == - 1)
		{
			stationIndex = StationNames.getDefaultId(this);
		}

		boolean restoringTrackInfo = false;
		if (inState != null)
		{
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = inState.getString("LastBad7Html");
			pendingTrack = (AudioItem)inState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null )
		{
			// The auto-play extra is honoured only on a fresh launch, never on recreation.
			autoPlayTrack = inState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = inState == null && ! fromNotification;

		// When the manager is idle: an expandable playlist is loaded from its saved file,
		// otherwise the playlist is built at once from the resource arrays. When it is busy, the
		// result arrives through PlaylistManagerReceiver and only the spinner is shown.
		if ( ! Radio158693_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio158693_track_types,
				R.array.Radio158693_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				if (! showingTrackInfo && ! restoringTrackInfo)
				{
					// The saved list is accepted for up to 24 hours (86,400,000 ms) normally, but
					// with 0 while track info is shown or being restored.
					loadPlaylist(1000 * 60 * 60 * 24);
				}
				else
				{
					loadPlaylist(0);
				}
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio158693/radio_playlist_557379_504518_158693";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
					this,
					R.array.Radio158693_track_files,
					R.array.Radio158693_track_titles,
					R.array.Radio158693_track_descriptions,
					R.array.Radio158693_track_types
				);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				// The class name becomes the playlist id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			if (inState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio158693_track_types,
					R.array.Radio158693_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio158693_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colour from the theme attribute.
		applyToolbarTheme(- 1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Closing
	 * dialog 2 clears showingTrackInfo so it is not reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// Cancelling the progress stops the fetch and removes dialog 3, so the
						// next showDialog(3) builds and prepares it again.
						if (bad7Task != null)
						{
							bad7Task.cancel(true);
							bad7Task = null;
							pendingTrack = null;
							Radio158693.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, fills the views from the trackInfo fields, hiding the heading, line and text
	 * of every empty field. For dialog 3, starts the fetch matching the pending track's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (! showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null)
			{
				title.setText(( trackInfoTitle != null &&  trackInfoTitle.length() > 0) ?  trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ( trackInfoArtist != null &&  trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null)
				{
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null)
				{
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ( trackInfoAlbum != null &&  trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null)
				{
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (album != null)
				{
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ( trackInfoYear != null &&  trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null)
				{
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (year != null)
				{
					year.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ( trackInfoShoutcast != null &&  trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null)
				{
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null)
				{
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ( trackInfoDescription != null &&  trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null)
				{
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so that it runs after the dialog has laid out its
						// text.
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
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null)
				{
					description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem audioItem = pendingTrack;
			if (audioItem != null)
			{
				// Live streams are queried only when the URL differs from lastBad7Html; otherwise
				// the dialog opens with empty info.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingTrack = audioItem;
						MetadataCallback callback = new MetadataCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						bad7Task = task;
						task.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrack = audioItem;
					TrackInfoListener callback = new TrackInfoListener(Radio158693.this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						bad7Task = task;
						try
						{
							String resourcePath = audioItem.uri;
							// Asset paths get the playlist folder as a prefix, e.g. folder "music"
							// and uri "a.mp3" give "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								resourcePath = playlist.folder + "/" + resourcePath;
							}
							task.execute(getAssets().openFd(resourcePath));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							bad7Task = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Radio158693TrackInfoErrorRunnable(Radio158693.this, audioItem));
							}
						}
					}
					else
					{
						UrlMetadataTask task = new UrlMetadataTask(callback);
						bad7Task = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no pending track, a runnable is posted to report that there is no track.
				if (handler != null)
				{
					handler.post(new NoTrackRunnable(Radio158693.this));
				}
			}
		}
	}

	/**
	 * Called when a fetch finishes; clears the task, then on the handler removes the progress
	 * dialog, fills the trackInfo fields and opens dialog 2. Artist, album and year are blanked so
	 * their rows stay hidden.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		bad7Task = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Radio158693.this.removeDialog(3);
						String providerInfo = "";
						// Empty info is detected by identity with TrackInfo2.empty(); with real
						// info the title becomes the item title, two line separators, then the
						// song title, and the listener and bitrate lines fill the shoutcast field.
						if (trackInfo != null && trackInfo != TrackInfo2.empty())
						{
							String crLfSystem = System.getProperty("line.separator");
							if (trackInfo.getSongTitle().length() > 0)
							{
								Radio158693.this.trackInfoTitle = audioItem.title + crLfSystem + crLfSystem + trackInfo.getSongTitle();
							}
							else
							{
								Radio158693.this.trackInfoTitle = audioItem.title;
							}

							StringBuilder text = new StringBuilder();
							if (trackInfo.online != 0)
							{
								text.append(getString(R.string.metadata_status_online));
							}
							else
							{
								text.append(getString(R.string.metadata_status_offline));
							}
							text.append(crLfSystem);
							text.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
							text.append(crLfSystem);
							text.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
							text.append(crLfSystem);
							text.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
							text.append(crLfSystem);
							text.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
							providerInfo = text.toString();
						}
						else
						{
							Radio158693.this.trackInfoTitle = audioItem.title;
						}
						Radio158693.this.trackInfoShoutcast = providerInfo;
						Radio158693.this.trackInfoArtist = "";
						Radio158693.this.trackInfoAlbum = "";
						Radio158693.this.trackInfoYear = "";
						Radio158693.this.trackInfoDescription = audioItem.description;
						Radio158693.this.trackInfoScrollY = 0;
						showingTrackInfo = true;
						Radio158693.this.showDialog(2);
					}
				});
		}
	}

	/**
	 * True only for a non-null URL different from lastBad7Html.
	 */
	private boolean isNewHtml(String url)
	{
		boolean isNew = false;
		if (url != null)
		{
			if (! url.equals(lastBad7Html))
			{
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Records the pending request and, on confirmation, opens the system write-settings screen for
	 * this package with request code 50; onActivityResult then continues the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemId)
	{
		pendingType = ringtoneType;
		pendingItem = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.radioadultcontemporary"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = - 1;
						pendingItem = - 1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				pendingType = - 1;
				pendingItem = - 1;
				return;
			}
		});
	}

	/**
	 * Pins share to the action bar when shareInOptions is set, and keeps the refresh item only
	 * when refreshNeeded; a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInOptions)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (bad7Task != null)
		{
			bad7Task.cancel(true);
			bad7Task = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist to count as handled; shuffle items leave handled false, so they
	 * are also offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;

				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				AudioItem track;
				String description = "";

				// Sharing prefers the service's now-playing text (plus the URI for remote tracks),
				// then the playlist's current item, then the station name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}
					track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += track.uri;
					}
				}
				else
				{
					if ( this.playlist != null && this.playlist.getCurrentIndex() != - 1)
					{
						description = describeItem(this.playlist.getCurrentItem());
					}
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position and playback state are saved before the expansion rebuilds the
				// list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (! handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		if (handled)
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved on every pause.
		savePlaybackState();
		pausedForRetain = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds entries whose group is the action code handled by onContextItemSelected and whose id is
	 * the row position; the ringtone entry also needs a telephony device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
		return;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The time view is looked up lazily, since onStop and other paths may run before it is found.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when no title view exists, so the text can be restored later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * The request code is the ringtone type chosen in handleRingtonePermission; the pending values
	 * are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // Save as ringtone
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Save as notification sound
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Save as alarm sound
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = - 1;
		pendingItem = - 1;
		return;
	}

	/**
	 * Moves the selection, takes the track from the adapter (returning when there is none), hands
	 * the playlist to the service and starts that index. titleView is nulled so refreshPlaybackUi
	 * fetches the title again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)(recyclerView.getAdapter());
		AudioItem track = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
		if (track == null)
		{
			return;
		}
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (! audioBound)
			{
				audioBinding = true;
				// If not yet bound, binds with the play intent; flag 1 is
				// Context.BIND_AUTO_CREATE.
				bindService(intent, audioConnection, 0x1);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Back from the background, an expandable playlist is expanded again when the manager's status
	 * is EXPANDED, or reloaded with a 24-hour limit when it is SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus expandStatus = Radio158693_PlaylistManager.getStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (expandStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		pausedForRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is shown; otherwise the
	 * last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless bound or binding, registers the three receivers once, and
	 * refreshes the controls from any service already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! audioBound && ! audioBinding)
		{
			audioBinding = true;
			Intent bindIntent = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, 0x1);
		}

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
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not saving or
		// expanding.
		if (playlistExpandable && ! Radio158693_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress, so the connection is never left
		// registered.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// Blinking starts again from onServiceConnected after the next onStart binds the service.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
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
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are nulled so that they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A vibrant colour of -1 means none was found, so only the accent colour is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
	{
		if (vibrantColor != - 1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvetor.radioadultcontemporary.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none), the playlist's playback state and current
	 * index in the activity's preferences; setupAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == - 1)
			{
				topPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topPosition);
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

	/**
	 * Does nothing unless the service plays this playlist; otherwise sets the time, starts the
	 * one-second polling while playing, and sets the buttons.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is fetched only when titleView is null, which playTrack and onStop
				// bring about.
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				Radio158693.this.setTimeText((currentPosition != - 1) ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				Radio158693.this.setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Play shows unless this playlist is the one playing; play and pause are always shown
		// opposite to each other.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * One Toast is reused, so a new message replaces the text of the last one.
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
	 * Stores the colour given, or with -1 the theme's toolbar colour, in accentColor and tints the
	 * controls with it; resolvedColor gets the theme-adjusted form of that colour.
	 */
	private void applyToolbarTheme(int color)
	{
		int theme;
		if (color == - 1)
		{
			theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getThemeColor(ThemeUtils.getStyle(this, theme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		resolvedColor = accentColor;
		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			resolvedColor = ThemeUtils.adjustColor(ThemeUtils.getStyle(this, theme), accentColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(accentColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before Android M no special permission is needed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the settings screen resumes the pending ringtone request if permission is
		// now granted, else drops it.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != - 1 && pendingItem != - 1)
				{
					handleRingtonePermission(pendingType, pendingItem);
				}
			}
			else
			{
				pendingType = - 1;
				pendingItem = - 1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
	 * telephony for the ringtone type; the first failure shows a toast and stops. Then
	 * SetRingtoneService receives the track, folder and type.
	 */
	private void setAsRingtone(final int position, int type)
	{

		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (track == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if ( ! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.radioadultcontemporary.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Seeds the manager with a playlist carrying the path, id and modes, then asks it to expand
	 * from the resource arrays and save the result. The spinner stays until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio158693_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio158693/radio_playlist_557379_504518_158693";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistShuffleMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio158693_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158693_track_files);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158693_track_titles);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158693_track_descriptions);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158693_track_types);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158693_playlist.json");
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row;
	 * with a bound service, runs any pending auto-play using the same rules as onServiceConnected.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158693));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)(recyclerView.getAdapter());
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topPosition);
			}
		}

		if (playlist == null || audioService == null)
		{
			return;
		}
		if (autoPlayTrack >= 0)
		{
			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = - 1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred request to show it.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is deferred through progressWhenReady.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Returns false only when a telephony manager reports no phone type; a missing manager counts
	 * as having phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if( telephonyManager != null )
		{
			// Check what type of phone service we have, if any...
			int phoneService = telephonyManager.getPhoneType();

			// TelephonyManager.PHONE_TYPE_NONE yields 0.
			if( 0 == phoneService)
			{
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/**
	 * The playlist is passed to the manager through setCurrentPlaylist before the save intent
	 * starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158693.PlaylistManager.action.SAVE", null, this, Radio158693_PlaylistManager.class);
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", "Radio158693_playlist.json");
		Radio158693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
