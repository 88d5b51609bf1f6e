/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome as a broadcast. Every step records a PlaylistStatus through setStatus,
 * which also writes it to SharedPreferences, so other components can poll it through the static
 * readStatus helpers. LOAD and EXPAND replace the static currentPlaylist, SAVE writes it, and
 * EXPAND can chain into a save. CANCEL is acted on in onStartCommand on the main thread, where it
 * sets flags that the worker thread checks and cancels any store or expander in flight.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227708_PlaylistManager
extends IntentService
{

	/**
	 * Static, so it outlives service instances; the static accessors let other code read or
	 * replace it between intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this instance, so later LOAD and EXPAND intents report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the running load or save as
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
	 * copy rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio227708_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio227708_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens, is not cancelled or failed, and is fresh; maxAge of zero
	 * or less turns the age check off. Example: maxAge 86400000 and a file written 25 hours ago
	 * gives fileAge 90000000, which is over the limit, so STALE and null; a timestamp in the
	 * future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		// Replaces the field before opening so a cancel arriving during this load reaches this
		// store.
		playlistStore = new Playlist.PlaylistFile();
		while (playlistStore == null) return null;
		
		try
		{
			long now = System.currentTimeMillis();
			
			playlistStore.open(this, filename);
			
			if (playlistStore.isCancelled() || playlistStore.isFailed())
			{
				// Returns without changing status, so the caller's LOADING stays in place.
				return loadedPlaylist;
			}
			
			// Age is measured from the time taken before open, so time spent opening does not
			// count against the file.
			long fileAge = now - playlistStore.timestamp;
			
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				loadedPlaylist = playlistStore.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before the general IOException handler because FileNotFoundException is its
			// subclass; reversing them would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}

	/**
	 * Reads what setStatus wrote, giving UNKNOWN when nothing was stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must be the same preferences file that setStatus writes.
		SharedPreferences manager_prefs = contextWrapper.getSharedPreferences("com.example.ringtonesnokia3310.Audio227708.PlaylistManager", MODE_PRIVATE);
		
		if (manager_prefs != null)
		{
			if (manager_prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(manager_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			
			while (playlistStore == null) return;
			
			try
			{
				// write() declares no IOException; this keeps the handler below valid
				if (false)
				{
					throw (IOException) null;
				}
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast_saved = new Intent();
				broadcast_saved.setAction("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast_saved.addCategory("android.intent.category.DEFAULT");
				broadcast_saved.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast_saved);
				
				// Returning here keeps the error status and broadcast below from running after a
				// successful save.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
		
		// Reached on invalid arguments or when the write threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus right after this call already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences manager_prefs = getSharedPreferences("com.example.ringtonesnokia3310.Audio227708.PlaylistManager", MODE_PRIVATE);
		
		if (manager_prefs != null)
		{
			SharedPreferences.Editor writer = manager_prefs.edit();
			
			if (writer != null)
			{
				writer.putString("STATUS", value.name());
				writer.commit();
			}
			
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast_error = new Intent();
		broadcast_error.setAction("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.broadcast.ERROR");
		broadcast_error.addCategory("android.intent.category.DEFAULT");
		broadcast_error.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast_error.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null)
		{
			broadcast_error.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(broadcast_error);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only other store work is cancelled, while the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isRunning() || playlistStore.isPending())
				{
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread; a null
	 * intent, a null action or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		
		if (intent != null && (action = intent.getAction()) != null)
		{
			if ("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so an empty filename goes LOADING then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMS = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist loaded = loadPlaylist(filename, maxAgeMS);
					
					// A loaded playlist is dropped if cancellation was flagged anywhere (service,
					// store or expander), giving CANCELLED_LOADING.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						
						if (loaded != null)
						{
							
							if (loaded != null)
							{
								Intent broadcast_loaded = new Intent();
								broadcast_loaded.setAction("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast_loaded.addCategory("android.intent.category.DEFAULT");
								// currentPlaylist is replaced only on a successful load.
								currentPlaylist = loaded;
								broadcast_loaded.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast_loaded);
							}
						}
						else
						{
							Intent broadcast_notLoaded = new Intent();
							broadcast_notLoaded.setAction("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast_notLoaded.addCategory("android.intent.category.DEFAULT");
							// The status here is what loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store reported failure.
							broadcast_notLoaded.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
							broadcast_notLoaded.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast_notLoaded);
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
			else if ("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot, so a setCurrentPlaylist from another thread cannot swap the
				// playlist mid-expansion.
				Playlist current = currentPlaylist;
				
				if (current != null)
				{
					String oldID;
					Playlist expanded = null;
					oldID = current.id;
					
					// Each resource ID defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an unknown ID, so all four extras must be supplied.
					int filesResID = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this check and
					// then makes savePlaylist end in ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else
					{
						if (current != null)
						{
							Resources resources = getResources();
							
							if (resources != null)
							{
								// Stored in the field so a CANCEL can reach it; the current
								// playlist's metadata is copied onto it before expanding.
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
								
								if (playlistExpander != null)
								{;
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descs = resources.getStringArray(descsResID);
									String[] types = resources.getStringArray(typesResID);
									
									playlistExpander.description = current.description;
									playlistExpander.category = current.category;
									playlistExpander.version = current.version;
									playlistExpander.author = current.author;
									expanded = playlistExpander.expand(files, titles, descs, types).build();
								}
							}
						}
					}
					
					// Cancellation of the expander takes priority over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldID);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expanded != null)
							{
								Intent broadcast_expanded = new Intent();
								broadcast_expanded.setAction("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast_expanded.addCategory("android.intent.category.DEFAULT");
								// The expanded playlist becomes current before the optional save,
								// so the saved and current playlists are the same.
								currentPlaylist = expanded;
								broadcast_expanded.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcast_expanded);
							}
							
							if (saveAfter)
							{
								// Runs in the same worker step after the EXPANDED broadcast,
								// moving status on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.action.SAVE".equals(action))
			{
				// With a null current playlist or filename the status goes SAVING then straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
			
			
			return;
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled; it is then passed to super and queued like any other,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.example.ringtonesnokia3310.Audio227708.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Asks the service to stop; onDestroy then repeats the cancellation of anything
				// still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startID);
	}

}
