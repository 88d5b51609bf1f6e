/*
 * Runs playlist loading, expanding and saving one intent at a time on an IntentService worker
 * thread, reporting each step as a status persisted to SharedPreferences and as a broadcast. LOAD
 * reads a playlist file, rejects it as STALE when its timestamp is outside the allowed age, and
 * stores it in the static loadedPlaylist. EXPAND builds a new playlist from that one plus four
 * string-array resources, replaces it and may save it. SAVE writes whatever loadedPlaylist holds,
 * so EXPAND and SAVE both need an earlier LOAD or setLoadedPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the file and expander objects the worker is
 * using.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227711_PlaylistManager extends IntentService
{
	/**
	 * The worker dispatches on these actions in onHandleIntent; ACTION_CANCEL is instead acted on
	 * in onStartCommand, and its queued copy does nothing.
	 */
	public static final String ACTION_EXPAND = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.action.CANCEL";
	
	/**
	 * Status names are stored as strings in this private preferences file under the STATUS key, so
	 * getStatus can read the latest step without a reference to the service.
	 */
	public static final String STATUS_CHANGES_PREFERENCES_NAME = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager";
	public static final String STATUS_CHANGES_PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME,
	 * EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.example.ringtonesnokia3310.Audio227711.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Resource ids of the four string arrays read during EXPAND; a missing extra reads as 0, so
	 * callers need to pass all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum playlist file age for LOAD; when absent it is one day, and a value of zero or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =  "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS";
	
	//one day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Last status set by setStatus, kept in memory as well as in preferences; volatile because
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current file and expander objects are held in volatile fields so that onStartCommand and
	 * onDestroy, on the main thread, can see and cancel the one the worker is using.
	 */
	private volatile Playlist.PlaylistFile playlistIo; //used for loading and saving
	private volatile Playlist.PlaylistExpander playlistExpander; //used for expanding
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives each service instance: a LOAD result stays available to later EXPAND
	 * and SAVE intents and to callers of getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	
	
	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}
	
	/**
	 * Returns the playlist only when the file opens and is within the age limit; stale, missing
	 * and unreadable files return null with STALE, NOT_FOUND or ERROR_LOADING, while a cancelled
	 * or failed open returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs)
	{
		Playlist loadedPlaylist;
		
		loadedPlaylist = null;
		
		// Stored in the field before opening so a CANCEL or onDestroy can mark this file cancelled
		// while it is being read.
		playlistIo = new Playlist.PlaylistFile();
			
		if(playlistIo != null)
		{				
			try
			{	
				long timeNow;
				
				timeNow = System.currentTimeMillis();
				
				playlistIo.open(Audio227711_PlaylistManager.this, filename);
				
				if(playlistIo.isCancelled() || playlistIo.isFailed())
				{
					//do nothing
				}
				else
				{
					//check if the loaded playlist is too old
					long playlistFileAge;
					
					// For example, with the one-day limit of 86400000 ms, a file stamped two days
					// before the load started gives 172800000 and is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					playlistFileAge = timeNow - playlistIo.timestamp;
					
					if(maxAgeMilisecs > 0 && 
					   (	
   							(playlistFileAge < 0)
							||
							(playlistFileAge > maxAgeMilisecs)
					   )
					  )
					{
						//playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistIo.read(Audio227711_PlaylistManager.this);
						
						setStatus(PlaylistStatus.FRESH);						
					}					
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}

		return(loadedPlaylist);
	}
	
	/**
	 * Reads the persisted status; returns UNKNOWN when the preferences or the key are absent, and
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity)
	{
		PlaylistStatus rez;
		
		rez = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = activity.getSharedPreferences
						(
							Audio227711_PlaylistManager.STATUS_CHANGES_PREFERENCES_NAME, 
							Context.MODE_PRIVATE
						);
		
		if(prefs != null)
		{
			if(prefs.contains(Audio227711_PlaylistManager.STATUS_CHANGES_PREFERENCES_KEY_STATUS))
			{
				String statusAsString;
				
				statusAsString = prefs.getString
									(
										Audio227711_PlaylistManager.STATUS_CHANGES_PREFERENCES_KEY_STATUS,
										PlaylistStatus.UNKNOWN.name()
									);
				
				rez = PlaylistStatus.valueOf(statusAsString);
			}
		}
		
		return(rez);
	}
	
	/**
	 * These helpers each compare a fresh read of the persisted status, so they reflect the last
	 * setStatus call even when called from another component.
	 */
	static boolean isExpanding(ContextWrapper activity)
	{
		PlaylistStatus currStat;
		
		currStat = Audio227711_PlaylistManager.getStatus(activity);
		
		return(currStat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus currStatus;
		
		currStatus = Audio227711_PlaylistManager.getStatus(activity);
		
		return(currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus currStatus;
		
		currStatus = Audio227711_PlaylistManager.getStatus(activity);
		
		return(currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	
	public Audio227711_PlaylistManager()
	{
		super("Audio227711_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A running file read or write is cancelled only when the status is not SAVING, so an
	 * in-progress save is left to finish; a pending or running expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistIo != null)
			{
				if(playlistIo.isReading() || playlistIo.isWriting())
				{
					playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent The value passed to Context.startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if(intent != null)
		{				
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any file work, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxFileAge;
				
				maxFileAge = intent.getLongExtra
							(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_PLAYLIST_MAX_AGE_MILLISECS
							);
				
				// A null or empty filename skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if(filename != null && !"".equals(filename))
				{
					// This local shadows the static field of the same name, which is why the
					// static one is assigned through the class name below.
					final Playlist loadedPlaylist = loadPlaylist
														(
															filename,
															maxFileAge
														);
					
					//check if the cancel operation is requested
					if
					(
						cancelRequested							
						||								
						(
							playlistIo != null && playlistIo.isCancelled()
						)
						||
						(
							playlistExpander != null && playlistExpander.isCancelled()
						)
					)
					{
						//the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// The error broadcast carries CANCELLED_LOADING as its status, which is
						// how receivers tell a cancel from a failure.
						broadcastError(filename, null);
					}
					else
					{
						//check if the playlist was loaded
						if(loadedPlaylist != null)
						{
							if(loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Only a successful load replaces the shared playlist; a stale,
								// missing or failed load keeps the previous one.
								Audio227711_PlaylistManager.loadedPlaylist = loadedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcastIntent);										
							}
						}
						else
						{
							//broadcast with info that the playlist was not loaded
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status explains the miss, such as STALE or NOT_FOUND, or still
							// LOADING when the file open failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);								
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);					
					
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist;
				
				//use the last loaded playlist
				final Playlist playlistToExpand = loadedPlaylist;				
				
				// Without an earlier LOAD or setLoadedPlaylist there is nothing to expand, so this
				// ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
				if(playlistToExpand != null)
				{
					expandedPlaylist = null;
					
					String expandedPlaylistId;

					expandedPlaylistId = playlistToExpand.id;
					
					int trackFilenamesResId;
					int trackTitlesResId;
					int trackDescriptionsResId;
					int trackTypesResId;
					
					trackFilenamesResId = intent.getIntExtra
											(
												Audio227711_PlaylistManager.EXTRA_FILES_RES_ID, 
												0
											);
					
					trackTitlesResId = intent.getIntExtra
											(
												Audio227711_PlaylistManager.EXTRA_TITLES_RES_ID, 
												0
											);
					trackDescriptionsResId = intent.getIntExtra
												(
													Audio227711_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
													0
												);
					trackTypesResId = intent.getIntExtra
										(
											Audio227711_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
											0
										);
					
					final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename other than the empty string; a null
					// filename with the flag set still reaches savePlaylist, which then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedPlaylistFilename)
																		&&
													   intent.getBooleanExtra
															(
																EXTRA_SAVE_AFTER_EXPANDING,
																false
															);
					
					//check if the operation has been cancelled
					if(cancelRequested)
					{
						//operation cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// This check sees only a CANCEL that arrived before expansion began; the
						// expander's own cancel state is checked after expand returns.
						broadcastError(null, expandedPlaylistId);								
					}
					else
					{
						if(playlistToExpand != null)
						{
							Resources resources;
							
							resources = getResources();
							
							if(resources != null)
							{
								//expand the loaded playlist
								playlistExpander = new Playlist.PlaylistExpander
															(
																playlistToExpand.id, //id of the playlist to expand
																playlistToExpand.title //filename of the file that contains the playlist to expand
															);
								
								// The expander is already held in the field, so onStartCommand or
								// onDestroy can cancel it while expand runs.
								if(playlistExpander != null)
								{
									String[] trackFilenames;
									String[] trackDescriptions;
									String[] trackTypes;
									String[] trackTitles;
									
									trackFilenames = resources.getStringArray(trackFilenamesResId);
									trackTitles = resources.getStringArray(trackTitlesResId);
									trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.description = playlistToExpand.description; //id of the resulting playlist
									playlistExpander.category = playlistToExpand.category; //title of the resulting playlist
									playlistExpander.version = playlistToExpand.version; //filename of the resulting playlist
									playlistExpander.author = playlistToExpand.author; //autoplay value of the resulting playlist
									
									// expand returns a builder and build produces the new
									// playlist, which takes the description, category, version and
									// author copied from the source just above.
									expandedPlaylist = playlistExpander.expand
															(
																trackFilenames, 
																trackTitles, 
																trackDescriptions, 
																trackTypes
															)
														.build();															
								}
								else
								{
									//could not create playlist expander
									expandedPlaylist = null;
								}
							}
							else
							{
								//the application resources could not be retrieved
								expandedPlaylist = null;
							}
						}
						else
						{
							//there was no playlist to expand
							expandedPlaylist = null;
						}
					}
						
					//check if the cancel operation was requested as the current playlist was expanded
					if
					(
						playlistExpander != null && playlistExpander.isCancelled()
					)
					{
						//the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// When the expander reports cancelled, any built playlist is discarded and
						// loadedPlaylist keeps the source playlist.
						broadcastError(null, expandedPlaylistId);								
					}
					else
					{
						//check if the current playlist could be expanded
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if(expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the shared one, so a later SAVE
								// writes the expanded version.
								Audio227711_PlaylistManager.loadedPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								sendBroadcast(broadcastIntent);										
							}
							
							if(saveAfterExpanding)
							{
								// Saving in the same intent moves the status through EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING, and receivers get the
								// EXPANDED broadcast before the save result.
								savePlaylist(expandedPlaylist, savedPlaylistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else
				{
					//no loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever the static playlist holds when this intent is reached,
				// which may be an expanded result from an earlier intent.
				savePlaylist
					(
						Audio227711_PlaylistManager.loadedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME)
					);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//handled in onStartCommand
			}
			else
			{
				//other action, do nothing for now
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;
			
			if(playlistIo != null)
			{
				playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * A null playlist, a null or empty filename, and a write IOException all end in ERROR_SAVING
	 * plus an error broadcast; a successful write returns early after SAVED and its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if
		(
			playlist == null 
			|| 
			filename == null 
			|| 
			"".equals(filename)
		)
		{
			//do nothing
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Held in the field so a CANCEL can mark it cancelled; onDestroy skips it while the
			// status is SAVING.
			playlistIo = new Playlist.PlaylistFile(playlist);
				
			if(playlistIo != null)
			{
				try
				{
					playlistIo.write(Audio227711_PlaylistManager.this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
					
					return;
				}								
				catch (IOException e)
				{
					e.printStackTrace();
				}	
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory status and the persisted copy; commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences
											(
												STATUS_CHANGES_PREFERENCES_NAME, 
												Context.MODE_PRIVATE
											);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if(prefsEditor != null)
			{
				prefsEditor.putString(STATUS_CHANGES_PREFERENCES_KEY_STATUS, status.name());
				
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status is always included so receivers can tell a CANCELLED outcome from an
	 * ERROR one; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(Audio227711_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Audio227711_PlaylistManager.EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(Audio227711_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(Audio227711_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
}
