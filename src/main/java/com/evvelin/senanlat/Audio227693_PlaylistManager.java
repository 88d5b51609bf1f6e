/*
 * Background worker that loads, expands and saves a playlist, keeping the result in a static field
 * that callers read through getPlaylist and setPlaylist. Each step records its progress with
 * setStatus, both in a volatile field and in private SharedPreferences, so other components can
 * query it with getStatus and the is* helpers while or after the service runs. Results go out as
 * broadcasts in CATEGORY_DEFAULT, and failures use broadcastError, which sends the current status.
 * onStartCommand runs on the main thread and applies a cancel at once by flagging and cancelling
 * the current storage and expander, while onHandleIntent handles queued actions one at a time on
 * the worker thread. Expanding builds a new playlist from four string-array resources, seeded with
 * the current playlist's metadata, and can save it afterwards.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227693_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every caller and service instance; only a successful load or
	 * expand replaces it, and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The next four fields are volatile because onStartCommand and onDestroy use them on the main
	 * thread while onHandleIntent updates them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the persisted status; broadcastError sends this value, so setStatus must run before
	 * each broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; a new service instance starts false.
	 */
	private volatile boolean cancelled = false;
	
	public final static String ACTION_SAVE = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.SAVE";
	public final static String ACTION_LOAD = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.EXPAND"; // For creating a Playlist from a list of files and info about them.

	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public final static String EXTRA_STATUS = "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Name of the private preferences file, and the key under which the status enum name is
	 * stored.
	 */
	private final static String AUDIO_PLAYER_PREFERENCES = "com.example.ringtonesnokia3310.Audio227693.PlaylistManager";
	private final static String AUDIO_PLAYER_PREFERENCES_STATUS = "STATUS";
	
	static Playlist getPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper setStatusContext) {
		
		return (PlaylistStatus.EXPANDING == getStatus(setStatusContext));
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper setStatusContext) {
		
		final PlaylistStatus currentStatus = getStatus(setStatusContext);
		
		return ((PlaylistStatus.LOADING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus));
	}
	
	static boolean isSaving(ContextWrapper setStatusContext) {
		
		final PlaylistStatus currentStatus = getStatus(setStatusContext);
		
		return ((PlaylistStatus.SAVING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus));
	}
	
	/**
	 * Takes any ContextWrapper, so an activity can read the status without the service running; it
	 * returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper setStatusContext) {
		
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = setStatusContext.getSharedPreferences(AUDIO_PLAYER_PREFERENCES, MODE_PRIVATE);
		
		if ((null != preferences) && preferences.contains(AUDIO_PLAYER_PREFERENCES_STATUS)) {
			
			currentStatus = PlaylistStatus.valueOf(preferences.getString(AUDIO_PLAYER_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(AUDIO_PLAYER_PREFERENCES, MODE_PRIVATE);
		
		if (null != preferences) {
			
	    	final SharedPreferences.Editor editor = preferences.edit();
	    	
	    	if (null != editor) {
	    		
	    		editor.putString(AUDIO_PLAYER_PREFERENCES_STATUS, newStatus.name());
	    		editor.commit();
	    	}
		}
	}

    /**
     * Returns null when the file is stale, missing or unreadable, or when open leaves storage
     * cancelled or failed; in that last case the status stays as the caller set it. A maxAgeMS of
     * zero or less turns off the age check. For example, with timestamp 1000, now 5000 and max
     * 3000, the age is 4000, which exceeds 3000, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
    	
    	Playlist loadedPlaylist = null;
    	storage = new Playlist.PlaylistFile();
    	
    	if (null != storage) {
    		
			try {
				
				// The time is taken before open, so the time spent opening is not counted in the
				// file's age.
				final long dateTimeNow = System.currentTimeMillis();
				
				storage.open(this, filename);
				
				if (!(storage.isCancelled() || storage.isFailed())) {
					
					boolean loadFileOK = true;
					
					if (maxAgeMS > 0) {
						
						final long ageOfCachedFileMS = dateTimeNow - storage.timestamp;
						
						// A negative age, meaning a timestamp in the future, is also treated as
						// stale.
						if ((ageOfCachedFileMS < 0) || (ageOfCachedFileMS > maxAgeMS)) {
							
							loadFileOK = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					
					if (loadFileOK) {
						
						loadedPlaylist = storage.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}				
			} catch (FileNotFoundException expt) {					
        		
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException expt) {
				
				expt.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the ERROR_SAVING path. On
     * success the method sends BROADCAST_PLAYLIST_SAVED and returns early; an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
    		
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			
	    	if (null == storage) {return;}
	    	
			try {
				
				storage.write(this, filename);				
				setStatus(PlaylistStatus.SAVED);
				
    		   	final Intent broadcastSaved = new Intent();
    		   	broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
    		   	broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
    		   	broadcastSaved.putExtra(EXTRA_FILENAME, filename);						   	
    		   	sendBroadcast(broadcastSaved);
    		   	
    		   	// Returning here keeps a successful save from reaching the error status and error
    		   	// broadcast below.
    		   	return;
    		   	
			} catch (IOException expt) {
				
				expt.printStackTrace();
			}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistID) {
    	
	   	final Intent broadcastError = new Intent();
	   	broadcastError.setAction(BROADCAST_ERROR);
	   	broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
	   	broadcastError.putExtra(EXTRA_STATUS, status.name());
	   	
	   	if (null != filename) {broadcastError.putExtra(EXTRA_FILENAME, filename);}
	   	if (null != playlistID) {broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistID);}
	   	
	   	sendBroadcast(broadcastError);
    }
	   
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio227693_PlaylistManager() {
		
	    super("Audio227693_PlaylistManager");
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// Marks an unfinished read or write as cancelled, but leaves a save in progress alone.
		if ((PlaylistStatus.SAVING != status) && (null != storage) && (storage.isReading() || storage.isWriting())) { // Handle any unfinished processes.
			
			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs before the intent is queued, so a cancel takes effect while the worker is still
		// busy. The intent is still passed to super, and onHandleIntent then ignores it.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) { // Cancel any running work.
			
			cancelled = true;
			
			if (null != storage) {
				
				storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			
			if (null != expander) {
				
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		final boolean saveAfterExpanding;
		
		if (null != intent) {			
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The default maximum age is 86400000 ms, which is 24 hours.
			    final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			   				    
				if ((null == filename) || ("".equals(filename))) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
					
					return;
				}
				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
							    
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read. An expander cancelled earlier in
				// the same instance also counts.
				if (cancelled || ((null != storage) && storage.isCancelled()) || ((null != expander) && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);							
				} else if (null != loadedPlaylist) {
				   	if (null != loadedPlaylist) {
					   	final Intent broadcastLoaded = new Intent();
					   	broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					   	broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				    	currentPlaylist = loadedPlaylist;
				    	
					   	broadcastLoaded.putExtra(EXTRA_FILENAME, filename);						   	
					   	sendBroadcast(broadcastLoaded);
					}
				} else {
				   	final Intent broadcastNotLoaded = new Intent();
				   	broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				   	broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				   	broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
				   	broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
				   	sendBroadcast(broadcastNotLoaded);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot, so a setPlaylist call during expansion does not change the
				// source.
				final Playlist initialPlaylist = currentPlaylist;
				
				Playlist expandedPlaylist = null;
				
				if (null != initialPlaylist) {
					
					final String initialPlaylistID = initialPlaylist.id;					
				    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Only needed if expanding.
				    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // Only needed if expanding.
				    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // Only needed if expanding.
				    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // Only needed if expanding.
				    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME); // The filename to save the playlist to after expansion.

				    // An empty filename disables saving. A null filename passes this test and is
				    // rejected later by savePlaylist with ERROR_SAVING.
				    saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrives before this point skips the resource reads and
					// expansion entirely.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistID);					
					} else if (null != initialPlaylist) {

						final Resources resources = this.getResources();
						
						if (null != resources) {
							
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							
							if (null != expander) {
								
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// Copy the rest of the playlist fields.
								expander.description = initialPlaylist.description;
								expander.category = initialPlaylist.category;
								expander.version = initialPlaylist.version;
								expander.author = initialPlaylist.author;					
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked first, so the result of a cancelled expander is
					// discarded even if it is non-null.
					if ((null != expander) && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, initialPlaylistID);						
					} else if (null != expandedPlaylist) {				
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (null != expandedPlaylist) {
						   	final Intent broadcastExpanded = new Intent();
						   	broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						   	broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// The current playlist is replaced and broadcast before any save, so
					    	// listeners get the new ID even if the save then fails.
					    	currentPlaylist = expandedPlaylist;
					    	
						   	broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);						   	
						   	sendBroadcast(broadcastExpanded);
						}
						
						// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else { // Something went wrong
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, initialPlaylistID);						
					}
				}
				else { // Something went wrong
					
					// Reached when there is no current playlist to expand, so no playlist ID is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);	
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the static current playlist; a null playlist or filename leads to
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore. Cancelling is done in the onStartCommand method.
			}
		}
	}
}
