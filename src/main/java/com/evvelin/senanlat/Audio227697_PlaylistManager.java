/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on in onStartCommand on the main thread so it can stop work
 * already in progress. Each request records its progress as a STATUS entry in shared preferences,
 * which the static getStatus, isLoading, isExpanding and isSaving helpers read back from any
 * context. The static currentPlaylist holds the result: LOAD replaces it with a playlist read from
 * a file, EXPAND builds a new one from the current playlist plus string-array resources, and SAVE
 * writes it out. Outcomes are reported by broadcast intents carrying the filename, playlist ID or
 * status name.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227697_PlaylistManager extends IntentService {

    // workers for the running load/save and expansion
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL request on the main thread and checked on the worker thread; nothing here
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty, and so other classes can reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audio227697_PlaylistManager() {
        super("Audio227697_PlaylistManager");
    }


    /**
     * Opens the file first to learn its timestamp and reads the playlist only if it is young
     * enough. Returns null without changing the status when the loader reports cancelled or failed
     * after open, and returns null with STALE, NOT_FOUND or ERROR_LOADING otherwise. Example: with
     * a maxAge of 86,400,000 ms and a file written 25 hours earlier, the age is 90,000,000 ms, so
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename,
                                         long maxAgeMilliSecs) {

        Playlist p = null;

        long currentTime;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                currentTime = System.currentTimeMillis();
                loader.open(Audio227697_PlaylistManager.this,
                                                filename);

                if (loader.isCancelled() || loader.isFailed()) return p;

                long fileTime = loader.timestamp;
                long fileAgeMillis = currentTime - fileTime;

                // A maxAge of zero or less skips the age check. A negative age means the file's
                // timestamp is later than now, and it counts as stale just like an over-age file.
                if ((maxAgeMilliSecs > 0) &&
                   ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMilliSecs))) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    p = loader.read(Audio227697_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);

                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return p;

    }


    /**
     * Lets callers that hold no reference to the running service query the status written by
     * setStatus. Returns UNKNOWN when nothing is stored. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.example.ringtonesnokia3310.Audio227697.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                s = PlaylistStatus.valueOf(
                        settings.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;

    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
     * without touching any file. The new PlaylistFile also becomes the loader that onDestroy and
     * CANCEL act on. An I/O failure sets ERROR_SAVING and sends an ERROR broadcast instead of
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {

        if ((p == null) ||
           (filename == null) ||
           ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }

        boolean error = false;

        // SAVING is set before the write so that onDestroy leaves the write running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(p);
        if (loader == null) return;

        try {

            loader.write(Audio227697_PlaylistManager.this,
                                      filename);

            setStatus(PlaylistStatus.SAVED);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            error = true;
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            Intent i = new Intent();
            i.setAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);

        }

    }


    /**
     * commit returns only after the write completes, so a getStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus s) {

        SharedPreferences settings;
        SharedPreferences.Editor editor;

        status = s;

        settings = getSharedPreferences(
                "com.example.ringtonesnokia3310.Audio227697.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS",
                                 s.name());
                editor.commit();
            }
        }

    }


    /**
     * The status extra is the last value passed to setStatus, so receivers can tell which failure
     * happened.
     */
    private void broadcastError(String filename,
                                String id) {

        Intent i = new Intent();
        i.setAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
                   status.name());
        if (filename != null) {
            i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(i);

    }


    /**
     * These checks read the persisted status, so they reflect the last setStatus call even after
     * the service has stopped. An EXPANDING status makes isLoading and isSaving true as well.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);

    }


    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));

    }


    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Runs after the queue drains or after stopSelf from a CANCEL. A loader or expander that has
     * already finished is left as it is.
     */
    @Override
    public void onDestroy() {

        // stop a load or expansion that is still running,
        // but let a save finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isReading()) || (loader.isWriting())) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if ((expander != null) && ((expander.isPending()) || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();

    }


    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL can
     * reach a load or expansion that onHandleIntent is still running. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a CANCEL request stops the running work right away
        if (intent != null) {

            if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.CANCEL".equals(
                                                        intent.getAction())) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }


    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {

            final String action = intent.getAction();

            if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.
                        getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");

                // If the extra is absent, the limit is DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                final long maxAgeMilliSecs =
                    intent.
                        getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {

                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename,
                                                 maxAgeMilliSecs);

                // Checked before the null test, so a cancelled load is reported as
                // CANCELLED_LOADING through an ERROR broadcast rather than as PLAYLIST_NOT_LOADED.
                if (cancelled ||
                   ((loader != null) && (loader.isCancelled())) ||
                   ((expander != null) && (expander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why nothing was loaded, such as STALE or
                // NOT_FOUND as set by loadPlaylist.
                if (p == null) {

                    // error
                    Intent i = new Intent();
                    i.setAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS",
                            status.name());
                    i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                    return;

                }

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees it.
                    currentPlaylist = p;
                    i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
                                                                     filename);
                    sendBroadcast(i);
                }

            } else if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the source stays fixed even if setCurrentPlaylist
                // replaces the static field during expansion.
                final Playlist source = currentPlaylist;

                if (source == null) {

                    // no playlist is loaded, so there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String collectionID = source.id;

                // A missing resource-ID extra defaults to 0, which is not a valid resource ID, so
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResID =
                    intent.
                        getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);

                final int titlesResID =
                    intent.
                        getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);

                final int descriptionsResID =
                    intent.
                        getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                final int typesResID =
                    intent.
                        getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename =
                    intent.
                        getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");

                // A null filename passes the empty-string test, so saving then depends only on the
                // boolean extra, and savePlaylist rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ((!"".equals(filename)) &&
                                (intent.
                                        getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                false)));

                Playlist p = null;
                Resources resources;

                // When a CANCEL has already arrived, expansion is skipped and p stays null, so the
                // checks below still run on the null result.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);

                } else {

                    resources = getResources();

                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(
                                source.id,
                                source.title);

                        if (expander != null) {

                            String[] files =
                                    resources.getStringArray(filesResID);
                            String[] titles =
                                    resources.getStringArray(titlesResID);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResID);
                            String[] types =
                                    resources.getStringArray(typesResID);

                            // The expander gets the ID and title in its constructor. The remaining
                            // metadata is copied from the source before expand and build are
                            // called.
                            expander.description = source.description;
                            expander.category = source.category;
                            expander.version = source.version;
                            expander.author = source.author;

                            p = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    types).build();

                        }
                    }
                }


                // Checked before the null test, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collectionID);
                    return;
                }

                if (p == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, collectionID);
                    return;

                } else {

                    setStatus(PlaylistStatus.EXPANDED);

                }

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID",
                            p.id);
                    sendBroadcast(i);
                }

                // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then either PLAYLIST_SAVED or an ERROR broadcast.
                if (saveAfterExpanding) savePlaylist(p, filename);

            } else if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename =
                    intent.
                        getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");

                // savePlaylist sets ERROR_SAVING when no playlist is current or the filename extra
                // is missing or empty.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.CANCEL".equals(action)) {

                // handled in onStartCommand

            }

        }

    }

}
