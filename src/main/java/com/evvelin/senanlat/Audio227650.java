/*
 * Shows one audio section's playlist in a list and controls playback by binding to AudioService
 * and sending it play, pause, stop, previous and next intents. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by
 * Audio227650_PlaylistManager, whose broadcasts replace the shared playlist field and hand the new
 * list to the service. onStart binds the service and registers three broadcast receivers, and
 * onStop unbinds and unregisters them, so service updates reach the screen only while the activity
 * is started. Long-press actions set a track as ringtone, notification or alarm sound after a
 * chain of permission checks, share text, show track details in dialogs, or manage cached
 * downloads. Shuffle and repeat modes live in shared preferences and are mirrored onto both the
 * local and the service's playlist.
 */
package com.evvelin.senanlat;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of this audio section and controls their playback through {@link AudioService}.
 */

public class Audio227650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    // Navigation utility
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set up in onCreate; layoutManager also reports the first fully visible row that
     * savePlaylistState stores and refreshList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Player and tracks
    private int toolbarColor;
    /**
     * The list this screen shows. It can be swapped for the service's own instance when they
     * match, or for a freshly loaded or expanded one, so the adapter and the service must be
     * pointed at the new object every time it changes.
     */
    private Playlist playlist;

    /**
     * True only on a fresh start with no saved state. Whichever of onServiceConnected or
     * refreshList first has both a playlist and a service performs the one-time autoplay of track
     * 0 and clears it, so autoplay never happens twice.
     */
    private boolean startupPending = false;

    // Theme
    int themeColor = -1;

    // Other stuff
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; binding is
     * asynchronous, which is why nearly every use tests it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled by cacheServiceConnection; when it is null, the download, cache and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession pendingCacheTask;
    private CacheSyncTask cacheSyncTask;

    // App behavior
    private boolean allowRingtone = true;
    /**
     * Together with allowRingtone these gate which long-press entries onCreateItemContextMenu
     * adds, and onContextItemSelected checks them again before acting.
     */
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True when the resource track list needs expanding by the playlist manager; then the list
     * comes from a saved playlist file, is re-synced in onRestart and saved in onStop. It is
     * carried across recreation in the saved state.
     */
    private boolean playlistExpandable = false;

    // Playlist display and context menu

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids are matched in onContextItemSelected; every entry's item id carries the list
     * position, so one group id per action is enough to know both what to do and to which row.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction = false;
    /**
     * Records a spinner start requested before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found, and it is saved across recreation.
     */
    private boolean refreshPending = false;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance = false;

    // Reference to the refresh menu item, used to animate its refresh action view
    private MenuItem refreshItem;

    /**
     * Created while the activity is built, so runnables posted to it from task callbacks run their
     * toast and dialog work on that same thread.
     */
    private final Handler handler = new Handler();

    // Music player service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, then reconciles playlists: an empty service receives
        // this playlist, a service already holding a matching list wins so this activity and its
        // adapter share the service's object, and any other service playlist is left in place.
        // Both handover branches reset startIndex and turn autoplay off.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // The seek bar can only show position and duration once the service is known.
            updateSeekBar();

            // Starts the blinking time label for a paused player here, the same way the receiver
            // does when a Paused broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist trackList = audioService.getPlaylist();
                    if (trackList == null || trackList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(trackList)) {
                        // Adopting the service's instance keeps one shared object, so the current
                        // index and state the service changes are what the list draws.
                        playlist = trackList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(trackList);
                    }
                    // First-launch autoplay starts track 0 when the service is stopped, or paused
                    // on some other playlist; this same list paused in the service is resumed as
                    // is, and another list that is actively playing is left alone too.
                    if (startupPending) {
                        boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                            playTrackAt(0);
                        }
                        startupPending = false;
                    }
                }
            }

            // The indicators are read back through getShuffleMode and getRepeatMode, which take
            // the stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; the audioService reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    // Receiver for the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the two result actions of SetRingtoneService and unregistered
         * in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for the service that manages the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's
         * current playlist, stamp the stored shuffle and repeat modes on it, carry the service's
         * position over, rebind the list and hand the list to the service when the old one was
         * playing. NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The old list counts as playing unless the service is missing or holds a
                // different non-null list; a service with no playlist at all still counts, so it
                // is given the new list.
                boolean playlistIsBeingPlayed = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsBeingPlayed = false;
                }

                // Modes come from preferences and overwrite whatever the loaded list carried, so
                // the user's last choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio227650_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the list is drawn with the service's current
                    // track already carried over to the new object.
                    copyPlaybackState(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make sure the new playlist exists on disk
                    savePlaylist();

                    if (playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts the paused-time blink when the newly loaded list is the one paused
                    // in the service.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so expandPlaylist asks the manager to expand
                // from the resource arrays and starts the spinner.
                expandPlaylist();
            } else if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsBeingPlayed = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsBeingPlayed = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio227650_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    copyPlaybackState(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when no playlist came back, pairing the
                // startRefreshSpinner in expandPlaylist.
                stopRefreshSpinner();
            } else if (!"com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws on any other
                // text, and other statuses are ignored.
                String status = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for music cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Music cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once bound, hands the cache service this section's cache file name through queueSave.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.queueSave(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The pending cache task is dropped together with the connection flag.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Brings the cache state of the playlist's items in line with the files on disk and
     * the player's current state. Returns true when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it has to be assigned before
         * execute, since doInBackground dereferences it without a check.
         */
        Audio227650 activity;

        /**
         * Walks every playlist item in the background, stopping early when cancelled. For each
         * cached item it clears a stale downloaded flag, starts queued downloads when auto
         * download is on, and demotes PLAYING or STREAMING items that are no longer current to
         * STOPPED; the current item of a matching service list then takes STREAMING, PLAYING or
         * PAUSED from the player. Without a service only the downloaded flags are checked. Returns
         * whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {
                // The downloaded flag survives only when storage is available and the cache file
                // exists. Example: storage available but file deleted clears it; storage
                // unavailable clears it even if the file is there.
                boolean removeDownloaded = CacheSettings.isStorageAvailable();
                boolean autoDownloadQueued = PreferenceFlags.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a different service playlist the items are compared against an empty
                    // item, so no row counts as the current track.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    updated = false;

                    // isCancelled is checked on every item so a cancel from onStop ends the loop
                    // promptly rather than after the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackMatches = item.isSameAs(currentItem);

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(removeDownloaded && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items download only if downloadable and not live streams;
                                // because of the else-if, a queued item is never also demoted to
                                // STOPPED.
                                if (autoDownloadQueued && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !trackMatches)) {
                                    // The item is no longer the one being played
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Only the track the player is on gets its state from the live player;
                            // a stopped player leaves that row's state unchanged.
                            if (playlistMatches && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(removeDownloaded && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
            // back.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the work; the adapter is redrawn only when something
            // changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Handler/callback for the seekbar
    private Runnable seekRunnable = new Runnable() {
        // Polls the service while it plays: copies the position to the seek bar and time label,
        // then posts itself again one second later; it stops rescheduling once playback is no
        // longer playing or the bar is gone.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows 0:00; setProgress keeps the bar's own value within
                    // its range.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from title, then artist, album and year inside parentheses joined by
     * commas with empty parts skipped, then the URI for streams; without a title only the URI is
     * used. Example: title Song, no artist, album B, year 1999 gives Song (B, 1999). The text is
     * always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                nowPlayingText = itemTitle;
                String artistName = item.artist;
                String albumName = item.album;
                String yearText = item.year;
                boolean isArtistPopulated = artistName != null && artistName.length() > 0;
                boolean isAlbumPopulated = albumName != null && albumName.length() > 0;
                boolean isYearPopulated = yearText != null && yearText.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present,
                // so a bare title stays bare.
                if (isArtistPopulated || isAlbumPopulated || isYearPopulated) {
                    nowPlayingText += " (";

                    if (isArtistPopulated) {
                        nowPlayingText += artistName;

                        if (isAlbumPopulated) {
                            nowPlayingText += ", " + albumName;
                        }

                        if (isYearPopulated) {
                            nowPlayingText += ", " + yearText;
                        }
                    } else if (isAlbumPopulated) {
                        nowPlayingText += albumName;

                        if (isYearPopulated) {
                            nowPlayingText += ", " + yearText;
                        }
                    } else if (isYearPopulated) {
                        nowPlayingText += yearText;
                    }

                    nowPlayingText += ")";
                }
                // Streams append their URI after a space so the shared text carries the address
                // that was played.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String urlText = item.uri;
                if (urlText != null && urlText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age;
     * onCreate passes zero while track info is shown or fetched and one day otherwise. The outcome
     * arrives through PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.LOAD", null, Audio227650.this, Audio227650_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        Audio227650.this.startService(intent);
    }

    /**
     * Contents and scroll offset of the track info dialog, kept here and in the saved state so
     * onPrepareDialog can refill the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched; saved in the bundle so a recreated activity knows a
     * fetch was under way and loads with a zero maximum age.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the text passed to the last stream-info failure with code -1 or -3; isNewErrorHtml
     * compares a stream's URI with it, and an equal URI skips the fetch and shows empty details
     * instead.
     */
    volatile String lastErrorHtml;
    private View trackInfoView;

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio227650.this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as no
     * telephony, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Without a refresh menu item yet, the request is only recorded in refreshPending so
     * onCreateOptionsMenu can replay it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a request made before the menu existed is not replayed
     * after the spinner was meant to stop.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again and enables it only when the service holds this playlist. With a
     * track it sets the maximum to the duration, shows position and total time with -1 shown as
     * 0:00, fills the title if none is cached, starts the once-a-second poll while playing and
     * installs a listener that seeks on user drags. It ends by syncing play and pause visibility.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is nulled when a track is started and in onStop, so this refills
                    // the title after either of those.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the polling loop in seekRunnable, which keeps itself going while the
                    // player plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    // has no track, seekbar has no progress
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; the poll and the position receiver also
                        // call setProgress, and those arrive with fromUser false so they never
                        // feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeks only when this playlist is the service's; otherwise just
                                // the time label follows the thumb.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null string that differs from lastErrorHtml; while lastErrorHtml is null
     * every non-null string counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && (!html.equals(lastErrorHtml));
    }

    /**
     * Publishes the current playlist through the manager's static holder before starting the SAVE
     * action; the holder has to be set first because the intent carries only the file name, not
     * the list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.SAVE", null, Audio227650.this, Audio227650_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio227650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander holding only the section path,
     * current modes and owner class, then starts the EXPAND action with the four resource array
     * ids and the file name, asking for a save afterwards, and starts the spinner. Results come
     * back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227650_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio227650.this);
        expander.path = AUDIO_PLAYLIST_PATH;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Save the playlist for later use
        Audio227650_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", AUDIO_FILES_RES_ID);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", AUDIO_TITLES_RES_ID);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", AUDIO_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", AUDIO_TRACK_TYPES_RES_ID);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING set, the expansion and the save are requested in one intent.
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaylistState, or row 0 when none was saved. It also runs the pending
     * first-launch autoplay when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Set the list adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        Audio227650.this,
                        Audio227650.this,
                        Audio227650.this,
                        playlist,
                        R.layout.audio_list_row_audio227650));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // getPreferences is private to this activity and separate from the
            // AUDIO_PREFERENCES_NAME store that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // Mirrors the autoplay rule in onServiceConnected, covering the case where the service
            // bound before a playlist existed.
            if (startupPending && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
                startupPending = false;
            }
        }
    }

    /**
     * Marks index as current, then, if the adapter has that row and the service is known, hands
     * the playlist over and sends the play intent with TRACK_INDEX. It binds again when the
     * connection was lost, or refreshes the seek bar at once when still bound. With no service
     * nothing is sent, though the current index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio227650.this, audioService.getClass());
            intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces setTrackTitle and updateSeekBar to look the title view up again and refill it
            // for the new track.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the sound type values 1, 2 and 4 used by setAsSound to display names for messages; any
     * other value throws.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Remembers the request code and row, then on OK opens the system screen where write-settings
     * can be granted to this package; onActivityResult continues with
     * checkStoragePermissionThenSet. The negative button, any other button and back all reset both
     * pending fields to -1.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                        Audio227650.this.startActivityForResult(intent, INTENT_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User has declined
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. With external-storage write already granted it sets the
     * sound at once and clears the pending fields; otherwise it asks for the permission, first
     * showing a rationale dialog when the platform wants one. The request reuses code 1, 2 or 3 so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void checkStoragePermissionThenSet(int requestCode, int i) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = i;
        // The pending fields are set before the check because the rationale dialog and the
        // permission result read them later.
        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds requestCode here, so the
                                // rationale path sends the same code as the direct request.
                                ActivityCompat.requestPermissions(Audio227650.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User has declined
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setAsSound(i, 1);
                    break;
                case 2:
                    setAsSound(i, 2);
                    break;
                case 3:
                    setAsSound(i, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid row, and refuses live streams and, on devices
     * without telephony, ringtones, each time with a toast. Otherwise it hands the item, playlist
     * folder and type to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int i, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio227650.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(Audio227650.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(Audio227650.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio227650.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio227650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio227650.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the control text color: -1 means take it from the toolbar theme, keeping the previous
     * color when the theme cannot be resolved, and any other value is used directly. The off-state
     * tint becomes the theme's secondary text color for that text color. Controls are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyColorTheme(int accentColor) {
        // -1 means: take the text color from the toolbar theme
        if (accentColor == -1) {
            int resourceId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resourceId));
            }
        } else {
            textColor = accentColor;
        }

        // Color of the shuffle and repeat indicators while they are off
        tintColor = textColor;
        // The theme is resolved again because the off-state tint needs it even when an explicit
        // color was passed in.
        int resourceId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, resourceId), textColor);
        }

        int filterColor = textColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
    }

    /**
     * Carries the service's position into newPlaylist and then gives the service newPlaylist. When
     * the service list is not equal to the playlist field but matches newPlaylist, the index is
     * copied, or searched for when stale; when it matches neither, the method returns early and
     * the service keeps its own list. A null service list skips the copy but still hands
     * newPlaylist over.
     */
    private void copyPlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareStateCopy();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the track being played over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from what the service plays, is
                    // stale. Example: service index 3 no longer holds the playing item X, and X
                    // sits at 5 in newPlaylist, so 5 becomes current; lookup by item comes first,
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item found in neither way leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index was not touched, so the rows
                // can show playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty URI; otherwise it checks that the file
     * at the cache service's path for that URI exists.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A tap plays the row; negative positions, which carry no row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's item id is the row position, which
     * onContextItemSelected reads back. The header is the track title, or a generic title when the
     * row has no item, in which case the track-info entry is left out.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a telephony-capable device; the other
            // sound entries need only their flags.
            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227650_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities for navigation come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, PARENT_CHECK_THIS_ITEM_ID);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, the request goes on to the storage-permission step only
     * when the grant is now present and a request is still pending; otherwise the pending fields
     * are cleared. The result code is not used, since canWriteSettings is asked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case INTENT_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands the playlist to the service and plays its current index;
     * pause and stop only send actions. Previous and next go through the service when it holds
     * this list and otherwise only move the local index. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio227650.this, audioService.getClass());
                    // getCurrentIndex may be -1 when nothing is selected and is passed on
                    // unchanged; without a playlist track 0 is requested.
                    intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Note: view will update once we receive an update from the service

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio227650.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio227650.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Without the service on this list there is no player to step, so only the local
                // current index moves.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio227650.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    // Update the view because the service won't be there to do it for us
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio227650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio227650.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the view because the service won't be there to do it for us
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio227650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL turns shuffle off, so the button always flips
                // between the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row and the group id the action; an id of -1 or an unknown group goes to
     * the base class. The sound actions first need write-settings and then storage permission,
     * using codes 1, 2 or 3. Share sends the row's text, track info opens the progress dialog that
     * starts the fetch, download and cache go to the cache service or start it by intent, and
     * pause, stop and reset act only on the current row of the service's list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The row position was stored as the item id when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (allowShare) {
                        String nowPlayingText;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AccentColors.getColorName(Audio227650.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio227650.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio227650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrack = trackItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingTrack, so pendingTrack has to be set before this
                            // call.
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument mirrors the AUTOPLAY extra of the intent
                                // fallback: true for download here, false for the cache action
                                // below.
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                // Start the service that will download the item
                                Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                // Start the service that will download the item
                                Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isAudioItem = playlist.matches(audioService.getPlaylist());
                        // Only the row that is this list's current index, and only while the
                        // service holds this list, can be paused or stopped from the menu.
                        isAudioItem = isAudioItem && playlist.isCurrentIndex(position);
                        if (isAudioItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio227650.this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isAudioItem = playlist.matches(audioService.getPlaylist());
                        isAudioItem = isAudioItem && playlist.isCurrentIndex(position);
                        if (isAudioItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio227650.this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewinds a row: the current row also seeks the player to 0, and any row gets its
                // stored cache progress reset when the cache service is there. The list is redrawn
                // only when something changed.
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean callNotifyDataSetChanged = false;
                        boolean isAudioItem = playlist.matches(audioService.getPlaylist());
                        isAudioItem = isAudioItem && playlist.isCurrentIndex(position);

                        if (isAudioItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            callNotifyDataSetChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                callNotifyDataSetChanged = true;
                            }
                        }
                        if (callNotifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports handled, even when its guards skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores dialog, spinner and status
     * state, and sets startupPending on a fresh start. It then gets a playlist: an expandable one
     * is loaded from the saved file, or left to a manager job already running with the spinner
     * shown, and a fixed one is built from the resource arrays and shown at once. Finally it
     * routes volume keys to music, shows the ad, records the rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio227650_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now we can set the click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio227650.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio227650.this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio227650.this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio227650.this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(Audio227650.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(Audio227650.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // relayout of the whole view when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks that no accent color was chosen yet, so the default accent is taken.
        if (themeColor == -1) {
            themeColor = AccentColors.defaultAccent(this);
        }

        boolean gettingInfo = false;

        // Restore previously saved information
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_SPINNER_ON_CREATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        startupPending = savedInstanceState == null;

        // When the manager is already busy, no new request is sent; a fresh start still works out
        // expandability, and the spinner is shown if an expansion is running.
        if (!Audio227650_PlaylistManager.isLoading(Audio227650.this)) {
            playlistExpandable = Playlist.isExpandable(this, AUDIO_TRACK_TYPES_RES_ID, AUDIO_FILES_RES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the previously saved playlist
                long maxAge = (showingTrackInfo || gettingInfo) ? 0 : MILLISECONDS_PER_DAY;
                loadPlaylistIfStale(maxAge);
            } else {
                // This playlist doesn't expand, so it is built directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio227650.this);
                expander.path = AUDIO_PLAYLIST_PATH;
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        Audio227650.this,
                        AUDIO_FILES_RES_ID,
                        AUDIO_TITLES_RES_ID,
                        AUDIO_DESCRIPTIONS_RES_ID,
                        AUDIO_TRACK_TYPES_RES_ID);
                trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                // Update the list using this playlist
                refreshList();
            }
        } else {
            // Only a fresh start works these out again; a recreated activity already restored them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, AUDIO_TRACK_TYPES_RES_ID, AUDIO_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            // If we are midway through expanding the list, go ahead and show the progress spinner.
            if (Audio227650_PlaylistManager.isExpanding(Audio227650.this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyColorTheme to take colors from the toolbar theme; onToolbarSwatchReady may
        // recolor later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while details are fetched; cancelling it stops the task and
     * removes the dialog, so the next showDialog(3) builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio227650.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // Removing rather than dismissing makes the activity create the dialog
                            // again next time, which runs onPrepareDialog and starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items, stores the refresh item for the spinner, and
     * replays a spinner request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is nulled when the item is removed, so the spinner methods fall back to
        // recording requests in refreshPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running details fetch and clears pendingTrack and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Share prefers the
     * service's now-playing text plus a stream URI, then the local current item, then a fallback
     * with the accent color name. Unhandled items, including the two shuffle items after they set
     * the mode, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio227650.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio227650.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String currentItemNowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentItemNowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (currentItemNowPlaying.length() > 0) {
                            currentItemNowPlaying += " ";
                        }
                        currentItemNowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItemNowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (currentItemNowPlaying.length() == 0) {
                    currentItemNowPlaying = getString(R.string.listening_to, AccentColors.getColorName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentItemNowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the first visible row and playback state whenever the activity leaves the foreground,
     * so refreshList can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title and shows each artist, album, year, stream-status and
     * description block only when its text is non-empty, then restores the saved scroll offset.
     * For dialog 3 it starts the fetch for pendingTrack: live streams go through HtmlInfoTask
     * unless their URI matches the last failure, assets are opened by file descriptor under the
     * playlist folder, and other tracks go through TrackMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, separator and value are shown or hidden together so an empty field
                // leaves no gap in the dialog.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text is laid out; ScrollView
                            // limits scrollTo to the current content, so scrolling at once could
                            // stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                final boolean isStream = trackItem.type.isLiveStream();
                if (isStream) {
                    // A stream whose URI matches the last recorded failure is not fetched again;
                    // the dialog opens with empty details instead.
                    if (isNewErrorHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        HtmlInfoTask infoTask = new HtmlInfoTask(new HtmlInfoTask.FetchCallback() {

                            @Override
                            public void onFetched(final TrackInfo2 trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                            // Only codes -1 and -3 record the failure; other codes leave
                            // lastErrorHtml as it was, so the stream is tried again next time.
                            @Override public void onError(String html, int code) { if (code == -1 || code == -3) { lastErrorHtml = html; } }
                        });
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            new Audio227650Closure17(Audio227650.this, trackItem).onTrackInfo(trackInfo);
                        }

                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder a and uri b.mp3 open a/b.mp3; a null or empty folder
                            // opens b.mp3.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio227650.this, getString(R.string.file_does_not_exist, trackItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackMetadataTask metadataTask = new TrackMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(
                                    Audio227650.this,
                                    R.string.error_could_not_track_info_for_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if (shuffleSub != null) {
                MenuItem toCheck;
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                itemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                toCheck = shuffleSub.findItem(itemId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if (repeatSub != null) {
                MenuItem toCheck;
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                toCheck = repeatSub.findItem(itemId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pending fields are cleared whatever the outcome; other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from a stop with an expandable list, it refreshes the ad and re-syncs from the
     * manager's last status: EXPANDED expands again and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio227650_PlaylistManager.readStatus(Audio227650.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MILLISECONDS_PER_DAY);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the keys onCreate reads back: pending fetch, last failure, dialog contents, spinner
     * and refresh flags, expandability and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_SPINNER_ON_CREATE, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the service once, registers the three receivers if not yet
     * registered, and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still pending; onStop resets
        // both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, Audio227650.this, AudioService.class);
            startIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Watch for state-change, position-change, and track-change broadcasts from the service
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Watch for ringtone set or error broadcasts from the service
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Watch for playlist loaded, saved, error broadcasts from the service
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                Audio227650.this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Stops the blink, saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the service, unregisters all three receivers, drops cached widgets and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (blinker != null) {
            blinker.stop();
        }

        // Skipped while the manager is saving, so two saves of the same file are not requested at
        // once.
        if (playlistExpandable && !Audio227650_PlaylistManager.isSaving(Audio227650.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up individual widgets so the activity can be gc'ed
        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type name and appends _event, so Audio becomes audio_event.
     */
    private static String getAnalyticsEventName() {
        return AUDIO_TYPE_NAME.toLowerCase() + "_event";
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, with NO_POSITION
     * stored as 0, and, when there is a playlist, its playback state name and current index.
     * commit writes before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, newIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one in any playback state; the UI uses
     * it to decide whether the service's position and commands apply to this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private static final String AUDIO_TYPE_NAME = "Audio";

    private static final String PARENT_CHECK_THIS_ITEM_ID = "material";

    /**
     * Section-specific file names, asset path and resource arrays; the four arrays describe the
     * tracks' files, titles, descriptions and types.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio227650_cache.dat";
    private static final String AUDIO_PLAYLIST_PATH = "Audio227650/playlist_709048_417767_227650";
    private static final int AUDIO_FILES_RES_ID = R.array.Audio227650_track_files;
    private static final int AUDIO_TITLES_RES_ID = R.array.Audio227650_track_titles;
    private static final int AUDIO_DESCRIPTIONS_RES_ID = R.array.Audio227650_track_descriptions;
    private static final int AUDIO_TRACK_TYPES_RES_ID = R.array.Audio227650_track_types;

    /**
     * The sound groups 1, 2 and 3 share their numbers with the permission request codes used for
     * them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;

    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final String AUDIO_PLAYLIST_FILENAME = "Audio227650_playlist.json";

    /**
     * Keys of the saved-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_SPINNER_ON_CREATE = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in this activity's private preferences for the scroll row, player state and current
     * track.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_PLAYLIST_CURRENT_TRACK = "currentTrack";

    /**
     * Preference store shared by the shuffle and repeat modes, separate from the activity-private
     * preferences.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.example.ringtonesnokia3310.AudioActivity";

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int INTENT_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * 24 × 60 × 60 × 1000, one day, used as the playlist's maximum age.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindRequested
     * marks a bind already in progress.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * -1 means no set-sound request is waiting; otherwise they hold the request code 1 to 3 and
     * the row, carried across the permission dialogs and the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick mode changes replace the shown message instead of queueing a new
     * toast each time.
     */
    private Toast toast = null;
    private String statusText;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio227650.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the local list, shuffling it when turned on, then to the service's list.
     * The mode is saved to preferences, the indicator updated, and a non-empty toast text shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the local one; when
            // both are the same object, the local shuffle already applies and it is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and local list, updates the indicator and saves it; a null or
     * empty toast text shows nothing, as with menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio227650.PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL; valueOf throws on an unknown stored
     * name. The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // valueOf never yields null, so this branch runs only without a preferences object.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(Audio227650.PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Off uses the dimmer tint color and on the full text color; only the off cases reset the
     * drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the text color; in the ALL_TRACKS case the text-color filter, set
     * last, is the one that applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defaults until applyColorTheme replaces them from the theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff; // used for the player controls and texts
    private int tintColor = 0xdfffffff; // used for indicator icons
    private int displayRotation = -1;

    /**
     * Flips on every blink tick, so the paused time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Ticks before the time view is looked up do nothing and leave the phase unchanged.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track when playback stops.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Called from the stream-info callback: clears the fetch state at once, then, through the
     * handler, closes the progress dialog, fills the fields and opens dialog 2. With details, the
     * title gains the description, and the status block lists offline for status 0 and online
     * otherwise, plus listener counts and bitrate; without details only the title is set. Artist,
     * album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with TrackInfo2.empty(), which the no-fetch path
                    // passes in.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String currentListeners = getString(R.string.metadata_status_online);
                        if (trackInfo.status == 0) {
                            currentListeners = getString(R.string.metadata_status_offline);
                        }
                        currentListeners += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        currentListeners += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        currentListeners += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        currentListeners += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = currentListeners;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores every broadcast unless the service's list matches this one. NOW_PLAYING_TEXT updates
     * the title, STATE_CHANGED drives buttons, blink and seek bar for each state and redraws the
     * list, POSITION_CHANGED moves the seek bar, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                    intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows pause, and the time resets to 0:00 for the
                            // new track.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink; Playing, Preparing and Stopped stop it and
                        // force the label visible so it never stays hidden mid-blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is nulled in onStop, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (!"com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Tints the controls bar with the toolbar swatch unless that is -1, then recolors the controls
     * with the swatch text color, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout linearLayout;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTextRgb);
    }

    /**
     * Preference keys inside AUDIO_PREFERENCES_NAME for the repeat and shuffle modes.
     */
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
}
