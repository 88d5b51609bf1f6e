package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling background tasks that require 
 * the loading, saving or expanding of playlists.
 * 
 * Playlists can be loaded from or saved to local storage or expanded on a 
 * (separate) worker thread by firing an Intent with the appropriate action 
 * and extras. 
 * 
 * The service broadcasts its status: a PLAYLIST_LOADED, PLAYLIST_SAVED or 
 * PLAYLIST_EXPANDED broadcast when the loading, saving or expanding operation 
 * was successful, an ERROR broadcast when an error occurred or was cancelled, 
 * and a PLAYLIST_NOT_LOADED broadcast if the playlist could not be loaded.
 * 
 * <p/>
 * Possible actions are CANCEL, EXPAND, LOAD and SAVE.
 * 
 * <p/>
 *
 * Important: cancel requests are not propagated to a 
 * {@link Playlist.PlaylistExpander PlaylistExpander} unless it is cooperative 
 * (i.o.w. unless it checks 
 * {@link Playlist.PlaylistExpander#isCancelled() PlaylistExpander#isCancelled()}).
 */
public class Audio227707_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist() without a bound service. EXPAND and SAVE both work on this value.
     */
    private static Playlist currentPlaylist;                    //The most recently loaded Playlist
    private volatile Playlist.PlaylistFile fileHandler;         //Used for loading and saving Playlist objects to local storage
    private volatile PlaylistStatus status;                     //Holds the last PlaylistStatus
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * IntentService worker thread. The flag covers a cancel that arrives before fileHandler or
     * expander exists.
     */
    private volatile boolean cancelled;                         //In case a cancel request came in before the loading or expanding was started
    private volatile Playlist.PlaylistExpander expander;        //Used for expanding Playlist objects

    /**
     * Creates an Audio227707_PlaylistManager IntentService.
     */
    public Audio227707_PlaylistManager() {
        super("Audio227707_PlaylistManager");
        // In-memory status only. Other components read the copy that setStatus persists to
        // SharedPreferences.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the most recently loaded Playlist.
     * 
     * @return The most recently loaded Playlist or <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Loads a playlist from local storage.
     * 
     * @param filename The name of the file that contains the playlist.
     * @param maxAgeMillisecs The maximum age of the playlist to be loaded, in 
     * milliseconds.
     * @return The Playlist that was loaded from local storage or <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistFile();
        if (null != fileHandler) {
            try {
                // An age below zero means the file's timestamp is later than now, for example
                // after a clock change. That case is treated as stale.
                final long now = System.currentTimeMillis();
                fileHandler.open(this, filename);
                // When open was cancelled or failed, the result stays null and the status keeps
                // whatever the caller set last (LOADING on the LOAD path).
                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    long age = now - fileHandler.timestamp;
                    // A maxAgeMillisecs of zero or less disables the age check. Example: with
                    // 86400000 (one day) and a file written 25 hours ago, the age is 90000000, so
                    // the file is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return result;
    }

    /**
     * Gets the last status of this PlaylistManager, or 
     * {@link PlaylistStatus#UNKNOWN UNKNOWN}.
     * 
     * @param context The {@link Context} that holds the status.
     * @return The last known status for the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match setStatus. valueOf throws
        // IllegalArgumentException if the stored name is not a current PlaylistStatus constant, so
        // renaming a constant affects stored values.
        final SharedPreferences sp = context.getSharedPreferences("com.example.ringtonesnokia3310.Audio227707.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Sets the most recently loaded Playlist.
     * 
     * @param playlist The Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves playlist to local storage.
     * 
     * @param playlist The Playlist to save.
     * @param fileName The name of the file to which you save the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // With no playlist or no file name, nothing is written and only an error broadcast is
        // sent.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Set here as well because the EXPAND path calls savePlaylist directly, without going
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistFile(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the status of this manager and saves it to SharedPreferences so it 
     * can be accessed at all times.
     * 
     * @param status The PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously. Every broadcast below is sent after setStatus, so a
        // receiver calling getStatus sees the new value.
        this.status = status;
        final SharedPreferences sp = getSharedPreferences("com.example.ringtonesnokia3310.Audio227707.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Broadcasts an error for the playlist with playlistId or filename.
     * 
     * @param filename The name of the file.
     * @param playlistId The id of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so callers must call setStatus before calling
        // this method.
        broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and isSaving counts it as saving, because EXPAND can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus pm = getStatus(context);
        return pm == PlaylistStatus.LOADING || pm == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus pm = getStatus(context);
        return pm == PlaylistStatus.SAVING || pm == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An ongoing save is not cancelled on destroy. A load in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (null != fileHandler && (fileHandler.isRunning() || fileHandler.isPending())) {
                fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries out tasks in the background using a separate thread from the 
     * main UI thread. There is no guarantee as to when requests are executed.
     * 
     * @param intent The Intent that is received, its action will be either
     * EXPAND, LOAD, SAVE or CANCEL. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null when the file is stale, not found, unreadable, or its open was
                    // cancelled. The matching status has already been set in each case.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
					/*
					 * Successfully loaded a fresh playlist is only possible if 
					 * the user hasn't requested the load operation to be 
					 * cancelled.
					 */
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel discards even a playlist that loaded successfully, so
                        // currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load. The status stays FRESH from loadPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // IntentService handles intents one at a time in order, so a LOAD queued before
                // this EXPAND has finished by now.
                final Playlist toExpand = getCurrentPlaylist();
                Playlist expanded = null;
                if (toExpand != null) {
                    final String id = toExpand.id;		//To be used in case a broadcast is made
                    final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
					/*
					 * Expanded playlist will be saved after expanding if the 
					 * filename is not empty and saving was requested.
					 */
                    final boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    toExpand.id,
                                    toExpand.title);
                            if (expander != null) {
                                // All four resource IDs default to 0. Resources.getStringArray
                                // throws Resources.NotFoundException for an ID that does not
                                // exist, so callers must supply every one.
                                final int filesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0),
                                        titlesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0),
                                        descsResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                                        tracktypesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                final String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descs = resources.getStringArray(descsResId);
                                final String[] tracktypes = resources.getStringArray(tracktypesResId);
                                // Metadata is copied from the source playlist so the built
                                // playlist keeps it.
                                expander.description = toExpand.description;
                                expander.category = toExpand.category;
                                expander.version = toExpand.version;
                                expander.author = toExpand.author;
                                // This can run long. A CANCEL only stops it if the expander checks
                                // isCancelled().
                                expanded = expander.expand(files, titles, descs, tracktypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over a finished expansion, and the result is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving starts only after the EXPANDED broadcast, so the final stored
                            // status is SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
            } else {
                //NOOP: cancel requests are handled in onStartCommand
                "com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Handles cancel requests as soon as they are received.
     * 
     * @param intent The Intent that is used to start the PlaylistManager.
     * @param flags Flags about how the start request was received.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.CANCEL".equals(action)) {
                /*
                 * If the request came before the loading operation occurred, 
                 * fileHandler or expander is still null and the cancelled 
                 * field will be checked for that when either loading or 
                 * expanding. Cancel will also be attempted when any of these 
                 * objects is already busy loading or expanding.
                 */
                cancelled = true;
                if (null != fileHandler) {
                    // The file handler is cancelled only by changing its state, so an open or read
                    // in progress stops only if it checks that state.
                    fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // IntentService.onDestroy quits the worker looper, so requests still queued are
                // dropped. onDestroy also cancels running work.
                stopSelf();
            }
        }
        // super enqueues this intent, so CANCEL also reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
