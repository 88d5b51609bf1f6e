/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with string-array resources, and saves a playlist. The intent action chooses
 * the job. Each step records its progress with setStatus, which also writes the value to private
 * SharedPreferences so that other components can poll it through the static helpers; results go
 * out as broadcasts. LOAD sets the static current playlist, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, which sets flags that
 * the worker reads.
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

public class Audio227691_PlaylistManager extends IntentService {

	/**
	 * Holds the file object of the latest load or save and is replaced on each call; it is
	 * volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent uses it on the worker.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and carries the playlist from one LOAD, EXPAND
	 * or SAVE intent to the next and to the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	// Set when a cancel request arrives; checked by the background work
	// in onHandleIntent.
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio227691_PlaylistManager() {
		super("Audio227691_PlaylistManager");
	}

	// Returns the playlist last expanded/loaded in this service.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Tries to load the specified playlist file but only if it is not older
	// than the provided threshold in milliseconds.
	// Returns null on failure. Sets playlist status as appropriate.
	private Playlist loadPlaylist(String filename, long staleThreshold) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			// If the playlist file we are being asked to load is older than the
			// threshold (or claims a future timestamp) then it is marked stale
			// and not returned.
			try {
				// The age is measured against the time taken just before the file is opened.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// If open left the loader cancelled or failed, neither branch runs: the method
				// returns null and the status stays as the caller set it (LOADING).
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timestamp = loader.timestamp;
					long plClaimedAge = (now - timestamp);

					// With the default threshold of 86400000 ms (24 hours), a file stamped 25
					// hours ago has age 90000000, which is over the limit, so it is STALE. A stamp
					// one second in the future gives age -1000, which is also STALE. A threshold
					// of 0 or less skips the check, so a file of any age is read.
					if ((staleThreshold > 0)
							&& ((plClaimedAge < 0) || (plClaimedAge > staleThreshold))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Reads the last known status of the playlist manager.
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and "STATUS" key that setStatus writes; the two must stay
		// in step.
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.example.ringtonesnokia3310.Audio227691.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Updates the current playlist we are working on.
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	// Saves the specified playlist to the specified file.
	// Broadcasts a message upon completion. Sets playlist status accordingly.
	private void savePlaylist(Playlist pl, String filename) {
		// Stays false for a null playlist, a null or empty filename, or a failed write; each of
		// these ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;

		if ((pl != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				// Set only after write returns without throwing.
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent
						.setAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent
						.putExtra(
								"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// setStatus must run first because broadcastError copies the status field into its STATUS
		// extra.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets this service's status and saves it
	// to disk for later retrieval by other components of the app.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
					"com.example.ringtonesnokia3310.Audio227691.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	// Broadcast error messages to any interested
	// activities with the specified filename and/or playlist ID, if applicable.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent
				.setAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			intent
					.putExtra(
							"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			intent
					.putExtra(
							"com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These static checks read the persisted status, so any component with a context can use them
	 * without holding a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus plStatus = readStatus(ctx);
		return (plStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus plStatus = readStatus(ctx);
		return ((plStatus == PlaylistStatus.LOADING)
				|| (plStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus plStatus = readStatus(ctx);
		return ((plStatus == PlaylistStatus.SAVING)
				|| (plStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader's state is left unchanged; otherwise a read or
		// write in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Does the actual work asked of this playlist manager service.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load playlist from file.
				String plFilename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; the value becomes loadPlaylist's
				// staleThreshold.
				long staleThreshold = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((plFilename != null) && !("".equals(plFilename))) {
					Playlist pl = loadPlaylist(plFilename, staleThreshold);
					// Checked after loading returns: a cancel can come from the CANCEL flag, from
					// the loader's state or from the expander's state.
					boolean cancelRequested = cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled());
					if (!cancelRequested) {
						if (pl != null) {
							// Tell whoever is listening that the playlist has
							// successfully loaded.
							Intent plLoadedIntent = new Intent();
							plLoadedIntent
									.setAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_LOADED");
							plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when the load succeeds and is
							// not cancelled.
							currentPlaylist = pl;
							plLoadedIntent
									.putExtra(
											"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
											plFilename);
							sendBroadcast(plLoadedIntent);
						}
						// Playlist did not load successfully.
						else {
							Intent plNotLoadedIntent = new Intent();
							plNotLoadedIntent
									.setAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							plNotLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader ended cancelled or failed.
							plNotLoadedIntent
									.putExtra(
											"com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
											status.name());
							plNotLoadedIntent
									.putExtra(
											"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
											plFilename);
							sendBroadcast(plNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(plFilename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plFilename, null);
				}
			}
			// Expand the current playlist with the built-in track resources.
			// Save the result afterwards if requested.
			else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String plId = null;
				boolean expanded = false;
				Playlist pl = null;

				// Copies the static field into a local so that the playlist expanded and reported
				// is the one read here, even if setCurrentPlaylist runs meanwhile.
				final Playlist plToExpand = currentPlaylist;
				if (plToExpand != null) {
					plId = plToExpand.id;

					// All four array ids must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFile = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the flag set to true; the flag
					// defaults to false.
					final boolean save = (!("".equals(saveToFile)) && intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before expansion starts is reported here, before any
					// resources are read.
					boolean cancelRequested = cancelled;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
					} else if (plToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.title);
							if (expander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescs = res.getStringArray(descsResId);
								String[] resTypes = res.getStringArray(typesResId);
								// Reads the volatile field once, so every later call goes to the
								// same expander even if the field is replaced.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = plToExpand.description;
								currentExpander.category = plToExpand.category;
								currentExpander.version = plToExpand.version;
								currentExpander.author = plToExpand.author;
								// The metadata copied above carries over to the new playlist,
								// which build returns after expand has combined the four arrays.
								pl = currentExpander.expand(resFiles, resTitles, resDescs, resTypes).build();
								expanded = true;
							}
						}
					}

					// Checks only the expander's own cancel state, which onStartCommand or
					// onDestroy may have set while expand ran.
					cancelRequested = ((expander != null) && expander.isCancelled());
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expanded && (pl != null)) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell whoever is listening
						// that the playlist has successfully expanded.
						if (pl != null) {
							Intent plExpandedIntent = new Intent();
							plExpandedIntent
									.setAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the expanded one.
							currentPlaylist = pl;
							plExpandedIntent
									.putExtra(
											"com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID",
											pl.id);

							sendBroadcast(plExpandedIntent);
						}

						// savePlaylist then changes the status from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(pl, saveToFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// Reached when no current playlist was set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or a missing filename, savePlaylist moves the status
				// straight to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach work that
		// onHandleIntent is already running.
		if ((intent != null)
				&& "com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// The intent is still passed to super below, which queues it; onHandleIntent then
			// treats CANCEL as a no-op.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
