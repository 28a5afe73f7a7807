/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports their outcomes as local broadcasts. Each step records a PlaylistStatus both in the
 * volatile status field and in a SharedPreferences file, so static queries such as getStatus and
 * isLoadingOrExpanding can read the state from any Context. The last loaded or expanded playlist
 * sits in a static field that outlives each service instance, and expand and save work on that
 * playlist, so a load or setCurrentPlaylist must come first. Cancel requests are intercepted in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvetor.radioadultcontemporary.Playlist.PlaylistExpander;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader;
import com.fenvetor.radioadultcontemporary.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* {@link IntentService} subclass for handling asynchronous playlist-related
* requests through Android {@link Intent}s sent to the {@link Context} of this
* manager.
*/
public class Radio158707_PlaylistManager extends IntentService 
{
	// Static Constants
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	private static final String ACTION_PREFIX 
		= "com.fenvetor.radioadultcontemporary.Radio158707." //$NON-NLS-1$
		+ "PlaylistManager." ; //$NON-NLS-1$
	
	/**
	 * Broadcast actions are built on ACTION_PREFIX, so request and broadcast actions share one
	 * prefix; receivers register for the public BROADCAST_* names below.
	 */
	private static final String BROADCAST_PREFIX
		= ACTION_PREFIX + "broadcast." ; //$NON-NLS-1$

	/**
	 * Name of the SharedPreferences file that holds the status under the key "STATUS"; setStatus
	 * writes it and getStatus reads it.
	 */
	private static final String PREFERENCES_NAME
		= "com.fenvetor.radioadultcontemporary.Radio158707.PlaylistManager" ; //$NON-NLS-1$

	/**
	 * Extra keys use their own prefix, not one derived from ACTION_PREFIX, so changing the action
	 * prefix leaves the extra keys unchanged.
	 */
	private static final String EXTRA_PREFIX 
		= "com.fenvetor.radioadultcontemporary.PlaylistManager.extra." ; //$NON-NLS-1$

	/**
	 * Sent when a load ends with no playlist and no cancellation; its EXTRA_STATUS then holds a
	 * status such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_LOADED 
		= BROADCAST_PREFIX + "PLAYLIST_LOADED" ; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ; //$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED" ; //$NON-NLS-1$
	
	/**
	 * Carries EXTRA_STATUS naming the failed or cancelled state, such as ERROR_SAVING or
	 * CANCELLED_EXPANDING, plus the filename or playlist id when known.
	 */
	public static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + "ERROR" ; //$NON-NLS-1$
	
	public static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "FILENAME" ; //$NON-NLS-1$
	
	public static final String EXTRA_STATUS
		= EXTRA_PREFIX + "STATUS" ; //$NON-NLS-1$
	
	public static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "PLAYLIST_ID" ; //$NON-NLS-1$
	
	private static final String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD" ; //$NON-NLS-1$
	
	private static final String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND" ; //$NON-NLS-1$
	
	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE" ; //$NON-NLS-1$
	
	private static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL" ; //$NON-NLS-1$

	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "FILES_RES_ID" ; //$NON-NLS-1$

	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "TITLES_RES_ID" ; //$NON-NLS-1$

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ; //$NON-NLS-1$

	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ; //$NON-NLS-1$

	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ; //$NON-NLS-1$

	/**
	 * Maximum allowed age of the saved playlist data; a value of 0 or less turns off the staleness
	 * check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "MAX_AGE_MILLISECS" ; //$NON-NLS-1$

	// Instance Fields
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread to cancel work
	 * running on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader ;
	private volatile PlaylistExpander playlistExpander ;
	/**
	 * Set only by a cancel request in onStartCommand; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled ;
	/**
	 * Assigned in onCreate, and all broadcasts go through it, so none can be sent before onCreate
	 * has run.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager ;

	// Static
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	private static Playlist loadedPlaylist ;

	// Instance Methods
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	public Radio158707_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Radio158707_PlaylistManager" ) ; //$NON-NLS-1$
	}
	
	/**
	 * 
	 * @param filename
	 * @return An {@link Intent} of action type
	 * {@value #ACTION_LOAD} with expected extra with key
	 * {@value #EXTRA_FILENAME}. The {@link Intent} is prepared to be started
	 * with a {@link Context#startService(Intent)} call on a
	 * {@link Radio158707_PlaylistManager}. The action type and extra are read in the
	 * {@link Radio158707_PlaylistManager#onHandleIntent(Intent)} method.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		final Intent intent 
			= new Intent( 
				ACTION_LOAD, 
				null,
				context,
				Radio158707_PlaylistManager.class ) ;
					
		intent.putExtra( EXTRA_FILENAME, filename ) ;
		// A max age of 0 disables the staleness check, so loads from this intent are never
		// reported STALE; the one-day default in onHandleIntent applies only when the extra is
		// absent.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ) ;
		
		return intent ;
	}
	
	private Playlist loadPlaylist( String filename, long maxAgeInMillis )
	{
		Playlist result = null ;
		this.playlistLoader = new PlaylistLoader() ;
		
		if( this.playlistLoader == null )
		{
			return result ;
		}
		
		try 
		{
			// Sampled before load() so the time spent loading is not added to the computed age.
			final long currentTime = System.currentTimeMillis() ;
			this.playlistLoader.load( this, filename ) ;
			
			// A cancelled load returns null without changing status; onHandleIntent then sees the
			// loader's cancelled flag and reports CANCELLED_LOADING.
			if( this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed() )
			{
				if( this.playlistLoader.hasFailed() )
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
				}
				return result ;
			}
			
			// Example with maxAgeInMillis 86,400,000: a timestamp 90,000,000 ms before currentTime
			// gives that age and STALE; a timestamp in the future gives a negative age and is also
			// STALE.
			final long dataAgeInMillis = currentTime - this.playlistLoader.timestamp ;
			
			if( maxAgeInMillis > 0 
				&& ( dataAgeInMillis < 0 || dataAgeInMillis > maxAgeInMillis ) )
			{
				this.setStatus( PlaylistStatus.STALE ) ;
			}
			else
			{
				// Only data within the age limit becomes a Playlist; the stale branch leaves
				// result null, so the caller broadcasts NOT_LOADED with status STALE.
				result = this.playlistLoader.getPlaylist( this ) ;
				this.setStatus( PlaylistStatus.FRESH ) ;
				AudioService.onPlaylistLoaded( result ) ;
			}
		} 
		catch ( FileNotFoundException e ) 
		{
			// Caught ahead of the IOException handler because it is a subclass, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			this.setStatus( PlaylistStatus.NOT_FOUND ) ;
		} 
		catch ( IOException e ) 
		{
			e.printStackTrace() ;
			this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
		}
		
		return result ;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus of any service instance, and
	 * UNKNOWN when nothing is stored; setStatus stores newStatus.name(), which valueOf maps back
	 * to the same constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;
		final SharedPreferences preferences
			= contextWrapper.getSharedPreferences( PREFERENCES_NAME, 0 ) ;
		
		if( preferences != null )
		{
			if( preferences.contains( "STATUS" ) ) //$NON-NLS-1$
			{
				result 
					= PlaylistStatus.valueOf( 
						preferences.getString( 
							"STATUS", //$NON-NLS-1$
							PlaylistStatus.UNKNOWN.name() ) ) ;
			}
		}
		
		return result ;
	}

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that expand and save requests work on, with no status change or
	 * broadcast.
	 */
	static void setCurrentPlaylist( Playlist aPlaylist )
	{
		loadedPlaylist = aPlaylist ;
	}
	
	/**
	 * Any failure, whether a null playlist, a null or empty filename or an IOException from save,
	 * ends with ERROR_SAVING and a BROADCAST_ERROR that carries the filename when it is not null.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean success = false ;
		
		if( playlist != null && filename != null && !"".equals( filename ) ) //$NON-NLS-1$
		{
			this.setStatus( PlaylistStatus.SAVING ) ;
			this.playlistLoader = new PlaylistLoader( playlist ) ;
			
			if( this.playlistLoader == null )
			{
				return ;
			}
			
			try 
			{
				// Keeps the IOException handler below compilable
				if( false )
				{
					throw (IOException) null ;
				}
				this.playlistLoader.save( this, filename ) ;
				success = true ;
				this.setStatus( PlaylistStatus.SAVED ) ;
				final Intent broadcastIntent = new Intent() ;
				broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
				broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
				this.localBroadcastManager.sendBroadcast( broadcastIntent ) ;
			} 
			catch ( IOException e ) 
			{
				e.printStackTrace() ;
			}
		}
		
		if( !success )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING ) ;
			this.broadcastError( filename, null ) ;
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		this.status = newStatus ;
		final SharedPreferences preferences 
			= this.getSharedPreferences( PREFERENCES_NAME, 0 ) ;
		
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit() ;
			
			if( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() ) ; //$NON-NLS-1$
				editor.commit() ;
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		final Intent broadcastIntent = new Intent() ;
		broadcastIntent.setAction( BROADCAST_ERROR ) ;
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		// Reports whatever status was set last, which is why every caller runs setStatus just
		// before calling this.
		broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() ) ;
		
		if( filename != null )
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
		}
		
		if( playlistId != null )
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		}
		
		this.localBroadcastManager.sendBroadcast( broadcastIntent ) ;
	}

	static Playlist getCurrentPlaylist(){
		return loadedPlaylist ;
	} 

	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * without a reference to the service.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		final PlaylistStatus theStatus = getStatus( contextWrapper ) ;
		return theStatus == PlaylistStatus.LOADING 
		|| theStatus == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		final PlaylistStatus theStatus = getStatus( contextWrapper ) ;
		return theStatus == PlaylistStatus.SAVING 
		|| theStatus == PlaylistStatus.EXPANDING ;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate() ;
		// Obtained here rather than in a field initializer because the service is only usable as a
		// Context once it is attached, which it is by onCreate.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this ) ;
	}

	@Override
	public void onDestroy() 
	{
		// While status is SAVING the loader is left alone, so shutting down does not mark a save
		// in progress as cancelled.
		if( this.status != PlaylistStatus.SAVING
			&& this.playlistLoader != null )
		{
			if( this.playlistLoader.isLoading()
				|| this.playlistLoader.isSaving() )
			{
				this.playlistLoader.state = LoaderState.CANCELLED ;
			}
		}
		
		// A pending or running expander is cancelled so the check after expand() can report
		// CANCELLED_EXPANDING.
		if( this.playlistExpander != null )
		{
			if( this.playlistExpander.isPending()
				|| this.playlistExpander.isRunning() )
			{
				this.playlistExpander.cancel() ;
			}
		}
		
		super.onDestroy() ;
	}

	@Override
	protected void onHandleIntent( Intent intent ) 
	{
		if( intent != null )
		{
			final String action = intent.getAction() ;

			// Status becomes LOADING before any check, so the static queries see it while the file
			// is read.
			if( ACTION_LOAD.equals( action ) )
			{
				this.setStatus( PlaylistStatus.LOADING ) ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				
				// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the intent has no
				// max-age extra.
				final long maxAgeMillis 
					= intent.getLongExtra( 
						EXTRA_MAX_AGE_MILLISECS, 
						1000 * 60 * 60 * 24 ) ;
				
				if( filename == null || "".equals( filename ) ) //$NON-NLS-1$
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
					this.broadcastError( filename, null ) ;
				}
				else
				{
					final Playlist playlist 
						= this.loadPlaylist( 
							filename, 
							maxAgeMillis ) ;
					
					// Cancellation wins over the result: even a loaded playlist is discarded and
					// CANCELLED_LOADING is broadcast.
					if( this.cancelled
						|| ( this.playlistLoader != null 
							 && this.playlistLoader.isCancelled() )
						|| ( this.playlistExpander != null 
							 && this.playlistExpander.isCancelled() ) )
					{
						this.setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						this.broadcastError( filename, null ) ;
					}
					else if( playlist == null )
					{
						// The status sent here is whatever loadPlaylist left, such as NOT_FOUND or
						// STALE, so receivers can tell why nothing loaded.
						final Intent broadcastIntent = new Intent() ;
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
						broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() ) ;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
						this.localBroadcastManager.sendBroadcast( broadcastIntent ) ;
					}
					else
					{
						if( playlist != null )
						{
							final Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get the new one.
							loadedPlaylist = playlist ;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
							this.localBroadcastManager.sendBroadcast( broadcastIntent ) ;
						}
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING ) ;
				// Expansion works on a snapshot, so a setCurrentPlaylist call during this run does
				// not change the source playlist.
				final Playlist temp = loadedPlaylist ;
				
				if( temp == null )
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					this.broadcastError( null, null ) ;
				}
				else
				{
					Playlist playlist = null ;
					final String playlistId = temp.id ;
					
					// Each id must name a string-array resource; 0, the default when the extra is
					// missing, is not a valid resource id.
					final int filesResId 
						= intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
					
					final int titlesResId 
						= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ) ;
					
					final int descriptionsResId 
						= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
					
					final int trackTypesResId 
						= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
					
					final String filename
						= intent.getStringExtra( EXTRA_FILENAME ) ;
					
					// Only an empty filename blocks saving here; a null filename still passes, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding 
						= !"".equals( filename ) //$NON-NLS-1$
						  && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ;
					
					// A cancel that arrived before expansion returns here, before any expander is
					// created.
					if( this.cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError( null, temp.id ) ;
						return ;
					}
					else
					{
						final Resources resources = this.getResources() ;
		
						if( resources != null )
						{
							this.playlistExpander 
								= new PlaylistExpander(
									temp.id,
									temp.name ) ;
							
							if( this.playlistExpander != null )
							{
								final String[] files 
									= resources.getStringArray( filesResId ) ;
		
								final String[] titles
								      = resources.getStringArray( titlesResId );
		
								final String[] descriptions
									= resources.getStringArray( descriptionsResId ) ;
		
								final String[] trackTypes
									= resources.getStringArray( trackTypesResId ) ;
		
								// The source playlist's metadata is copied onto the expander,
								// alongside the id and name given to its constructor.
								final PlaylistExpander expander = this.playlistExpander ;
								expander.description = temp.description ;
								expander.category = temp.category ;
								expander.author = temp.author ;
								expander.image = temp.image ;
								expander.path = temp.folder ;
								
								playlist
									= expander
										.expand( 
											files,
											titles,
											descriptions,
											trackTypes )
										.build() ;
							}
						}
					}
					
					// A cancel during expand() is caught here even though build() already returned
					// a playlist, and that playlist is then not stored.
					if( this.playlistExpander != null && this.playlistExpander.isCancelled() )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						this.broadcastError( null, playlistId ) ;
					}
					else
					{
						if( playlist != null )
						{
							this.setStatus( PlaylistStatus.EXPANDED ) ;
							AudioService.onPlaylistExpanded( temp ) ;
							
							if( playlist != null )
							{
								final Intent broadcastIntent = new Intent() ;
								broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
								// The expanded playlist replaces the shared one, so a later save
								// request writes the expanded version.
								loadedPlaylist = playlist ;
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
								this.localBroadcastManager.sendBroadcast( broadcastIntent ) ;
							}
							
							// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
							// first and then SAVED or ERROR.
							if( saveAfterExpanding )
							{
								this.savePlaylist( playlist, filename ) ;
							}
						}
						else
						{
							this.setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
							this.broadcastError( null, playlistId ) ;
						}
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				this.setStatus( PlaylistStatus.SAVING ) ;
				
				// Saves the current shared playlist; with none set, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(
					loadedPlaylist, 
					intent.getStringExtra( EXTRA_FILENAME ) ) ;
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Handled here because onStartCommand runs on the main thread as soon as the intent
		// arrives, while onHandleIntent would only see it after the current request finishes.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			this.cancelled = true ;
			
			if( this.playlistLoader != null )
			{
				this.playlistLoader.state = LoaderState.CANCELLED ;
			}
			
			if( this.playlistExpander != null )
			{
				this.playlistExpander.cancel() ;
			}
			
			this.stopSelf() ;
		}
		
		// The cancel intent is still passed on and queued by IntentService, where the
		// ACTION_CANCEL branch of onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId ) ;
	}
}
