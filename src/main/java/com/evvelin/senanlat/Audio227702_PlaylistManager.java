/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, choosing the branch by intent action in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in a private preference file through setStatus, so
 * readStatus and the is... helpers can report progress to any component with a context. A loaded
 * or expanded playlist is kept in a static field read by getPlaylist, and outcomes are sent as
 * broadcasts carrying the file name, playlist id or status name. CANCEL requests are caught in
 * onStartCommand so they can flag the running file operation or expander. Expansion works on the
 * playlist already in memory and can chain into a save.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker
 * thread. The current status is kept in a preference file so that other
 * components can query it.
 */
public class Audio227702_PlaylistManager extends IntentService {
	/**
	 * Held in a field so that onStartCommand and onDestroy, on the main thread, can cancel an
	 * expansion running on the worker thread; volatile makes the worker's write visible there.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError sends its name, and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A <code>PlaylistStorage</code> object is used to load or save
	 * playlists. It is kept here so that a running load or save operation
	 * can be cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Static, so the playlist outlives the service instance and is shared by getPlaylist,
	 * setPlaylist and the LOAD and EXPAND handlers.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The status of the playlist can be checked with
	 * <code>readStatus(ContextWrapper)</code>.
	 * @return The playlist stored in memory by the PlaylistManager.
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when there is no preference file or no STATUS key; the file name must match
	 * the one setStatus writes. Enum.valueOf throws IllegalArgumentException for a stored string
	 * that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper item) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = item.getSharedPreferences(
				"com.example.ringtonesnokia3310.Audio227702.PlaylistManager",
				0);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String strStatus = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(strStatus);
			}
		}
		
		return result;
	}
	
	static void setPlaylist(Playlist value) {
		loadedPlaylist = value;
	}
	
	static boolean isExpanding(ContextWrapper item) {
		return readStatus(item) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * One preference read, so both comparisons test the same status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper item) {
		PlaylistStatus tmpStatus = readStatus(item);
		return (tmpStatus == PlaylistStatus.LOADING
				|| tmpStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper item) {
		PlaylistStatus tmpStatus = readStatus(item);
		return (tmpStatus == PlaylistStatus.SAVING
				|| tmpStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This load method will only load a pre-existing playlist. Caution, will
	 * return <code>null</code> if the playlist is too old. Will set the PlaylistStatus
	 * of the playlist too.
	 * @param playlistFileName The String playlist file name.
	 * @param maxAgeMillisecs A <code>long</code> max age for the playlist.
	 * @return The loaded Playlist.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field before open so that a CANCEL arriving during the load can mark this
		// object.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, playlistFileName);
				// A cancelled or failed open sets no status here, so it stays LOADING and null is
				// returned; the caller then checks for cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = currentTime - playlistFile.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. Example: with the
					// one-day default of 86,400,000 ms and a timestamp 90,000,000 ms old, age
					// exceeds the limit, so the status is STALE and null is returned. A negative
					// age, from a timestamp in the future, is also STALE.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * The parameter shadows the static field. A null playlist, a null or empty name, or a failed
	 * write falls through to ERROR_SAVING plus an error broadcast; only a successful write returns
	 * early with SAVED.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String playlistFileName) {
	
		if (loadedPlaylist != null && playlistFileName != null
				&& !"".equals(playlistFileName)) {
			// Set before writing so that onDestroy does not cancel this write.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(loadedPlaylist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.write(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent sentIntent = new Intent();
					sentIntent.setAction(
							"com.example.ringtonesnokia3310.Audio227702."
									+ "PlaylistManager.broadcast.PLAYLIST_SAVED");
					sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sentIntent.putExtra(
							"com.example.ringtonesnokia3310."
									+ "PlaylistManager.extra.FILENAME",
							playlistFileName);
					this.sendBroadcast(sentIntent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * The status name always goes in; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent sentIntent = new Intent();
		sentIntent
				.setAction("com.example.ringtonesnokia3310.Audio227702."
						+ "PlaylistManager.broadcast.ERROR");
		sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sentIntent
				.putExtra(
						"com.example.ringtonesnokia3310"
								+ ".PlaylistManager.extra.STATUS",
						status.name());
		if (playlistFileName != null) {
			sentIntent.putExtra(
					"com.example.ringtonesnokia3310"
							+ ".PlaylistManager.extra.FILENAME",
					playlistFileName);
		}
		if (playlistId != null) {
			sentIntent
					.putExtra(
							"com.example.ringtonesnokia3310"
									+ ".PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.sendBroadcast(sentIntent);
	}
	
	/**
	 * Stores the status in the preference file of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first so that a following broadcastError reports the new value. commit
		// writes synchronously, so other components reading the preference see the new status once
		// this returns.
		status = value;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.example.ringtonesnokia3310.Audio227702.PlaylistManager",
				0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Make sure that the super class is also constructed.
	 */
	public Audio227702_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio227702_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file operation is cancelled on destroy only when the status is not SAVING, so a save
		// that is underway is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (("com.example.ringtonesnokia3310.Audio227702"
					+ ".PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent
						.getStringExtra("com.example.ringtonesnokia3310"
								+ ".PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an
				// int before widening to long.
				long maxAgeMillisecs = intent
						.getLongExtra(
								"com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra."
										+ "MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename,
						maxAgeMillisecs);
				// Cancellation is tested before the result, so a cancelled load reports
				// CANCELLED_LOADING even though loadPlaylist also returned null.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist == null) {
					Intent sentIntent = new Intent();
					sentIntent.setAction(
							"com.example.ringtonesnokia3310.Audio227702"
									+ ".PlaylistManager."
									+ "broadcast.PLAYLIST_NOT_LOADED");
					sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sentIntent.putExtra(
							"com.example.ringtonesnokia3310"
									+ ".PlaylistManager.extra.STATUS",
							status.name());
					sentIntent.putExtra(
							"com.example.ringtonesnokia3310"
									+ ".PlaylistManager.extra.FILENAME",
							playlistFilename);
					this.sendBroadcast(sentIntent);
				} else {
					if (playlist != null) {
						Intent sentIntent = new Intent();
						sentIntent
								.setAction(
										"com.example.ringtonesnokia3310"
												+ ".Audio227702.PlaylistManager"
												+ ".broadcast.PLAYLIST_LOADED");
						sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before broadcasting, so receivers that
						// call getPlaylist see the new one.
						loadedPlaylist = playlist;
						sentIntent.putExtra(
								"com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.FILENAME",
								playlistFilename);
						this.sendBroadcast(sentIntent);
					}
				}
			} else if (("com.example.ringtonesnokia3310.Audio227702"
					+ ".PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist already in memory; without one it fails at
				// once.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here because the local playlist may be set to null below, and
				// error broadcasts still need it.
				String playlistId = playlist.id;
				// These four extras name string-array resources and default to 0 when absent.
				int filesResId = intent
						.getIntExtra(
								"com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = intent
						.getIntExtra("com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsResId = intent
						.getIntExtra("com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent
						.getIntExtra("com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String playlistFilename = intent
						.getStringExtra("com.example.ringtonesnokia3310"
								+ ".PlaylistManager.extra.FILENAME");
				// True only when the flag is set and the name is not empty. A null name passes
				// this test; for example, with a null name and the flag true, savePlaylist is
				// called and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(playlistFilename)) && intent
						.getBooleanExtra(
								"com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra."
										+ "SAVE_AFTER_EXPANDING",
								false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				} else if (playlist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander == null) {
							playlist = null;
						} else {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							
							// Copies the loaded playlist's metadata onto the expander so that the
							// built playlist keeps it; expand takes the four arrays read above.
							Playlist.PlaylistExpander tmpExpander = expander;
							tmpExpander.description = playlist.description;
							tmpExpander.category = playlist.category;
							tmpExpander.version = playlist.version;
							tmpExpander.author = playlist.author;
							
							playlist = tmpExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled during expand is reported as CANCELLED_EXPANDING before
				// the null check.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent sentIntent = new Intent();
						sentIntent
								.setAction(
										"com.example.ringtonesnokia3310"
												+ ".Audio227702.PlaylistManager"
												+ ".broadcast."
												+ "PLAYLIST_EXPANDED");
						sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, as
						// in LOAD.
						loadedPlaylist = playlist;
						sentIntent.putExtra(
								"com.example.ringtonesnokia3310"
										+ ".PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.sendBroadcast(sentIntent);
					}
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
				}
			} else if (("com.example.ringtonesnokia3310.Audio227702"
					+ ".PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is in memory; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String playlistFilename = intent
						.getStringExtra("com.example.ringtonesnokia3310"
								+ ".PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFilename);
			} else if (("com.example.ringtonesnokia3310.Audio227702"
					+ ".PlaylistManager.action.CANCEL").equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the file operation or expander while another intent is still being handled on the worker
		// thread.
		if (intent != null
				&& ("com.example.ringtonesnokia3310.Audio227702"
						+ ".PlaylistManager.action.CANCEL").equals(intent
										.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// CANCEL intents are also passed on and queued, so onHandleIntent sees them later.
		return super.onStartCommand(intent, flags, startId);
	}
}
