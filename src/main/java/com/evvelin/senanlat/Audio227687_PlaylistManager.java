/*
 * Runs playlist jobs as an IntentService: LOAD reads a saved playlist if it is fresh enough,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes it out, one intent
 * at a time on the worker thread. Results go to the static currentPlaylist, and each outcome is
 * announced by broadcast. Every stage goes through setStatus, which stores the status in a field
 * and in shared preferences, so the static helpers can report progress from any context. CANCEL is
 * acted on in onStartCommand by setting flags and states that the worker checks after loading or
 * expanding. EXPAND and SAVE work on currentPlaylist, so a LOAD or setCurrentPlaylist has to come
 * first.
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

public class Audio227687_PlaylistManager extends IntentService {
	/**
	 * Static, so it is kept across service instances; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio227687_PlaylistManager() {
		super("Audio227687_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens without being cancelled or failed and its age
	 * passes the threshold; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or it leaves LOADING in place when open reports a failure without throwing.
	 */
	private Playlist loadPlaylist(final String uid, final long newnessThreshold) {
		Playlist result = null;
		// Kept in the field so a CANCEL handled on the main thread can mark this loader cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, uid);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTimeMillis - loader.timestamp;
					// A threshold of zero or less turns off the age check, and a timestamp later
					// than now counts as stale. Example: now 100000, timestamp 40000, threshold
					// 50000 gives age 60000, which is over the threshold, so the status is STALE
					// and null is returned.
					if (newnessThreshold <= 0
							|| (age >= 0 && age <= newnessThreshold)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it works without a service instance; if the key was never
	 * written, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.example.ringtonesnokia3310.Audio227687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty name; any other input, or an IOException from
	 * write, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistUidHint) {
		if (playlist != null && playlistUidHint != null
				&& !"".equals(playlistUidHint)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, playlistUidHint);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
									playlistUidHint);
					sendBroadcast(broadcastIntent);
					// Returning here keeps the error path below from running after a successful
					// write.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistUidHint, null);
	}

	/**
	 * commit writes the preferences synchronously, so getStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.example.ringtonesnokia3310.Audio227687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String playlistUidHint, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
				status.name());
		if (playlistUidHint != null) {
			broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
					playlistUidHint);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress, so a write that has started is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.LOAD".equals(action)) {
				// Set before reading so that observers using getStatus see LOADING during the
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistUid = intent
						.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long newnessThreshold = intent
						.getLongExtra(
								"com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (playlistUid != null && !"".equals(playlistUid)) {
					final Playlist playlist = loadPlaylist(playlistUid,
							newnessThreshold);
					// Checked after loadPlaylist returns, because a CANCEL may have set the flag
					// or the loader state while the read was running.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistUid, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
									playlistUid);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", playlistUid);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistUid, null);
				}

			} else if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the in-memory playlist, not on a file.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesId = intent
							.getIntExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesId = intent
							.getIntExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsId = intent
							.getIntExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesId = intent
							.getIntExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String playlistUid = intent.getStringExtra(
							"com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(playlistUid) && intent
							.getBooleanExtra(
									"com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					Playlist expandedPlaylist = null;

					// A CANCEL that arrives before this point skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so that CANCEL and onDestroy can cancel it;
								// the source playlist's metadata is copied onto it before expand
								// runs.
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (expander != null) {
									// The four arrays are passed together to expand.
									final String[] files = resources
											.getStringArray(filesId);
									final String[] titles = resources
											.getStringArray(titlesId);
									final String[] descriptions = resources
											.getStringArray(descriptionsId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesId);

									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.version = playlist.version;
									expander.author = playlist.author;
									expandedPlaylist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, in the same way as after a load.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread after the expanded broadcast, so
					// PLAYLIST_EXPANDED is always sent before the save result.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistUid);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistUid = intent
						.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and reports its own success or failure.
				savePlaylist(currentPlaylist, playlistUid);
			} else if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued, so CANCEL takes
	 * effect while an earlier job is still running. The intent is still passed to super and
	 * queued.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Marking the loader state directly is what makes isCancelled true for the
					// check after loading.
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
