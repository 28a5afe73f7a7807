/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with tracks from four string-array resources, and
 * saves it back to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static getStatus helpers can read it from any ContextWrapper. A result
 * is put in the static currentPlaylist before its local broadcast is sent. A CANCEL intent is
 * handled on the main thread in onStartCommand by flagging the running loader or expander, and the
 * worker checks those flags after each step.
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

public class Radio158692_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus; volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so it affects every later LOAD or EXPAND handled
	 * by this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and save, so a cancel reaches the loader currently in use.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every caller of the class; LOAD and EXPAND replace it and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions are this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL;
	 * results go out as broadcast.* names under the same prefix.
	 */
	static public String getActionPrefix()
	{
		return "com.fenvetor.radioadultcontemporary.Radio158692.PlaylistManager.";
	}

	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and STATUS key that setStatus writes; UNKNOWN is returned until a
		// status has been stored.
		SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.fenvetor.radioadultcontemporary.Radio158692.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = Radio158692_PlaylistManager.getStatus( contextWrapper );
		return ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = Radio158692_PlaylistManager.getStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = Radio158692_PlaylistManager.getStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so this load is never reported
	 * STALE; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Radio158692_PlaylistManager.class );
		intent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	public Radio158692_PlaylistManager()
	{
		super( "Radio158692_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING, a save in progress is left alone; any other running load or save
		// is flagged CANCELLED.
		if ( status != PlaylistStatus.SAVING &&
			 store != null && ( store.isLoading() || store.isSaving() ) )
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ( Radio158692_PlaylistManager.getActionPrefix() + "action.LOAD" ).equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME" );
				final long maxAgeMillisecs = intent.getLongExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );  // Defaults to one day
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation wins over a result: even a playlist that did load is dropped,
					// and CANCELLED_LOADING is broadcast.
					if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( loadedPlaylist != null )
					{
						if ( loadedPlaylist != null )
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
							loadIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio158692_PlaylistManager.setCurrentPlaylist( loadedPlaylist );
							loadIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename );
							loadIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id );
							broadcastManager.sendBroadcast( loadIntent );
						}
					}
					else
					{
						// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING;
						// the status name goes in the extra so receivers can tell which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name() );
						notLoadedIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast( notLoadedIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ( Radio158692_PlaylistManager.getActionPrefix() + "action.EXPAND" ).equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist originalPlaylist = Radio158692_PlaylistManager.getCurrentPlaylist();
				if ( originalPlaylist != null )
				{
					final String originalPlaylistId = originalPlaylist.id;

					// A missing extra gives 0, so callers must pass the IDs of all four
					// string-array resources for getStringArray to find them.
					final int filesResId = intent.getIntExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					final String filename = intent.getStringExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME" );
					// Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not
					// empty; a null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					Playlist expandedPlaylist = null;
					// A CANCEL that has already arrived stops the work here, before any resources
					// are read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, originalPlaylist.id );
						return;
					}
					else if ( originalPlaylist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							expander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.name );
							if ( expander != null )
							{
								String[] audioFiles = resources.getStringArray( filesResId );
								String[] audioTitles = resources.getStringArray( titlesResId );
								String[] audioDescriptions = resources.getStringArray( descriptionsResId );
								String[] audioTrackTypes = resources.getStringArray( trackTypesResId );
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = originalPlaylist.description;
								currentExpander.image = originalPlaylist.image;
								currentExpander.author = originalPlaylist.author;
								currentExpander.category = originalPlaylist.category;
								currentExpander.path = originalPlaylist.folder;
								// This can take a while on the worker thread; a CANCEL meanwhile
								// calls expander.cancel, which is checked straight after.
								expandedPlaylist = currentExpander.expand( audioFiles, audioTitles,
																		   audioDescriptions, audioTrackTypes )
																.build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build returned a playlist.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, originalPlaylistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService gets the original, pre-expansion playlist, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded( originalPlaylist );

						if ( expandedPlaylist != null )
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before the broadcast, as with LOAD, so receivers read the
							// expanded playlist.
							Radio158692_PlaylistManager.setCurrentPlaylist( expandedPlaylist );
							expandedIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcastManager.sendBroadcast( expandedIntent );
						}

						if ( saveAfterExpanding )
						{
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, originalPlaylistId );
					}
				}
				else
				{
					// With no current playlist, such as before anything has been loaded, the error
					// carries neither a filename nor an ID.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ( Radio158692_PlaylistManager.getActionPrefix() + "action.SAVE" ).equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				final String filename = intent.getStringExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME" );
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist( Radio158692_PlaylistManager.getCurrentPlaylist(), filename );
			}
			else if ( ( Radio158692_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would see it only after the current work finishes.
			if ( ( Radio158692_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				cancelled = true;
				if ( store != null )
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by this call; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand( intent, flags, startId );
	}

	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( "com.fenvetor.radioadultcontemporary.Radio158692.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the current status name, so callers set the failing status before calling this.
		errorIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			errorIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			errorIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( errorIntent );
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if ( store != null )
		{
			try
			{
				// Read before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				store.load( this, filename );
				if ( ! store.isCancelled() && ! store.hasFailed() )
				{
					long playlistAgeMillisecs = now - store.timestamp;
					// A max age of 0 or less turns the check off. Example: with a max of 86400000
					// and a file stamped 90000000 ms before now, the age 90000000 exceeds the max,
					// so the status is STALE and null is returned; a timestamp later than now
					// gives a negative age and is also STALE.
					if ( maxAgeMillisecs > 0L &&
						 ( playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// Only a fresh playlist is returned, and AudioService is told of it before
						// the caller broadcasts.
						playlist = store.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( store.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Kept in store so a CANCEL can flag it; onDestroy leaves it alone while the status is
			// SAVING.
			store = new Playlist.PlaylistLoader( playlist );
			if ( store == null )
			{
				return;
			}
			try
			{
				store.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent savedIntent = new Intent();
				savedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				savedIntent.putExtra( "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.FILENAME", filename );
				broadcastManager.sendBroadcast( savedIntent );
				// Returning here skips the error status below, which every other path reaches,
				// including an IOException from save.
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
}
