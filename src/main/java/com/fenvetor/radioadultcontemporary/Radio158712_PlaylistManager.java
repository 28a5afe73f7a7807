/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every status change is kept in a
 * volatile field and also written to private SharedPreferences, so other components can read it
 * through getStatus and the is... helpers. LOAD reads a file and rejects it as STALE when it is
 * older than the given age; EXPAND builds a new playlist from four resource string arrays plus the
 * current playlist's metadata and can then save it; SAVE writes the current playlist. CANCEL is
 * handled in onStartCommand, on the main thread, so it can flag the loader and expander while
 * another intent is still running. The static currentPlaylist is shared across the process and is
 * replaced after a successful load or expand.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158712_PlaylistManager extends IntentService
{
	/**
	 * Latest status, mirrored into preferences by setStatus. broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL and never cleared in this class, so later LOAD or EXPAND intents handled
	 * by the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private static Playlist currentPlaylist;

	public Radio158712_PlaylistManager()
	{
		super("Radio158712_PlaylistManager");
	}

	/**
	 * Returns the playlist, or null when the load is cancelled, fails, finds no file, cannot be
	 * read or is too old. Each case except cancellation sets a status that explains the null. A
	 * maxAgeMillisecs of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;

		// A new loader for each call means that a CANCEL reaches the load now in progress, not an
		// earlier one.
		this.loader = new Playlist.PlaylistLoader();

		Playlist.PlaylistLoader ldr = this.loader;

		if (ldr != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long timeNow = System.currentTimeMillis();

				ldr.load(this, fileName);
				// A failed load sets ERROR_LOADING here; the caller checks cancellation afterwards.
				if (ldr.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				// Cancellation returns null without setting a status; onHandleIntent detects it
				// afterwards and sets CANCELLED_LOADING.
				if (ldr.isCancelled() || (ldr.hasFailed()))
					return result;
				// Example: with the default limit of 86400000 ms, a timestamp 25 hours before
				// timeNow gives 90000000 and is STALE. A timestamp later than timeNow gives a
				// negative age and is STALE as well.
				final long loaded_ago = timeNow - ldr.timestamp;
				if (maxAgeMillisecs > 0)
				{
					if ((loaded_ago < 0) || (loaded_ago > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch (FileNotFoundException nfex)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is saved through a new loader, and success sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);

			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field lets CANCEL in onStartCommand reach a save that is in
		// progress.
		this.loader = new Playlist.PlaylistLoader(playlist);

		Playlist.PlaylistLoader ldr = this.loader;
		if (ldr != null)
		{
			try
			{
				ldr.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);

				Intent bIntent = new Intent();

				bIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(bIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The STATUS extra holds the current status, so callers set the failure status first. The file
	 * name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * commit writes the preferences synchronously, so a getStatus call that follows sees the new
	 * value. Every call comes from the onHandleIntent path, on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = this.getSharedPreferences(
				"com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it has to be set before the
		// first intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running, so a write in progress is not cut
		// short. A pending or running expansion is still cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			Playlist.PlaylistLoader ldr = this.loader;

			if (ldr != null)
			{
				if ((ldr.isLoading()) || (ldr.isSaving()))
				{
					ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		Playlist.PlaylistExpander expr = this.expander;
		if (expr != null)
		{
			if ((expr.isPending()) || (expr.isRunning()))
			{
				expr.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the intent being handled. The intent is still passed to super, so it is
	 * queued and later reaches the empty CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				Playlist.PlaylistLoader ldr = this.loader;

				if (ldr != null)
				{
					ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				Playlist.PlaylistExpander expr = this.expander;
				if (expr != null)
				{
					expr.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any loader or expander left
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.LOAD",
				null, context, Radio158712_PlaylistManager.class);

		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check. An intent without this extra falls back to
		// 86400000 ms, which is one day.
		intent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{

			final String action = intent.getAction();

			if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist ldPlaylist = this.loadPlaylist(filename, maxAge);

				// Checked whatever load returned, so a cancelled load always ends as
				// CANCELLED_LOADING. The check also counts an expander left cancelled by an
				// earlier EXPAND in the same instance.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled())))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (ldPlaylist != null)
				{
					if (ldPlaylist != null)
					{
						Intent bIntent = new Intent();

						bIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = ldPlaylist;
						bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
								filename);
						bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID",
								ldPlaylist.id);
						this.broadcastManager.sendBroadcast(bIntent);
					}
				}
				else
				{
					Intent bIntent = new Intent();

					bIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
					bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS",
							this.status.name());
					bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME",
							filename);

					this.broadcastManager.sendBroadcast(bIntent);
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				String cachePlaylistId = null;
				Playlist expdPlaylist = null;

				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is kept so that error broadcasts can name the playlist even when no
				// expanded playlist is built.
				cachePlaylistId = playlist.id;

				// Callers must supply all four array ids: the default of 0 is not a valid resource
				// id, and getStringArray would throw on it.
				final int filesResId = intent.getIntExtra(
						"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra(
						"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent
						.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, because "".equals(null) is false. A save is
				// then attempted, and savePlaylist reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveFilename))
						&& (intent.getBooleanExtra(
								"com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)) ? true : false;

				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, (playlist != null ? playlist.id : null));
					return;
				}
				else if (playlist != null)
				{
					Resources res = this.getResources();

					if (res != null)
					{
						// Assigning the field before expand runs lets CANCEL stop the expansion.
						// The metadata is copied from the current playlist, and its folder becomes
						// the expander's path.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (this.expander != null)
						{
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);

							this.expander.description = playlist.description;
							this.expander.image = playlist.image;
							this.expander.author = playlist.author;
							this.expander.category = playlist.category;
							this.expander.path = playlist.folder;
							expdPlaylist = this.expander
									.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}

				// Cancellation is checked before success, so a cancelled expansion never replaces
				// currentPlaylist.
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, cachePlaylistId);

					return;
				}
				else if (expdPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is called before currentPlaylist is switched to the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (expdPlaylist != null)
					{
						Intent bIntent = new Intent();

						bIntent.setAction("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expdPlaylist;
						bIntent.putExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID",
								expdPlaylist.id);
						this.broadcastManager.sendBroadcast(bIntent);
					}
					// The save runs after the expanded broadcast, so PLAYLIST_SAVED or the save
					// error arrives after PLAYLIST_EXPANDED.
					if (saveAfterExpanding)
						this.savePlaylist(expdPlaylist, saveFilename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, cachePlaylistId);
				}
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.SAVE"
					.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current at this moment, to the name given in the
				// FILENAME extra.
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra("com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Common prefix of the action and broadcast names. The extra keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it can be called from any component with a context; it
	 * returns UNKNOWN until the first status is written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.fenvetor.radioadultcontemporary.Radio158712.PlaylistManager", Context.MODE_PRIVATE);

		if ((sp != null) && (sp.contains("STATUS")))
		{
			final String spValStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(spValStr);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * Each of these helpers reads preferences again through getStatus rather than the field of a
	 * running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio158712_PlaylistManager.currentPlaylist;
	}

}
