package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which manages loading, expanding and saving of {@link Playlist}s.
 * Expanding fills a playlist with tracks taken from Android resource arrays.
 *
 * @see IntentService
 */
public class Audio227654_PlaylistManager extends IntentService {

    // STATIC CONSTANTS

    private static final String TAG = "Audio227654_PlaylistManager";

    /**
     * Action strings are matched with equals() in onStartCommand() and onHandleIntent(), so
     * callers must send these exact values.
     */
    public static final String ACTION_LOAD =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.LOAD";

    public static final String EXTRA_PLAYLIST_FILENAME =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME";

    // Cancels a running load or expand.  Handled in onStartCommand(), not on the worker thread.
    public static final String ACTION_CANCEL =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID";

    // MEMBER VARIABLES

    // Loader or saver of the playlist file currently being processed.
    private volatile Playlist.PlaylistFile playlistFile;

    // Expander of the loaded playlist.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Playlist that has been loaded or expanded, ready to be used by the
    // rest of the application.
    private static Playlist loadedPlaylist;

    // Gives the rest of the application access to the loaded playlist.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Volatile because the worker thread writes it, and onDestroy() and broadcastError() read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread in onStartCommand() and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // METHODS

    private static final String PREFS_NAME = "com.example.ringtonesnokia3310.Audio227654.PlaylistManager";
    private static final String ATTR_STATUS = "STATUS";
    /**
     * commit() writes synchronously, so readStatus() in another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that it can be read with readStatus().
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(ATTR_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf() throws for a stored name that is no
     * longer a PlaylistStatus constant, so renaming a constant breaks values persisted before the
     * rename.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (null != settings && settings.contains(ATTR_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(ATTR_STATUS, status.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so the answer is the last status written, whether or not the
     * service is still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast carries the current status as its reason, so callers must call setStatus()
     * before this.
     */
    private void broadcastError(String playlistFileName, String playlistId) {

        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFileName)
            in.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
        if (null != playlistId)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(in);

    }

    public Audio227654_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static, so the playlist is shared by every instance of the service and the rest of the
     * application.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // (1) Don't interrupt a save in progress, that could leave a corrupt file.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistFile
                    && (playlistFile.isRunning() || playlistFile.isPending())) {
                // Cancels by changing state rather than interrupting the worker thread; the worker
                // sees it through isCancelled().
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // (2) Cancel a running or pending expansion.
        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /*
     * Called for every incoming Intent before it is queued to the worker thread.
     * A cancel request is handled here immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // IntentService runs queued intents one at a time, so a cancel sent through
                // onHandleIntent() would wait behind the job it should stop. It is acted on here
                // instead.
                cancelled = true;
                // Whatever state the load or expand is in, always cancel it.
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, which is why onHandleIntent() has an empty branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * The service sends the following broadcasts, all in category
     * {@link Intent#CATEGORY_DEFAULT}:
     *
     * PLAYLIST_LOADED - Playlist was loaded, and is now available from {@link #getLoadedPlaylist()}.
     *
     * PLAYLIST_NOT_LOADED - Playlist was not loaded; the extra status tells why.
     *
     * PLAYLIST_EXPANDED - Playlist was expanded, and is now available from {@link #getLoadedPlaylist()}.
     *
     * PLAYLIST_SAVED - Playlist was saved.
     *
     * ERROR - Loading, expanding or saving failed or was cancelled.
     *
     *	@param intent Incoming Intent, consisting of action (e.g. ACTION_LOAD, ACTION_SAVE, etc).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default maximum age is one day: 1000L * 60 * 60 * 24 = 86,400,000 ms. The
                // 1000L keeps the product in long arithmetic.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                handleActionLoad(playlistFileName, maxAgeMillisecs);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier load. With none loaded, the
                // error broadcast carries no file name or id.
                final Playlist playlist = Audio227654_PlaylistManager.getLoadedPlaylist();

                if (null != playlist) {
                    final String playlistId = playlist.id;

                    // Resource arrays to expand the playlist with.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null file name passes the empty-string test. savePlaylist() then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    handleActionExpand(playlist, playlistId, filesResId, titlesResId, descriptionsResId,
                            trackTypesResId, saveAfterExpanding, playlistFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded. A null playlist or file name ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     *
     * @param playlistFileName name of the playlist file to load
     * @param maxAgeMillisecs maximum age of the file; a non-positive value accepts any age
     */
    private void handleActionLoad(String playlistFileName, long maxAgeMillisecs) {

        if (null == playlistFileName || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFileName, null);
            return;
        }

        final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

        // A cancel can arrive after the file was read. Any of the three flags marks the load as
        // cancelled, even when a playlist came back.
        if (!cancelled
                && (null == playlistFile || !playlistFile.isCancelled())
                && (null == playlistExpander || !playlistExpander.isCancelled())) {
            if (null != playlist) {
                if (null != playlist) {
                    Intent in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before sending the broadcast, so receivers can call getLoadedPlaylist()
                    // right away.
                    loadedPlaylist = playlist;

                    in.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
                    sendBroadcast(in);
                }
            } else {
                // The status set by loadPlaylist() tells why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the file was cancelled or failed.
                Intent in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                in.addCategory(Intent.CATEGORY_DEFAULT);

                // No change to loadedPlaylist here; the status tells why nothing was loaded.
                in.putExtra(EXTRA_STATUS, status.name());
                in.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
                sendBroadcast(in);
            }
        } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters, saving the expanded playlist afterwards if requested.
     */
    private void handleActionExpand(final Playlist playlistToExpand, final String playlistId,
            final int filesResId, final int titlesResId, final int descriptionsResId,
            final int trackTypesResId, boolean saveAfterExpanding, String playlistFileName) {

        Playlist playlist = null;

        // Checked before any resources are read, so a cancel that arrived earlier skips the
        // expansion entirely.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
        }
        else if (null != playlistToExpand) {
            final Resources resources = getResources();
            if (null != resources) {
                // Stored in the field so that onStartCommand() and onDestroy() can cancel it while
                // expand() runs.
                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                if (null != playlistExpander) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Copy the header fields of the loaded playlist into the expander.
                    playlistExpander.description = playlistToExpand.description;
                    playlistExpander.category = playlistToExpand.category;
                    playlistExpander.version = playlistToExpand.version;
                    playlistExpander.author = playlistToExpand.author;

                    // The four arrays are passed on as read; their lengths are not compared here.
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // If playlist is null here, expanding was cancelled or failed.
        if (null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (null != playlist) {
            setStatus(PlaylistStatus.EXPANDED);

            if (null != playlist) {
                Intent in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                in.addCategory(Intent.CATEGORY_DEFAULT);

                // The expanded playlist replaces the loaded one.
                loadedPlaylist = playlist;

                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(in);
            }
            // Saving runs on the same worker thread right after the broadcast, so the status goes
            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, playlistFileName);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void savePlaylist(final Playlist p, final String playlistFileName) {
        if (null != p
                && null != playlistFileName
                && !"".equals(playlistFileName)) {
            // While the status is SAVING, onDestroy() leaves playlistFile alone so a half-written
            // file is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(p);

            if (null == playlistFile) {
                return;
            }
            try {
                // Only IOException is caught. Any other exception leaves the status at SAVING.
                playlistFile.write(this, playlistFileName);

                setStatus(PlaylistStatus.SAVED);
                Intent in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_SAVED);
                in.addCategory(Intent.CATEGORY_DEFAULT);

                in.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
                sendBroadcast(in);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Loads unexpanded playlist file from the filesystem.
     *
     * @param name name of the playlist file
     * @param maxAgeMillisecs maximum age of the file; a non-positive value accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
        // A new PlaylistFile for each load, kept in the field so that a cancel can reach it.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        if (null != playlistFile) {
            try {
                // Taken before open(), so the time spent opening the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, name);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale. Example:
                    // with the one-day default, a file written 25 h ago has age 90,000,000 >
                    // 86,400,000, so it is STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
