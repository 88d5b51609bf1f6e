/*
 * Background service that loads, expands and saves one shared playlist in response to intent
 * actions, and reports each outcome by broadcast. Each queued intent is handled in turn on the
 * IntentService worker thread, which runs LOAD, EXPAND or SAVE. The static currentPlaylist carries
 * each result forward, so EXPAND and SAVE work on whatever LOAD or EXPAND stored last. Each status
 * change is kept both in a field and in SharedPreferences, so the static query methods can report
 * progress to other components.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227684_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it on success,
	 * EXPAND reads it as its source, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The worker thread writes these fields while onStartCommand and onDestroy read them on the
	 * main thread, and volatile makes each write visible across the two threads. cancelled is
	 * never reset, so once it is set, every later LOAD or EXPAND on this instance counts as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio227684_PlaylistManager() {
		super("Audio227684_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; other file work and expanding are cancelled
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;		
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is one day. In loadPlaylist, a value
			// of zero or less turns the age check off.
			long maxAgeMillis = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive while the file is opened or read,
			// and any playlist read in that window is dropped. For example, cancelled set mid-read
			// gives CANCELLED_LOADING and an ERROR broadcast instead of PLAYLIST_LOADED.
			if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				}
			} else {
				// loadPlaylist returned null, and the STATUS extra carries the status it left,
				// such as STALE or NOT_FOUND.
				final Intent broadcast = new Intent();
				broadcast.setAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);					
			}
		} else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local, so the whole expansion uses one source even if
			// setCurrentPlaylist replaces the shared value meanwhile.
			final Playlist src = currentPlaylist;
			
			if (src == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			String srcPlaylistId = src.id;
			
			final int filesArrayId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off whatever the flag says, but a null filename does
			// not. For example, with FILENAME absent and SAVE_AFTER_EXPANDING true, the result is
			// EXPANDED and a PLAYLIST_EXPANDED broadcast, then ERROR_SAVING and an ERROR
			// broadcast.
			final boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			final Playlist playlist;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, src.id);
				playlist = null;
			} else if (src != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
					// Stored in the field before expand runs, so CANCEL or onDestroy on the main
					// thread can reach it during the expansion.
					final Playlist.PlaylistExpander expander = this.playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesArrayId);
						final String[] titles = resources.getStringArray(titlesArrayId);
						final String[] descriptions = resources.getStringArray(descriptionsArrayId);
						final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
						
						expander.description = src.description;
						expander.category = src.category;
						expander.version = src.version;
						expander.author = src.author;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// The expander's cancelled state outranks a built result, so a cancel during expand
			// throws the playlist away and leaves currentPlaylist unchanged.
			if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, srcPlaylistId);
			} else if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					//Send broadcast
					final Intent broadcast = new Intent();
					broadcast.setAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.sendBroadcast(broadcast);
				}
				// Saving runs after the broadcast on this same thread, so the status moves from
				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				if (save) {
					this.savePlaylist(playlist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, srcPlaylistId);
			}
		} else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
		} else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	/**
	 * Opens the file to get its timestamp, and reads the body only if the file is fresh. For
	 * example, with maxAgeMillis 86400000, a file written two days ago has an age of 172800000, so
	 * the result is STALE and null. A future timestamp gives a negative age, which is also STALE.
	 * If open ends cancelled or failed without throwing, the method returns null and the status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);	
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}		
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// Set here as well because EXPAND calls this method without passing through the SAVE
		// branch. onDestroy reads this status to leave a running write alone.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile != null) {
			try {
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
				broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);			
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	/**
	 * Reads SharedPreferences rather than an instance field, so any component with a Context can
	 * ask, even when no service is running. The value is whatever setStatus stored last, which may
	 * be left over from an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = context.getSharedPreferences("com.example.ringtonesnokia3310.Audio227684.PlaylistManager", MODE_PRIVATE);	
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		}
		return result;
	}
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sharedPref = getSharedPreferences("com.example.ringtonesnokia3310.Audio227684.PlaylistManager", MODE_PRIVATE);	
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call straight after this returns the
				// new value.
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra comes from the status field, so callers must set the error status first.
	 * The filename and playlist id are added only when they are non-null, and EXPAND errors pass
	 * the source playlist id instead.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
		broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);		
	}
}
