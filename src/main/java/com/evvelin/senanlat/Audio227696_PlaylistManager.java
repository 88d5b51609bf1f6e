/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and keeps the
 * result in a static current playlist that other code reads or replaces through the static
 * accessors. Each request moves a status through values such as LOADING, FRESH, EXPANDING or
 * SAVED. setStatus keeps that status both in a field and in private shared preferences, so the
 * static query methods can read it from any context. Outcomes go out as broadcast intents, and
 * error broadcasts carry the status name. A cancel request is handled as soon as it arrives: it
 * flags the open file and the expander so that the running request can report a cancelled status.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227696_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PLAYLIST_STATUS_SHARED_PREFS_KEY = "com.example.ringtonesnokia3310.Audio227696.PlaylistManager"; 
	
	/**
	 * Hold the file and expander of the request in progress; they are volatile because
	 * onStartCommand reads them on the main thread to cancel, while onHandleIntent uses them on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;							
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Shared by all instances; it is replaced after a successful load or expand and is the source
	 * for both expand and save.
	 */
	private static Playlist currentPlaylist;		

	
	public Audio227696_PlaylistManager() {
		super("Audio227696_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the parsed playlist only when the file opens and is young enough; otherwise it
	 * returns null and the status tells why (STALE, NOT_FOUND, ERROR_LOADING). A cancelled or
	 * failed open returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {  
					return playlist;
				}
				
				long fileAge = currentTime - playlistFile.timestamp;
				// A max age of zero or less disables the check. With the default of 86400000 ms
				// and a file 90000000 ms old, the age exceeds the limit, giving STALE and a null
				// playlist; a timestamp in the future gives a negative age, which is also STALE.
				if (maxAgeInMilliSecs <= 0 ||
						(fileAge >= 0 && fileAge <= maxAgeInMilliSecs)) {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name, but setStatus only stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusSharedPreferences = context.getSharedPreferences(
				PLAYLIST_STATUS_SHARED_PREFS_KEY, MODE_PRIVATE);
		if (statusSharedPreferences != null && statusSharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusSharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty name, ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the method writes the file and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
		    		sendBroadcast(i); 
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the field first, then persists the value with commit, which writes synchronously on the
	 * calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusSharedPreferences = 
				getSharedPreferences(PLAYLIST_STATUS_SHARED_PREFS_KEY, MODE_PRIVATE);
    	if (null != statusSharedPreferences) {
    		SharedPreferences.Editor statusSharedPreferencesEditor = 
    				statusSharedPreferences.edit();
    		if (null != statusSharedPreferencesEditor) {
		        statusSharedPreferencesEditor.putString("STATUS", status.name());
		        statusSharedPreferencesEditor.commit();
    		}
    	}
	}
	
	/**
	 * Sends whatever status is current, so callers set the status before calling this; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);		
	}
	
	/**
	 * These queries read the persisted status rather than the instance field, so they work without
	 * a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file being saved is not marked cancelled, so its write can finish; a running or
		// pending expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { 
			if (null != playlistFile) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (null != intent) {
			final String action = intent.getAction();   
	    	if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
	    		// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
	    		// hours.
	    		long maxAgeInMilliSecs = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	    				86400000L);
	    		if (null != filename && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation takes precedence over any result: even a loaded playlist is
					// discarded, and CANCELLED_LOADING is reported.
					if (cancelled || (null != playlistFile && playlistFile.isCancelled())
							|| (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					}
	        		else {
	        			if (null != playlist) {
				    		if (null != playlist) {
				    			Intent i = new Intent();
				    			i.setAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        		i.addCategory(Intent.CATEGORY_DEFAULT);
				        		currentPlaylist = playlist;    		
				        		i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
				        		sendBroadcast(i);    		
				    		}
	        			}
	        			else {
	        				// Without cancellation, a null playlist carries the status set by
	        				// loadPlaylist, such as STALE or NOT_FOUND, or LOADING when the open
	        				// failed.
	        				Intent i = new Intent();
	        				i.setAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			        		i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
			        		i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
			        		sendBroadcast(i);    		
	        			}
	        		}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	}
	    	else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		Playlist playlist = currentPlaylist, x = null;
	    		String origPlaylistId = null; 
	    		if (null != playlist) {
	    			origPlaylistId = playlist.id;
	    			
	    			// Each resource id defaults to 0, which is never a valid resource id, so
	    			// getStringArray throws unless the sender supplies all four.
	    			int filesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descriptionsResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		
	    			String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
	    			boolean saveAfterExpanding = false;
	    			// A null filename passes this test, so the save flag is still read;
	    			// savePlaylist then reports ERROR_SAVING for that name.
	    			if (!"".equals(filename)) {
	    				saveAfterExpanding = 
	    					intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			} 	    		
		    		// A cancel that arrived earlier stops the expansion before it starts.
		    		if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
		    		}
		    		else if (null != playlist) {
		    			Resources res = getResources();
		    			if (null != res) {
		    				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if (null != playlistExpander) {
		    					String[] playlistUniqueFileNames = res.getStringArray(filesResId);
			    				String[] playlistUniqueTitles = res.getStringArray(titlesResId);
			    				String[] playlistUniqueDescriptions = res.getStringArray(descriptionsResId);
			    				String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
			    				playlistExpander.description = playlist.description;
			    				playlistExpander.category = playlist.category;
			    				playlistExpander.version = playlist.version;
			    				playlistExpander.author = playlist.author;
			    				x = playlistExpander.expand(
			    						playlistUniqueFileNames, playlistUniqueTitles, 
			    						playlistUniqueDescriptions, playlistTrackTypes).build();	
		    				}
		    			}
		    		}
		    		// This check comes after expand returns, so a cancel during expansion discards
		    		// x even when it was built.
		    		if (null != playlistExpander && playlistExpander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    		}
		    		else {
		    			if (null != x) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			if (null != x) {
					            Intent i = new Intent();
					            i.setAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					            i.addCategory(Intent.CATEGORY_DEFAULT);
					            // The current playlist is replaced before the broadcast is sent,
					            // so receivers that call getCurrentPlaylist see the expanded one.
					            currentPlaylist = x;
					            i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", x.id);
					            sendBroadcast(i);		    				
					            
					            if (null != x) {
			    	    			if (saveAfterExpanding) {
			    	    				// Saving starts only after the expanded broadcast has been
			    	    				// sent.
			    	    				savePlaylist(x, filename);
			    	    			}
			    	    		}	    				
			    			}
		    			}
		    			else { 
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlist.id);
		    			}
		    		}
	    		}
	    		else { 
    				// Reached only when there is no current playlist, so origPlaylistId is still
    				// null and the broadcast has no id extra.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, origPlaylistId);
    			}
	    	}
	    	else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.SAVE".equals(action)) {
	    		// The status is set to SAVING here and again inside savePlaylist, unless the
	    		// current playlist is null or the name is missing, which ends in ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist, intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
	    	}
	    	else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.CANCEL".equals(action)) {
	    		// cancellation is handled in onStartCommand
	    		;	
	    	}
		}
	}	

	@Override
	public int onStartCommand(Intent rawIntent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the request
		// that is already running instead of waiting behind it.
		if (null != rawIntent && "com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.CANCEL".equals(
				rawIntent.getAction())) {	
    		cancelled = true;
    		if (null != playlistFile) {
    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    		}
    		if (null != playlistExpander) {
    			playlistExpander.cancel();
    		}
    		// stopSelf leads to onDestroy, which cancels any file or expansion that is still
    		// active.
    		stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(rawIntent, flags, startId);
	}
}
