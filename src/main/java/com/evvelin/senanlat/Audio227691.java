/*
 * Drives a playlist screen for an audio player: it builds or loads a playlist of tracks, shows it
 * in a RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat commands to a bound
 * AudioService through its binder and through start intents. Playback state comes back as
 * broadcasts to AudioServiceReceiver, which updates the title, seek bar, play/pause buttons and a
 * blinking time label. PlaylistManagerReceiver installs playlists that the separate playlist
 * manager service loads, expands or saves. onStart binds and registers the receivers and onStop
 * undoes both, so those receivers and the binding exist only between the two calls. Context-menu
 * actions set a track as ringtone, notification or alarm sound after a chain of permission
 * prompts, share a description, control cache downloads, or open a track-info dialog filled by
 * background tasks.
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
import android.support.v7.app.AlertDialog;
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
 * An activity that plays a playlist of audio tracks.
 */
public class Audio227691 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sessionStarted = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Root of the inflated track-info dialog layout, created in onCreateDialog for dialog 2;
     * onPrepareDialog fills the views inside it and onSaveInstanceState reads the description's
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is saved across recreation and
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. They are filled by fillStreamInfo or the track-info
     * callbacks and saved and restored with the instance state so the dialog survives recreation;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; null when no
     * lookup is pending. It is parcelled into the saved state, and onCreate uses its presence to
     * treat track info as pending.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching track info; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track address recorded as having failed a metadata lookup; hasNewHtml refuses to contact the
     * same address again. Volatile, so a write made on another thread is visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager service
     * must expand instead of one built directly here; it selects the loading path in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state, until the first auto-play decision is made in
     * onServiceConnected or refreshTrackList, whichever first runs with both a playlist and a
     * connected service.
     */
    private boolean freshStart;
    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists, and
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button or a cancel clears it, and it is
     * saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be the very object the service holds, because
     * onServiceConnected adopts the service's playlist when the two match and playTrack hands this
     * one to the service.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Accent colour used in the generic share text; -1 means not yet resolved, and onCreate fills
     * it from the default accent.
     */
    int defaultColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in both means nothing is pending. Each ending of the permission flow resets both
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Tint for active controls and the secondary tint for inactive shuffle and repeat icons;
     * setControlColors overwrites both from the toolbar theme or the swatch's text colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text put in the title view. It is saved with the instance state and compared against
     * the no-track string when deciding whether to clear the title.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; bindRequested stops
     * onStart and playTrack from issuing a second bind while one is already under way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; every use is
     * null-checked because the connection may not have arrived yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When cacheService is null, the download and delete menu actions fall
     * back to start intents for the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass over the playlist that syncs cache flags; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Feature switches for the context-menu entries; each one both adds its entry and guards its
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; otherwise it is removed from the menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Phase of the blink, flipped on every tick of the blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * While paused, each tick of the BlinkTimer alternates the current-time label between visible
     * and invisible. Callers that stop it set the label back to VISIBLE so it cannot stay hidden
     * in the off phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, then re-posts itself on the seek
     * bar every 1000 ms for as long as the service reports playing; once playback stops the chain
     * ends, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        // Not finished yet, schedule it again
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection to the player service. On connect it syncs the seek bar, resumes blinking if
     * paused, reconciles the service's playlist with this one, may start playback on a fresh
     * launch, and refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() returns the live
            // AudioService instance used for direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player is signalled by blinking the elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours, with startIndex 0 and
                // auto-play switched off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service doesn't have a playlist, so send ours to it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has this playlist, so use its data
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Fresh launch: track 0 starts if the player is stopped, or paused on a different
                // playlist; a player paused on this playlist stays paused. freshStart is cleared
                // so refreshTrackList does not repeat the decision.
                if (freshStart == true) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() == true ||
                            (audioService.isPaused() == true && isPlaylistPlaying == false)) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // The indicators are refreshed from the saved preferences now that the service is
            // known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps pointing at the old instance until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; as soon as it connects it queues a save of this screen's
     * cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio227691_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Package-level static helpers that act on a given activity's private fields. The clear and
     * reset helpers return the value they store; for example clearPendingRequestType stores -1 and
     * returns -1.
     */
    static void playFirstTrack(Audio227691 activity) {
        activity.playTrack(0);
    }

    static boolean clearFreshStart(Audio227691 activity) {
        activity.freshStart = false;
        return false;
    }

    static CacheLoader clearCacheSession(Audio227691 activity) {
        activity.cacheSession = null;
        return null;
    }

    /**
     * Fills the track info fields for the given item.
     */
    static void fillStreamInfo(Audio227691 activity, AudioItem audioItem, TrackInfo2 trackInfo) {
        // A null info, or the shared empty instance (compared by reference), leaves only the title
        // and no statistics. Otherwise a non-empty description goes under the title after a blank
        // line: title "Radio" and description "Now: X" give "Radio", two line separators, then
        // "Now: X".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");

            // Shoutcast metadata: the stream title is shown if available
            if (trackInfo.getDescription().length() > 0)
                activity.trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getDescription();
            else
                activity.trackInfoTitle = audioItem.title;

            // Five lines joined by the platform line separator: online or offline (any non-zero
            // status counts as online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.status != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for this kind of info; the description comes from the playlist item itself.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    static boolean access$2600() {
        return true;
    }

    /**
     * Returns true if the cached file of the given track exists.
     */
    static boolean cachedFileExists(Audio227691 activity, String audioItemId) {
        // Short-circuits so the file is only looked up with a connected cache service and a
        // non-empty id; otherwise the answer is false.
        return activity.cacheService != null
                && audioItemId != null
                && audioItemId.length() > 0
                && new File(activity.cacheService.getFilePath(audioItemId)).exists();
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    static void showStreamInfo(Audio227691 activity, AudioItem audioItem, TrackInfo2 trackInfo) {
        activity.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected.
     */
    static void setServicePlaylist(Audio227691 activity, Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist. When the service holds no
        // playlist, the new one is handed over directly with only startIndex reset.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareStateCopy();

                // If the service is playing a playlist other than ours, the new one must match the
                // service's or it is not handed over at all, and the service keeps its own.
                if (!audioServicePlaylist.isEqualTo(activity.playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Chooses the track to keep selected: the service playlist's current index if
                    // that slot holds the service's current item; otherwise the current item is
                    // looked up in the new playlist by item, then by its uri, and -1 if there is
                    // no current item. E.g. index 2 holding the playing item keeps 2; if it
                    // drifted, a uri found at 5 selects 5.
                    int selectedTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (selectedTrackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(selectedTrackIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = activity.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectedTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (selectedTrackIndex == -1)
                                selectedTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedTrackIndex))
                        newPlaylist.setCurrentIndex(selectedTrackIndex);
                }

                // The new playlist takes on the player's current state, so rows built from it
                // reflect what the service is doing.
                newPlaylist.playbackState = activity.audioService.getState();
            }

            // startIndex is reset to 0 whenever this class gives the service a playlist.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    static boolean access$3400() {
        return false;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    static int clearPendingRequestType(Audio227691 activity) {
        activity.pendingRequestType = -1;
        return -1;
    }

    static int clearPendingRequestIndex(Audio227691 activity) {
        activity.pendingRequestIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio227691 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio227691 activity) {
        activity.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio227691 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    static void stopBlinking(Audio227691 activity) {
        // The label is forced visible after stopping, since the blinker may have halted in its
        // hidden phase.
        if (activity.blinker != null && activity.currentTimeView != null) {
            activity.blinker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio227691 activity) {
        // Looks the seek bar up again if onStop dropped the reference, then shows the start
        // position.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    static void startBlinking(Audio227691 activity) {
        // Resumes blinking for a paused player; there is no label check, because the blinker's own
        // runnable skips a missing label.
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    static void updateModeIcons(Audio227691 activity) {
        // Reapplies both indicator icons from the saved modes.
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Creates a description of the current track with all available tags.
     */
    private String describeNowPlaying(AudioItem currentTrack) {
        // Builds "title (album, artist, year)" from the non-empty parts only, appends the uri for
        // streams, and uses the uri alone when there is no title; the result is wrapped in the
        // listening_to string. E.g. title "Song", album "Best", year "1999" gives "Song (Best,
        // 1999)"; with no tags it is just "Song".
        String description = "";

        if (currentTrack != null) {
            description = currentTrack.title;
            if (description != null && description.length() > 0) {
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // For a stream the address is appended after a space, so the shared text includes
                // it.
                if (currentTrack.isStream()) {
                    description += (description.length() > 0)
                            ? " " + currentTrack.uri
                            : currentTrack.uri;
                }
            } else {
                // Untitled tracks are described by their uri, or by an empty text when that is
                // empty too.
                String fileName = currentTrack.uri;
                if (fileName != null && fileName.length() > 0)
                    description = currentTrack.uri;
                else
                    description = "";
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Requests permission to use the external storage if needed
     */
    private void requestRingtonePermission(int soundType, int index) {
        // Store the values so the sound can be set when the permission callback is executed.
        pendingRequestType = soundType;
        // The pending values are kept because the answer arrives later, in
        // onRequestPermissionsResult or through the rationale dialog; soundType also serves as the
        // permission request code.
        pendingRequestIndex = index;

        // The storage permission is checked first; only when it is already granted is the sound
        // set at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions(Audio227691.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other answer abandons the request.
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                // The callback is onRequestPermissionsResult
            }
        } else { // Permission is already granted
            // We can write the sound now
            switch (soundType) {
                // Menu sound types become the codes setAsSound and getSoundTypeName use: 1 stays 1
                // (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm); any other type sets
                // nothing.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }

            // The sound was handled synchronously, so nothing remains pending.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Loads the playlist from a persistent data file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The broadcast receiver is told whether the playlist could be loaded.
        Intent startIntent = new Intent("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.LOAD", null,
                this, Audio227691_PlaylistManager.class);
        // The manager service reads the named JSON file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; maxAgeMillisecs is passed through to it
        // unchanged.
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227691_playlist.json");
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(startIntent);
    }

    /**
     * Shows text-based track info
     *
     * @param audioItem
     * @param trackInfo
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clearing the task and pending item first ends the lookup, so the progress dialog's
        // cancel listener no longer finds a task to cancel.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // Posted to the UI-thread handler so the dialogs are swapped on the main thread: the
            // progress dialog (3) is removed, the fields are filled, and the info dialog (2) is
            // shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    Audio227691.fillStreamInfo(Audio227691.this, audioItem, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Has the HTML changed since we last tried to get the metadata?
     * @param html
     * @return
     */
    private boolean hasNewHtml(String html) {
        // False for a null address or the one recorded in lastBadHtml; any other address counts as
        // new.
        if (html == null || html.equals(lastBadHtml))
            return false;
        else
            return true;
    }

    /**
     * Sets the color of the shuffle indicator
     *
     * @param shuffle Whether or not shuffle mode is enabled
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // Shuffle on gets the primary tint and keeps the current drawable; sequential or any other
        // mode resets the drawable and uses the secondary tint.
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode on player and playlist and persists it
     *
     * @param shuffle       The shuffle mode to set
     * @param toastMessage  The message to show with a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        // Switching to SHUFFLE shuffles our playlist. The service's playlist is shuffled only when
        // we have none or its order then differs from ours, so a playlist object shared with the
        // service is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || audioServicePlaylist.hasSameOrder(playlist) == false))
                audioServicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffle);

        // Save the shuffle mode
        SharedPreferences pref = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat mode indicator
     *
     * @param repeat The repeat mode to set to
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // OFF uses the plain repeat icon in the secondary tint; ONE_TRACK uses the repeat-one icon
        // and ALL_TRACKS the plain icon, both in the primary tint.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeat) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode on the current player and saves it
     *
     * @param repeat       The new repeat mode
     * @param toastMessage The message to show with a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        // The mode is applied to the service and to our playlist, the icon is updated, and the
        // mode is persisted under REPEAT_MODE for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;

        updateRepeatIcon(repeat);

        // Save the repeat mode
        SharedPreferences pref = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a dialog explaining why a permission is needed.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code; a back
        // press or outside tap reaches cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the visibility of the play and pause buttons.
     *
     * @param playing The current playing state of the track
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if this playlist is the one playing
        boolean hide = playing && isPlaylistPlaying();

        // With hide true the play button is GONE and pause is VISIBLE, otherwise the reverse; a
        // service playing some other playlist therefore still leaves play showing here. The
        // buttons are looked up once and cached.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hide == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hide == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a short message, reusing the same toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with blank text and then
        // reused with new text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the control colors to the music controls.
     *
     * @param color The color to use, or -1 to take it from the toolbar theme
     */
    private void setControlColors(int color) {
        // -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve,
        // the previous primaryColor stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to the primary tint and is derived from the toolbar theme
        // and the primary colour when the theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // The transport buttons, title and times take the primary tint; shuffle and repeat start
        // in the secondary tint until their update methods choose a tint per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Sets the current time
     */
    private void setCurrentTime(String text) {
        // The label is found on first use and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets a user-friendly name of the type of sound. This will be the name the user sees.
     *
     * @param type
     * @return
     */
    private String getSoundTypeName(int type) {
        String typeName = null;

        // Codes are the ones setAsSound receives: 1, 2 and 4. Anything else throws
        // IllegalArgumentException, so callers must pass the mapped code and not the menu type 3.
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Sets the title of the track or a status message.
     *
     * @param title The text to be displayed
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title can be restored after
        // recreation.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Start the service to add all the track information to the playlist.
        Intent startIntent = new Intent("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227691_PlaylistManager.class);

        // A playlist with only the path, load mode, saved modes and owner class is registered with
        // the manager before the EXPAND request; the resource arrays sent below supply the files,
        // titles, descriptions and track types.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Audio227691/playlist_709048_417767_227691";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio227691_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227691_track_files);
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227691_track_titles);
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227691_track_descriptions);
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227691_track_types);
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227691_playlist.json");
        // The manager is asked to save after expanding; completion arrives as PLAYLIST_EXPANDED or
        // ERROR in PlaylistManagerReceiver, which hides the progress again.
        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // Show the progress spinner
        showRefreshButton();
    }

    /**
     * Fills the track list.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its click and context-menu
            // listener; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio227691));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore list position from preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scroll position stored by savePreferences, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // On a fresh start, start playing unless this playlist is already paused in the player
            if (freshStart == true && playlist != null && audioService != null) {
                // Same test as in onServiceConnected; whichever path runs first with both a
                // playlist and a service consumes freshStart.
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && isPlaylistPlaying == false)) {
                    playTrack(0); // Start playing!
                }

                freshStart = false; // This is not a fresh start
            }
        }
    }

    /**
     * Saves the list scroll position and the current track.
     */
    private void savePreferences() {
        int firstVisibleItem = 0;

        // Without a layout manager nothing is saved, the player state included. A result of -1 (no
        // fully visible row) is stored as 0.
        if (layoutManager != null) {
            // Save the index of the first visible view in the list
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = (firstVisibleItem == -1) ? 0 : firstVisibleItem;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Stores the playback state name and the current index, which may be -1.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Delegates to the shared checker with the fixed "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id picks the action in
        // onContextItemSelected; an invalid index produces no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry only appears on devices that report a telephony type.
            if (ringtoneEnabled == true && isPhoneDevice() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position); // Start playing!

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * User has selected an item in the context menu.
     * Each group is only handled if its option is enabled.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        // The item id holds the track index given when the menu was built; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound entries first need permission to write system settings, then storage
                    // permission through requestRingtonePermission; both steps store the pending
                    // type and index.
                    if (ringtoneEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled == true) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled == true) {
                        Intent intent = null;
                        String description = "";

                        // Uses the same text format as the share menu item, with the generic
                        // colour-name text as fallback.
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(position);
                            if (currentTrack != null) {
                                description = describeNowPlaying(currentTrack);

                                // Fall back to a generic text
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AccentColors.getColorName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog for the progress dialog reads pendingTrack and
                            // starts the matching info task.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live tracks are cached. A connected cache service
                        // gets the request directly; otherwise a DOWNLOAD start intent carries the
                        // uri and the autoplay flag, true here and false for group 12.
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Pass the track to the cache service
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent startIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                startIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Pass the track to the cache service
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent startIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                startIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs a connected cache service; without one the entry
                            // does nothing.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen track.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop are sent only when the service holds this playlist and
                        // the chosen row is its current track; otherwise the entry is ignored.
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isPlaylistPlaying == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isPlaylistPlaying == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        // Rewind: seeks the player to 0 when this row is playing, and clears the
                        // saved cache progress for the track whenever the cache service is
                        // connected; the list is redrawn only if one of these happened.
                        boolean changed = false;
                        if (isPlaylistPlaying == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes directly through a connected cache service, or else through
                            // a DELETE start intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                startIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result at once, skipping the processed
                    // = true below.
                    return super.onContextItemSelected(item);
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * @return true if the device is a phone, false if it has no telephony
     */
    private boolean isPhoneDevice() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE marks a
        // device as not a phone.
        boolean isPhone = true;

        TelephonyManager tManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            isPhone = false;

        return isPhone;
    }

    private boolean isPlaylistPlaying() {
        // True when the service's playlist matches ours, whether or not audio is playing; controls
        // use it to choose between commanding the service and acting only on this screen.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Returns true if the user has the permission to write settings, or false if not.
     *
     * @return
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) this permission is granted at install time, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Handles the permission callback for setting a sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes are the pending sound types 1 to 3 and map to setAsSound codes 1, 2 and 4.
        // The stored pendingRequestIndex is used, so it must still hold the index saved before the
        // request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset our pending sound request
        pendingRequestType = -1;
        // Reset for every request code, including those passed on to the superclass.
        pendingRequestIndex = -1;
    }

    /**
     * Handles the return from the write settings screen.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. Coming back with the
        // permission resumes the stored request at the storage-permission step; without it the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        // Store the values so the sound can be set after the permission is granted.
        pendingRequestType = soundType;
        pendingRequestIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings
                                // permission; the answer returns in onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Plays a track at the given index
     *
     * @param index The index of the track to play
     */
    private void playTrack(int index) {
        // The index is set on our playlist even when nothing can play. The item comes from the
        // adapter, so refreshTrackList must have installed it; without an adapter item or a
        // connected service no command is sent.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play command goes to the service as a start intent carrying the track index; the
            // same intent is used to bind when not yet bound.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);

            startService(startIntent);

            // Allow the title to be updated again
            titleView = null;

            if (serviceBound == false) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: resync the seek bar, which starts the progress updater again if
                // playing.
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the text of the total time field
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setAsSound(int index, int type) {
        // Requires mounted external storage; the actual work is done in SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    Intent intent;
                    // Live streams cannot be set as a sound; the toast names the sound type
                    // through getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is the ringtone, which is refused on devices without telephony.
                        if (this.isPhoneDevice() == false && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service does the rest of the work
                            intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the type
                            // code.
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio227691_activity_title);

        // The controls are inflated into the stub; NO_ID keeps the ids from the music_controls
        // layout, which onToolbarSwatchReady and the button lookups below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Every transport and mode button routes its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AccentColors.defaultAccent(this);

        boolean trackInfoPending;
        // Restores dialog, title and refresh state from a previous instance. A saved pendingTrack
        // or an open dialog makes trackInfoPending true, which changes the age limit passed to
        // loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a launch without saved state may auto-play.
        freshStart = savedInstanceState == null;

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio227691_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the saved JSON through the manager; others are
            // built at once from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227691_track_types,
                    R.array.Audio227691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a saved playlist up to a day old, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio227691/playlist_709048_417767_227691";
                Playlist.PlaylistExpander filledExpander = playlistExpander.addTracks(this,
                        R.array.Audio227691_track_files,
                        R.array.Audio227691_track_titles,
                        R.array.Audio227691_track_descriptions,
                        R.array.Audio227691_track_types);
                filledExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the list fills at once; playback waits for the service
                // connection.
                playlist = filledExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch the flags cannot come from saved state, so they are worked out
                // from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio227691_track_types, R.array.Audio227691_track_files);
            }
            if (Audio227691_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        setControlColors(-1);
    }

    /**
     * Inflates options menu.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists, and a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true) { // The request was made before the menu item was available
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles a click
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands our playlist to the service and plays its current index (0 without a
            // playlist), so pressing play always switches the service to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0;

                    startIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // With this playlist in the service, prev and next are forwarded to it; otherwise
                // only our own cursor moves and the rows are redrawn, and nothing starts playing.
                if (isPlaylistPlaying() == true) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        // Move within our own playlist and redraw the track list.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying() == true) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    // Move within our own playlist and redraw the track list.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // the new mode.
                Playlist.RepeatMode currentRepeat = getRepeatMode();

                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the track info dialogs.
     *
     * @param id
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 the lookup progress; each is created once and
        // then reused, while onPrepareDialog refills it every time it is shown.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up views
                // inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup and removes the dialog, so the next
                        // lookup builds it afresh; with no task the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (artist, album, year, statistics, description) shows its heading, rule
            // and text only when its string is non-empty; the title falls back to a no-title
            // string.
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                TextView artistText;
                View artistHeading;
                View artistLine;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                TextView albumText;
                View albumHeading;
                View albumLine;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                TextView yearText;
                View yearHeading;
                View yearLine;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                TextView shoutcastText;
                View shoutcastHeading;
                View shoutcastLine;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                TextView descriptionText;
                View descriptionHeading;
                View descriptionLine;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the lookup for pendingTrack: live streams use HtmlInfoTask unless their
            // address is recorded as bad, in which case empty info is shown at once; assets are
            // read through a descriptor; other items go by uri to FileTrackInfoTask. Each task
            // reports to a callback holding this activity and the item.
            final AudioItem fcAudioItem = pendingTrack;
            if (fcAudioItem != null) {
                if (fcAudioItem.type.isLiveStream() == true) {
                    // Only contact the site again if the page is not known to be bad
                    if (hasNewHtml(fcAudioItem.uri) == true) {
                        pendingTrack = fcAudioItem;
                        Audio227691Closure16 htmlInfoCallback = new Audio227691Closure16(this, fcAudioItem);

                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(htmlInfoCallback);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{fcAudioItem.uri});
                    } else {
                        showTrackInfo(fcAudioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = fcAudioItem;
                    Audio227691Closure17 trackInfoCallback = new Audio227691Closure17(this, fcAudioItem);

                    if (fcAudioItem.isAsset() == true) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            // Assets are stored relative to the playlist's audio folder
                            String audioItemFilename = fcAudioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String audioItemPath;
                            // No folder, or an empty one, means the filename is the asset path;
                            // folder "tracks" with "a.mp3" gives "tracks/a.mp3".
                            if (audioFolder == null || "".equals(audioFolder)) {
                                audioItemPath = audioItemFilename;
                            } else {
                                audioItemPath = audioFolder + "/" + audioItemFilename;
                            }

                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(audioItemPath);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio227691Closure18(this, fcAudioItem));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(trackInfoCallback);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] { fcAudioItem.uri });
                    }
                }
            } else {
                // With no track to look up, a handler task is posted instead.
                if (handler != null) {
                    handler.post(new Audio227691Closure19(this));
                }
            }
        }
    }

    /**
     * Gets the current repeat mode
     *
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The saved preference wins, defaulting to OFF; valueOf throws if the stored text is not a
        // RepeatMode name, so only names written by setRepeatMode belong under REPEAT_MODE.
        SharedPreferences pref = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same as getRepeatMode: the PLAYLIST_MODE preference, written by setShuffleMode, defaults
        // to SEQUENTIAL and must hold a ShuffleMode name.
        SharedPreferences pref = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the outstanding lookup keeps its result from being delivered through
        // onPostExecute after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Prepares options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu item for the current shuffle mode setting
        MenuItem shuffleMenuGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuGroupItem != null) {
            SubMenu subMenu = shuffleMenuGroupItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu item for the saved shuffle mode; any mode other than
                // sequential maps to the "on" item.
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuGroupItem != null) {
            SubMenu subMenu = repeatMenuGroupItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = 0;

                // Unrecognised repeat modes fall back to the off item.
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu selections.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String description = "";

                // The currently playing item always goes first
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null &&
                            currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    description = describeNowPlaying(currentTrack);
                }

                // Fall back to a generic text
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AccentColors.getColorName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                processed = true;
                break;
            case R.id.goto_current_track:
                // Only shows a message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; otherwise processed stays false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items leave processed false, so the superclass is also consulted.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                processed = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then asks the manager to rebuild the playlist from
                // the resource arrays.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                break;
        }

        if (processed == false)
            processed = super.onOptionsItemSelected(item);

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track each time the screen leaves the foreground.
        savePreferences();

        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called if an activity has been stopped and is started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status starts a fresh expansion,
        // and SAVED reloads the saved file with 86400000 ms (24 × 60 × 60 × 1000, one day) as the
        // age limit.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio227691_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Save any variables we need for creating the view.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is parcelled so onCreate can treat the interrupted lookup as pending.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo == true &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if it is not running; bindRequested
        // keeps a repeated onStart from binding again before the connection arrives.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            Intent startIntent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Always add the state receivers so we can keep the
        // progress bar updated and ensure play button remains visible.
        if (audioServiceReceiver == null) {
            // Each receiver is registered once here and unregistered in onStop, so broadcasts
            // reach this screen only between those two calls.
            IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");

            filter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Syncs the seek bar at once in case the service is already connected.
        updateSeekBar();
    }

    /**
     * Unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Blinking stops while the screen is not visible; the paused state restarts it on the next
        // connection.
        if (blinker != null) {
            blinker.stop();
        }

        // The playlist is saved through the manager only when it is expandable and the manager is
        // not already saving or expanding.
        if (playlistExpandable == true && Audio227691_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the views are looked up afresh; updateSeekBar, setTrackTitle and resetSeekBar
        // find them again.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means there is no swatch and the background is left as is; the text colour is applied
        // to the controls either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        setControlColors(textColor);
    }

    /**
     * Updates the progress bar.
     */
    private void updateSeekBar() {
        // Always looks the bar up again. It is enabled only when the service holds this playlist;
        // max is the track duration, and a position or duration of -1 shows 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when titleView has been reset, as playTrack does
                    // before a new track.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second updater while playing.
                    if (audioService.isPlaying() == true) {
                        // Call the progress updater again
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags seek the player, and
                // only while this playlist is in the service; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser == true & audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {

                    }
                });

                // The buttons follow the service's playing state, with pause shown only for this
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the refresh progress on the refresh menu item.
     */
    private void showRefreshButton() {
        // Without the menu item yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        // Also drops any deferred progress request.
        startProgressWhenReady = false;
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.action.SAVE",
                null,
                this,
                Audio227691_PlaylistManager.class);

        startIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227691_playlist.json");
        // The playlist to save is handed over through the manager's static holder, not the intent.
        Audio227691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Background pass that reconciles the cache service's per-track flags with the files on
     * storage and with the player's state, returning whether any row changed so onPostExecute can
     * redraw the list. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio227691 activity;

        @Override
        protected void onCancelled() {

        }

        /**
         * Updates the current cache status for all the tracks in the playlist.
         *
         * @param params
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean listItemsChanged;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded flag is cleared when storage is unavailable or the cached file no
                // longer exists.
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    boolean trackIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (trackIsCurrent) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int playlistItemCount = activity.playlist.size();
                    listItemsChanged = false;
                    // isCancelled is checked on every step, so onStop's cancel ends the loop
                    // early.
                    for (int playlistItemIndex = 0;
                         playlistItemIndex < playlistItemCount && isCancelled() == false;
                         playlistItemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistItemIndex);

                        if (audioItem != null) {
                            String audioItemId = audioItem.uri;
                            boolean audioItemIsCurrent = audioItem.isSameAs(currentAudioItem);

                            // Only tracks known to the cache
                            if (activity.cacheService.isCached(audioItemId) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioItemId);

                                // Clear the cached flag if the cached file is gone
                                if (cacheItem.downloaded == true &&
                                        !(cachingEnabled && Audio227691.cachedFileExists(activity, audioItemId))) {
                                    activity.cacheService.setDownloaded(audioItemId, false);

                                    listItemsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued tracks are requested again;
                                // otherwise a PLAYING or STREAMING flag on any row that is not the
                                // current track is reset to STOPPED.
                                if (resumeQueued == true && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!trackIsCurrent || !audioItemIsCurrent)) {
                                    // Only the current track can be playing
                                    activity.cacheService.setStatus(audioItemId,
                                            CacheItem.CacheState.STOPPED);
                                    listItemsChanged = true;
                                }
                            }

                            // The current row takes the live player state: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (trackIsCurrent && audioItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioItemId,
                                                CacheItem.CacheState.STREAMING);
                                        listItemsChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(audioItemId,
                                                CacheItem.CacheState.PLAYING);
                                        listItemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioItemId, CacheItem.CacheState.PAUSED);
                                    listItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only check the cached files
                    int playlistItemCount = activity.playlist.size();
                    listItemsChanged = false;
                    for (int playlistItemIndex = 0;
                         playlistItemIndex < playlistItemCount && !isCancelled();
                         playlistItemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistItemIndex);
                        if (audioItem != null) {
                            String audioItemId = audioItem.uri;

                            if (activity.cacheService.isCached(audioItemId) &&
                                    activity.cacheService.getItem(audioItemId).downloaded &&
                                    !(cachingEnabled && Audio227691.cachedFileExists(activity, audioItemId))) {
                                activity.cacheService.setDownloaded(audioItemId, false);

                                listItemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                listItemsChanged = false;
            }

            return Boolean.valueOf(listItemsChanged);
        }

        /**
         * Refreshes the list if the cache status of any track changed.
         *
         * @param result The result of the asynchronous computation.
         */
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and some row changed.
            boolean listItemsChanged = ((Boolean) result).booleanValue();

            if (isCancelled() == false) {
                if (listItemsChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the module that handles setting ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when the player is using this playlist
            if (isPlaylistPlaying()) {
                if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name must be a PlaybackState constant name; valueOf throws for any
                    // other value, a missing extra included.
                    String stateName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                    intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Preparing shows pause, stops blinking and resets the bar and time to
                            // zero.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Update the progress bar once
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused shows play and starts blinking the time label.
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        case Stopped:
                            // Stopped resets the bar, shows play and clears the title unless it
                            // already shows the no-track text.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the list indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position pushed by the service; 0 if the extra is missing.
                        int position = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Keep the title cleared while the player is stopped
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title until the next title update.
                    String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Installs playlists delivered by the playlist manager service and drives the refresh progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is re-pointed below only
                // if it has no playlist or held one matching the old list.
                boolean updateAudioServicePlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist showPage = Audio227691_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen unchanged.
                if (showPage != null) {
                    playlist = showPage;
                    // The saved repeat and shuffle modes override those stored with the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio227691.setServicePlaylist(Audio227691.this, playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (updateAudioServicePlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes if the service is paused on this list.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is rebuilt by expansion, which reports
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioServicePlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist showPage = Audio227691_PlaylistManager.getCurrentPlaylist();
                if (showPage != null) {
                    playlist = showPage;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio227691.setServicePlaylist(Audio227691.this, playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioServicePlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when no playlist was delivered.
                hideRefreshButton();
            } else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.ringtonesnokia3310.Audio227691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The status must be a PlaylistStatus name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}
