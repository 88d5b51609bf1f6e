/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. The result lives in a static field shared with other components, and progress is
 * published two ways: as a status name persisted in private shared preferences, and as broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistFile and checks its
 * age. EXPAND builds a new playlist from the current one plus four string-array resources through
 * a PlaylistExpander, and can save it afterwards. SAVE writes the current playlist. EXPAND and
 * SAVE act on whatever currentPlaylist holds, so a successful LOAD or a setPlaylist call has to
 * come first. CANCEL is handled on the main thread in onStartCommand, which flags and cancels the
 * in-flight loader or expander; the worker checks for this after each step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio227655_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_SAVE_ERROR
            = "com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.ERROR";

  /**
   * Mirrors the last value passed to setStatus, and is the status reported in error and not-loaded
   * broadcasts. It is volatile because the worker writes it while onDestroy reads it on the main
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the in-flight file object so that onStartCommand and onDestroy can mark it cancelled
   * from the main thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance. It is set after a successful LOAD or EXPAND, or
   * by setPlaylist, and it is the input for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Set by a CANCEL intent. The LOAD and EXPAND branches check it after their work.
   */
  private volatile boolean cancelled;

  static Playlist getPlaylist() {
        return currentPlaylist;
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. Each case
   * except cancelled or failed also records a status; in those two the caller's LOADING stays.
   * Worked example: with maxAgeMillisecs 86,400,000 and a timestamp written 25 hours ago, age is
   * 90,000,000, which exceeds the limit, so the result is STALE and null. A timestamp in the
   * future gives a negative age and is also STALE. A maxAgeMillisecs of zero or less turns off the
   * age check.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    loader = new Playlist.PlaylistFile();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // Taken before open, so the time spent opening the file does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.open(this, filename);

        // Returns null without touching the status.
        if (loader.isCancelled() || loader.isFailed()) {
          return playlist;
        } else {

          final long age = now - loader.timestamp;

          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retVal;
  }

  /**
   * Lets callers install the playlist that a later EXPAND or SAVE will use.
   */
  static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
  }

  public Audio227655_PlaylistManager() {
    super("Audio227655_PlaylistManager");
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING plus an error broadcast. An IOException during the write also falls through to
   * that path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
        // Returning here keeps a successful save from reaching the error status below.
        return;

      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Persists with commit(), which writes synchronously, so the static status readers see the new
   * value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Sends the SAVE_ERROR action for every failure: load, expand, save and cancel. It reads the
   * status field, so callers must call setStatus first for the broadcast to carry the right value.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // In case of an error, broadcast the fact, with an appropriate status message
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  /**
   * These helpers read the persisted status rather than the instance field, so they work from any
   * component that has a context, without a running service instance.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Stop the file or the expander if still in progress - but not while saving
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    // Unlike the loader, the expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }


  /**
   * Runs on the main thread as soon as the intent arrives. onHandleIntent would only see a CANCEL
   * after the current job finished. The intent is still passed to super and queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Cancel whatever the file or the expander is doing
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        // Load name, source etc. from intent
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAgeMillisecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // millisecs in 24 hours

        if (filename != null && !"".equals(filename)) {
          // Cancellation is checked after loading returns, because the flag or the loader state
          // may change while the load runs.
          final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

          // Check for cancel request
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (result == null) {
            // A null result covers STALE, NOT_FOUND, ERROR_LOADING, and a failed open that leaves
            // LOADING. The EXTRA_STATUS extra tells receivers which one happened.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);

          } else if (result != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only when the load succeeds.
            currentPlaylist = result;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        } else {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A snapshot, so a setPlaylist call during expansion does not change the input.
        final Playlist originalPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (originalPlaylist != null) {
          final String playlistId = originalPlaylist.id;

          // Each resource id defaults to 0 when its extra is absent.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // False when the filename is empty or the flag is absent.
          final boolean saveAfterExpanding = !("".equals(filename))
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this point skips the expander entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);

          } else if (originalPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The id and title go through the constructor; the remaining metadata is copied
                // from the original so the expanded playlist keeps it.
                expander.description = originalPlaylist.description;
                expander.category = originalPlaylist.category;
                expander.version = originalPlaylist.version;
                expander.author = originalPlaylist.author;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Check for cancel request
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // On success the expanded playlist replaces the current one, and its id goes out in
            // the broadcast.
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcast);
            }

            // Saving comes after the EXPANDED broadcast. savePlaylist then moves the status to
            // SAVING, and from there to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Reached when there is no current playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, but only when the playlist and filename are valid.
        // Otherwise it moves to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        // N.B. The playlist is not taken from the intent, it is the one currently
        // held by this class
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // This is dealt with in onStartCommand()
      }
    }
  }
}
