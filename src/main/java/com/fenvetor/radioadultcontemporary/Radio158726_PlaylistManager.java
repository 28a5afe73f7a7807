/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist file
 * and checks its age, an expand intent builds a fuller playlist from four string-array resources,
 * and a save intent writes the current playlist to a file. The loaded or expanded playlist is kept
 * in one static field shared with the rest of the package. Each step records a status both in a
 * field and in shared preferences, so other components can poll it through the static status
 * helpers. Results go out as local broadcasts whose actions join a common prefix to an event
 * suffix. A cancel intent is caught in onStartCommand, before it is queued, so it can stop work
 * that is already running.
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

public class Radio158726_PlaylistManager extends IntentService
{
	/**
	 * Returns the same string as the broadcast prefix, so receivers can build full action names by
	 * appending a broadcast suffix.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Used only when a load intent lacks the max-age extra: 86,400,000 ms is 24 hours.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS_DEF = 86400000L;

	/**
	 * Joined with one of the suffixes below to form a broadcast action, e.g. this prefix followed
	 * by broadcast.ERROR.
	 */
	private static final String BROADCAST_PLAY_ACTION_TARGET = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager.";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	private static final String SHARED_PREFS_NAME = "com.fenvetor.radioadultcontemporary.Radio158726.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance, which an IntentService stops once
	 * its queue is empty; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	public Radio158726_PlaylistManager()
	{
		super("Radio158726_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158726_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier intent is still being handled; the cancel intent is still passed on
	 * and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Stays set for the life of this instance, so a later expand handled by it reports
				// CANCELLED_EXPANDING.
				this.cancelled = true;
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish:
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		if(intent == null)
			return;
		
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEF);
			// An empty or missing filename fails before any loader is made, and the error
			// broadcast omits the filename extra when it is null.
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = this.loadPlaylist(filename, maxAge);
			
			// Checked after the load returns, so a cancel that arrives mid-load reports
			// CANCELLED_LOADING even when loadPlaylist still produced a playlist.
			if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null) && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null result carries the status that loadPlaylist last set, such as NOT_FOUND,
			// STALE or ERROR_LOADING, so receivers can tell why.
			if(p == null)
			{
				android.content.Intent newItent = new android.content.Intent();
				newItent.setAction(BROADCAST_PLAY_ACTION_TARGET.concat(BROADCAST_PLAYLIST_NOT_LOADED));
				newItent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				newItent.putExtra(EXTRA_STATUS, this.status.name());
				newItent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(newItent);
				return;
			}

			if(p != null)
			{
				android.content.Intent newItent = new android.content.Intent();
				newItent.setAction(BROADCAST_PLAY_ACTION_TARGET.concat(BROADCAST_PLAYLIST_LOADED));
				newItent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// Publishes the loaded playlist for later expand and save intents before receivers
				// are told.
				this.currentPlaylist = p;
				newItent.putExtra(EXTRA_FILENAME, filename);
				newItent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				localBroadcastManager.sendBroadcast(newItent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = this.currentPlaylist;
			String playlistId = null;
			String filename = null;
			Playlist expandedPlaylist = null;

			// Get & check params:
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlessResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			boolean saveAfter = false;
			
			if(playlist != null)
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlistId = playlist.id;
				// Saving after expansion needs the flag; an empty filename turns it off, while a
				// missing one leaves it on and savePlaylist then reports ERROR_SAVING.
				if(!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					saveAfter = true;
				}

				if(this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources resources = this.getResources();
					if(resources != null)
					{
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expansion runs.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlessResId);
							String[] desriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.expander;
							
							// Carries the source playlist's metadata into the builder; its folder
							// becomes the expander's path.
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.path = playlist.folder;
							expandedPlaylist = expander.expand(files, titles, desriptions, types).build();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Checked after expand returns, so a cancel during expansion takes precedence over any
			// result it built.
			if(this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if(expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if(expandedPlaylist != null)
				{
					android.content.Intent newItent = new android.content.Intent();
					newItent.setAction(BROADCAST_PLAY_ACTION_TARGET.concat(BROADCAST_PLAYLIST_EXPANDED));
					newItent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist, so a later save intent writes the expanded
					// version.
					this.currentPlaylist = expandedPlaylist;
					newItent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(newItent);
				}
				if(saveAfter)
				{
					// Runs in the same handler call, so the SAVED or ERROR_SAVING status and
					// broadcast follow the EXPANDED one.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static playlist holds; if nothing has been loaded or expanded
			// yet, savePlaylist reports ERROR_SAVING.
			savePlaylist(this.currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
		
	}
	/**
	 * Writes a playlist through a new loader that wraps it. The loader is stored in the field so a
	 * cancel can mark it, though onDestroy leaves it alone while the status is SAVING. Success
	 * broadcasts PLAYLIST_SAVED with the filename; an IOException ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		final Playlist p = playlist;
		if(p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(p);
		if(this.loader == null)
			return;
		try
		{
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			android.content.Intent newItent = new android.content.Intent();
			newItent.setAction(BROADCAST_PLAY_ACTION_TARGET.concat(BROADCAST_PLAYLIST_SAVED));
			newItent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			newItent.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(newItent);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status is kept in the field for broadcasts and committed synchronously to shared
	 * preferences, so a getStatus call from another component right afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads the last committed status, or UNKNOWN when none has been stored; valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(KEY_STATUS))
			{
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	/**
	 * Sends the ERROR action with the current status name, which tells receivers which step failed
	 * or was cancelled; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		android.content.Intent newItent = new android.content.Intent();
		newItent.setAction(BROADCAST_PLAY_ACTION_TARGET.concat(BROADCAST_ERROR));
		newItent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		newItent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
			newItent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			newItent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(newItent);
	}
	/**
	 * These helpers read the persisted status, so they need no service instance and reflect the
	 * last status written, which may come from a run that has already ended.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				(status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				(status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Returns the playlist only when the file loads, was not cancelled and passes the age check.
	 * Every other path returns null with the status set to say why, except a cancel, which leaves
	 * LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long fileTime;
		long now;
		long age;
		this.loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if(this.loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not add to the
				// file's age.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled())
					return p;
				else if(this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}
				// Otherwise, check the age and read the playlist:
				fileTime = loader.timestamp;
				age = now - fileTime;
				// A maxAge of 0 or less skips the check. With the 24-hour default, a timestamp 25
				// hours old gives age 90,000,000 > 86,400,000 and is STALE; a timestamp in the
				// future gives a negative age and is STALE too.
				if(maxAge > 0 && ((age < 0) || (age > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the result returns to onHandleIntent and the loaded
				// broadcast goes out.
				AudioService.onPlaylistLoaded(p);
				return p;
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
}
