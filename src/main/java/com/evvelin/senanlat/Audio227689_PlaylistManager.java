/*
 * A background intent service that loads a playlist file, expands the in-memory playlist with
 * tracks from string-array resources, and writes it back to storage, running one request at a time
 * on its worker thread in onHandleIntent. Each step records its progress as a PlaylistStatus, kept
 * both in a field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers without binding to the service. Results go out as broadcasts with the
 * default category, carrying the filename, playlist id or status name as extras. The loaded or
 * expanded playlist is held in a static field shared with callers, so an expand request needs a
 * prior load or setCurrentPlaylist call to have filled it. A cancel request is caught in
 * onStartCommand on the main thread, so it can flag the running file or expand task before the
 * queued work reaches it.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227689_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds the last status name; setStatus writes it and getStatus reads
	 * it, so both must use this same name.
	 */
	public static final String 	SHARED_PREFERENCES_NAME 										= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager";
	public static final String 	SHARED_PREFERENCES_FIELD_STATUS 								= "STATUS";
	
	public static final String 	ACTION_LOAD 													= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.LOAD";
	public static final String 	ACTION_CANCEL 													= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.CANCEL";
	public static final String 	ACTION_EXPAND 													= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.EXPAND";	
	public static final String 	ACTION_SAVE 													= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.SAVE";
	

	public static final String 	BROADCAST_ERROR 												= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.ERROR";	
	public static final String 	BROADCAST_PLAYLIST_LOADED 										= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED 									= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String 	BROADCAST_PLAYLIST_EXPANDED 									= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String 	BROADCAST_PLAYLIST_SAVED 										= "com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String 	EXTRA_STATUS 													= "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS";			// string
	public static final String 	EXTRA_FILENAME 													= "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME";		// string
	/**
	 * Read as a long; when absent, a load uses one day (24 * 60 * 60 * 1000 = 86,400,000 ms), and
	 * a value of zero or less turns the age check off.
	 */
	public static final String 	EXTRA_MAX_AGE_MILLISECS 										= "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";		// long	
	public static final String 	EXTRA_FILES_RES_ID 												= "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID";		// int
	public static final String 	EXTRA_TITLES_RES_ID 											= "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID";		// int	
	public static final String 	EXTRA_DESCRIPTIONS_RES_ID 										= "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		// int	
	public static final String 	EXTRA_TRACK_TYPES_RES_ID 										= "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";		// int
	/**
	 * Carried on the expanded broadcast and on error broadcasts raised while expanding.
	 */
	public static final String 	EXTRA_PLAYLIST_ID 												= "com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID";				// string	
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String 	EXTRA_SAVE_AFTER_EXPANDING 										= "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		// boolean		
	
	
	
	
	public Audio227689_PlaylistManager()
	{
		// The name labels the worker thread that IntentService creates to run onHandleIntent.
		super("Audio227689_PlaylistManager");
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf, so it must match a current PlaylistStatus constant or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
		
		// read status from shared preferences
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_FIELD_STATUS))
			mStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return mStatus;
	}
	
	/**
	 * Judged only from the persisted status, so it reflects whatever setStatus last committed,
	 * even when called from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus mStatus = getStatus(cw);
		return (mStatus == PlaylistStatus.LOADING || mStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus mStatus = getStatus(cw);
		return (mStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus mStatus = getStatus(cw);
		return (mStatus == PlaylistStatus.SAVING || mStatus == PlaylistStatus.EXPANDING);
	}	
	
	
	
	@Override
	public void onCreate() 
	{		
		super.onCreate();
	}


	/**
	 * Runs on the main thread for every start request before the intent is queued, which lets
	 * CANCEL take effect while onHandleIntent is still busy with an earlier intent; all other
	 * actions pass straight through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancelling sets the flag, marks the current file task CANCELLED and cancels the
			// expander; the load and expand branches check these after their work returns.
			if (intent != null && ACTION_CANCEL.equals(action))
			{
				// set flag to stop further processing
				cancelled = true;
											
				// notify current worker tasks so file operations will be aborted
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				
				if (expandTask != null)
					expandTask.cancel();
				
				// cancel current operation/self stop
				stopSelf();
			}
			// for other actions, service will be stopped by normal workflow
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
	 * SAVE never overlap; each branch first sets a starting status so pollers see the service as
	 * busy.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{		  
		if (intent != null)
		{
			
			final String action = intent.getAction();
			
			// 01 LOAD
			if (ACTION_LOAD.equals(action))
			{				
				setStatus(PlaylistStatus.LOADING);
								
				// set file name and expiration date
			    String filename = intent.getStringExtra(EXTRA_FILENAME);				
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
			    if (filename == null || "".equals(filename)) 
			    {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);				
					return; 			    	
			    }
			    					
			    // load file if it is readable and not stale
				Playlist retrievedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loadPlaylist returns, so a cancel that arrives during the read
				// discards any playlist just read and reports CANCELLED_LOADING instead.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}				
				else if (retrievedPlaylist != null)
				{
					// save to memory and notify activities listening for this intent
					if (retrievedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio227689_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist that
						// EXPAND and SAVE work from; the status stays FRESH as set by
						// loadPlaylist.
						currentPlaylist = retrievedPlaylist;
						broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
						    	
				}
				else
				{
					// status was set previously in loadPlaylist()
					// notify listeners that the playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio227689_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever was last set: STALE, NOT_FOUND or ERROR_LOADING
					// from loadPlaylist, or still LOADING if the opened file reported failure,
					// letting receivers tell why nothing was loaded.
					broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}

			}
			// 02 EXPAND
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local reference so a setCurrentPlaylist call during expansion does not
				// change the source being expanded.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return; 
				}
				
				final String playlistId = sourcePlaylist.id; 
				
				// All four ids must be supplied: an absent extra reads as 0, which is not a valid
				// resource id, and getStringArray throws Resources.NotFoundException for it.
				int resourceFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resourceTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					
				int resourceDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);				
				int resourceTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saving is requested whenever the flag is
				// set and the name is not the empty string; savePlaylist then reports ERROR_SAVING
				// for a null name.
				boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				// expand the current playlist with the tracks from the given resource arrays
				Playlist localPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
				else if (sourcePlaylist != null)
				{
					Resources res = this.getResources();
					if (res != null)
					{
						// Stored in the field before use so a cancel from onStartCommand or
						// onDestroy can reach it during expansion.
						expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						
						if (expandTask != null)
						{								
							String[] files4play = res.getStringArray(resourceFiles);
							String[] titles = res.getStringArray(resourceTitles);					
							String[] descriptions = res.getStringArray(resourceDescriptions);
							String[] tracktypes = res.getStringArray(resourceTrackTypes);
							
							// copy playlist properties to the expander
							Playlist.PlaylistExpander expander = expandTask;
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.version = sourcePlaylist.version;
							expander.author = sourcePlaylist.author;
							
							// The arrays are passed in the order files, titles, descriptions,
							// track types, and build turns the expander with its copied properties
							// into a new playlist.
							localPlaylist = expander.expand(files4play, titles, descriptions, tracktypes).build();
						}
					}
				}
								
				// Checked after expand returns, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING and its result is not published.
				if (expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (localPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// save to memory and notify activities listening for this intent
					if (localPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio227689_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast goes
						// out, so receivers calling getCurrentPlaylist see the new tracks.
						currentPlaylist = localPlaylist;
						broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_PLAYLIST_ID, localPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					// Saving runs in the same worker call after the EXPANDED broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter)
					{
						savePlaylist(localPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
					
	
			}
			// 03 SAVE
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared; a null playlist or a missing name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}


	/**
	 * Writes the playlist through a new file task held in fileTask, where onStartCommand can mark
	 * it cancelled; success sends PLAYLIST_SAVED with the filename, while an IOException sets
	 * ERROR_SAVING and sends the error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// Set here as well because the expand path reaches this method without passing through the
		// SAVE branch.
		setStatus(PlaylistStatus.SAVING);
		
		fileTask = new Playlist.PlaylistFile(playlist);
		
		if (fileTask == null)
			return;
		
		try 
		{
			fileTask.write(this, filename);					
			
			setStatus(PlaylistStatus.SAVED);
			
		    // notify listeners that the playlist was saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Updates the field used in broadcasts and persists the name with commit, which writes
	 * synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// store status into shared preferences
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(SHARED_PREFERENCES_FIELD_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * Failure paths report through this broadcast; the current status name tells receivers which
	 * operation failed and how, and the filename or playlist id is attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio227689_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio227689_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}


	/**
	 * On teardown, cancels file and expand tasks that are still running or pending; a file task is
	 * not marked while the status is SAVING.
	 */
	@Override
	public void onDestroy() 
	{				
		if (status != PlaylistStatus.SAVING && fileTask != null)
		{
			if (fileTask.isRunning() || fileTask.isPending())
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expandTask != null)
		{
			if (expandTask.isRunning() || expandTask.isPending())
				expandTask.cancel();
		}
		
		super.onDestroy();
	}	

	
	/**
	 * Opens the file to get its timestamp before deciding whether to read it; returns the playlist
	 * only when its age is within maxAgeMillis, setting FRESH, and otherwise sets STALE, NOT_FOUND
	 * or ERROR_LOADING and returns null; a cancelled or failed open returns null without changing
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		fileTask = new Playlist.PlaylistFile();		
		if (fileTask != null)
		{
			try 
			{
				// Taken before open, so the age is measured from the start of the request.
				long now = System.currentTimeMillis(); // time now in milli secs
				
				fileTask.open(this, filename);
				
				if (fileTask.isCancelled() || fileTask.isFailed())
					return null;
				long ageMillis = now - fileTask.timestamp;
				 
				// With the default 86,400,000 ms, a file stamped 3,600,000 ms ago is read as FRESH
				// and one 90,000,000 ms old is STALE; a negative age, from a timestamp ahead of
				// the clock, is also STALE, and a maxAgeMillis of zero or less accepts any age.
				if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) 
				{
					playlist = 	fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
					setStatus(PlaylistStatus.STALE);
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
		
		return playlist;
	}
	
	
	/**
	 * Static, so the playlist outlives the service instance and is shared with any caller in the
	 * process.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it.
	 */
	private volatile boolean						cancelled;
	
	private volatile PlaylistStatus 				status 					= PlaylistStatus.UNKNOWN;
	private static Playlist 						currentPlaylist			= null;

	/**
	 * The most recent file task, from either a load or a save, kept so cancel and onDestroy can
	 * reach whichever operation is running.
	 */
	private volatile Playlist.PlaylistFile 		fileTask;	

	private volatile Playlist.PlaylistExpander 		expandTask; 		

}
