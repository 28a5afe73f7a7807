/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent's action, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so the static helpers can read
 * progress from any context. A successful load or expand stores its result in the static
 * currentPlaylist, which EXPAND and SAVE then work from, so they only have something to act on
 * after a load or a call to setCurrentPlaylist. Cancel intents are caught in onStartCommand on the
 * main thread, ahead of the queue, and flag the running loader or expander.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158731_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager.action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.radioadultcontemporary.PlaylistManager" +
					".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager" +
					".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager" +
					".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager" +
					".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager" +
					".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager" +
					".broadcast.PLAYLIST_EXPANDED";
	private static final String PREFS_NAME =
			"com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader a load or save created last; onStartCommand and onDestroy mark it
	 * cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so later LOAD and EXPAND intents in this
	 * instance that get past their input checks end in the cancelled statuses.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives service instances; it is replaced only by a successful load or expand,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio158731_PlaylistManager()
	{
		super("Radio158731_PlaylistManager");
	}
	
	/**
	 * The zero max age turns off the staleness check in loadPlaylist, so such a load accepts a
	 * file of any age; an intent without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}
	
	/**
	 * Returns null when the load was cancelled or failed, the file is missing, or the file is
	 * older than maxAgeMillis; each of these except cancellation sets a matching status for the
	 * caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before the load starts, so time spent reading the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long elapsedTime = now - loader.timestamp;
					// A timestamp in the future, which gives a negative elapsed time, also counts
					// as stale. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// now give an elapsed time of 90000000, over the limit, so the status is STALE
					// and the result null.
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and
					// broadcasts LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it; a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance, even one in
	 * an earlier process; it is UNKNOWN if nothing has been written. valueOf throws if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			status = PlaylistStatus
					.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Common prefix of every ACTION_ and BROADCAST_ string here, so one startsWith test covers all
	 * of them; the EXTRA_ keys do not share it.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.radioadultcontemporary.Radio158731.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a PlaylistLoader to write it. Success persists SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
	 * IOException persists ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a cancel arriving during the save targets this
			// save, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the static status helpers see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, which tells receivers which failure or
	 * cancellation happened, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * This check and the two below read the persisted status through getStatus, so a value left
	 * behind by a process that died mid-job still counts.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any intent is handled, since every result path sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Unless the status is SAVING, a loader that is still loading or saving is marked
		// CANCELLED; a save under way is left running.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Every LOAD, EXPAND and
	 * SAVE branch ends in a persisted status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, the age limit used when the intent omits the extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because a cancel can arrive on the main thread while
					// loadPlaylist runs; any one of the three flags turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, which lets receivers tell the cases
							// apart.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expands currentPlaylist using four parallel string arrays named by resource IDs
				// in the intent, swaps the result in as currentPlaylist and can save it
				// afterwards.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null;
				if (playlistToExpand != null)
				{
					expandedPlaylistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The source playlist's metadata is copied in below, with folder
								// going into path, so the built playlist keeps it.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null)
								{
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionsResId);
									String[] trackTypes =
											resources.getStringArray(trackTypesResId);
									expander.name = playlistToExpand.name;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.path = playlistToExpand.folder;
									// Runs synchronously on this worker thread; a cancel handled
									// in onStartCommand meanwhile calls expander.cancel(), which
									// the isCancelled check below picks up.
									expandedPlaylist =
											expander.expand(fileNames, titles, descriptions, trackTypes)
													.build();
								}
							}
						}
					}
					// Cancellation takes priority over any result; with no result and no
					// cancellation, including when Resources is null, the outcome is
					// ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not the
						// expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// Saving runs within this same intent, so a SAVE queued behind it sees
							// the expanded playlist in currentPlaylist.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					// Nothing has been loaded or set yet, so there is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the worker.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before IntentService queues it, which is how
	 * a cancel reaches work already running on the worker; the cancel intent is still queued and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
				if (expander != null) {expander.cancel();}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
