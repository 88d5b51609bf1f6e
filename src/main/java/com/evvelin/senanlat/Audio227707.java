/*
 * Runs a playlist screen that lists audio tracks, controls playback through a bound AudioService,
 * and follows broadcasts from that service, from a playlist manager service and from a ringtone
 * service. A list that needs no expansion is built from resource arrays in onCreate. An expandable
 * list is loaded or expanded by Audio227707_PlaylistManager, and PlaylistManagerReceiver picks up
 * the result and passes it through applyNewPlaylist and setupTrackList to the service and the
 * RecyclerView adapter. onStart binds the service and registers the receivers, and onStop undoes
 * both, so service-driven UI updates only arrive between those two calls. Shuffle and repeat modes
 * are stored in shared preferences and copied onto both the activity's playlist and the service's
 * playlist. Context-menu actions set tones through a write-settings step and then a
 * storage-permission step, fetch track info into a dialog, and manage cached downloads.
 */
package com.evvelin.senanlat;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.evvelin.senanlat.Playlist.RepeatMode;
import com.evvelin.senanlat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks for the player control buttons, plus row taps and row context-menu requests from
 * PlaylistAdapter, which is given this instance as both listeners in setupTrackList.
 */
public class Audio227707 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen and only consulted by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean initialSetup = true;

    /**
     * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
     * reads it from the live scroll view, onPrepareDialog reapplies it with a posted scrollTo, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog should show filled-in data. showTrackInfo sets it, and the
     * dialog's OK and cancel handlers clear it. onPrepareDialog fills the views only when it is
     * true. It survives recreation through the bundle, and when it is restored as true onCreate
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The lookup task currently fetching track info. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable so that a recreated activity sees a pending fetch, and onPrepareDialog for the
     * progress dialog starts the lookup for it.
     */
    AudioItem trackInfoItem;
    /**
     * Compared against a stream URI in isNewMetadata and carried through the instance bundle under
     * its own key. Because the field is volatile, a write from another thread becomes visible to
     * the UI thread without extra locking.
     */
    volatile String lastMetadataHtml;
    /**
     * The trackInfo strings hold the texts of the info dialog's sections. In onPrepareDialog a
     * null or empty value hides that section's heading, divider and text.
     */
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;

    private View trackInfoView;
    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog; 2 is the
     * finished info dialog and 3 the indeterminate "getting info" progress dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The list shown by this screen. It can be replaced by the service's own instance when the two
     * match at bind time, or by a list from the playlist manager, so other code must not keep its
     * own copy of the reference.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only on a fresh create without saved state. onServiceConnected or setupTrackList,
     * whichever first sees both a playlist and a bound service, reads it once to decide whether to
     * start track 0 and then clears it.
     */
    private boolean needsInit;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private int toolbarColor;
    /**
     * Tint for active icons and the title and time texts until applyColorTheme replaces it;
     * inactiveIconColor below tints the shuffle and repeat indicators when their mode is off.
     */
    private int toolbarIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean configChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no accent chosen yet, and onCreate then fills in the default accent. Its color name
     * is used as fallback share text when no track text is available.
     */
    int themeColorSource = -1;
    /**
     * Carries the tone action (1 ringtone, 2 notification, 3 alarm) and the track index across the
     * confirm dialogs, the system settings screen and the permission callback. -1 means nothing is
     * pending, and every path that finishes or is declined resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView totalTimeView;
    /**
     * One Toast is reused so that a new hint replaces the previous text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops a second bindService call while a bind is still pending.
     * onStop resets both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These switches gate which row context-menu entries and which options actions appear;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Passed to the playlist manager for load, save and expand, so all three use the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio227707_playlist.json";
    /**
     * True when the track resource arrays describe a list that must be expanded by the manager. It
     * selects manager loading over direct building in onCreate, and enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the blink cycle, flipped on every blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBoundFlag = false;
    private CacheLoader cacheInfo;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Once the service binds, this syncs the UI and reconciles the two playlists. If the service
     * has no list, it receives this screen's list with autoplay off. If the lists match, the
     * activity adopts the service's instance so that both share one object, and the adapter is
     * pointed at it. If the service plays a different list, neither list is changed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose reference holds an AudioService; any other
            // binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs after audioService is assigned because updateSeekBar reads it to enable the bar
            // and read position and duration.
            updateSeekBar();

            // A service that is already paused when the screen binds starts the time blink at
            // once, matching the Paused broadcast handling.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh launch this starts track 0 when the service is stopped, or when it is
                // paused on a different list. For example, a service paused on this same list
                // stays paused. The flag is cleared either way so the check runs once.
                if (needsInit) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    needsInit = false;
                }
            }

            // The indicators follow the stored preferences through getShuffleMode and
            // getRepeatMode, not the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBoundFlag = true;

            // When the cache service connects, it is asked to queue a save to this screen's cache
            // file name.
            cacheService.queueSave("Audio227707_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBoundFlag = false;
            // A lost connection drops the cached cache info together with the bound flag.
            cacheInfo = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. It is started when playback
     * is paused and stopped on Preparing, Playing and Stopped and in onStop, and those places
     * force the view back to visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while playing, by reposting itself on the seek bar.
     * Once the service is no longer playing it stops rescheduling, and updateSeekBar starts it
     * again on the next Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio", plus the "_event" suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        AudioItem itemAt;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            itemAt = playlist.getItem(trackIndex);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);

                // track info
                contextMenu.add(6,
                    trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1,
                    trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2,
                    trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3,
                    trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4,
                    trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text of the form title (first, second, year), where item.artist fills the first
     * slot and item.album the second, and empty parts and their commas are dropped. For example,
     * title "T", artist "A", no album and year "Y" gives "T (A, Y)". Streams get their URI
     * appended after a space. Without a title only the URI is used, and the result is wrapped in
     * the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String album = item.artist;
                String artist = item.album;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the pending action and index first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads them. There are three paths: a confirm dialog when a
     * rationale should be shown, a direct request otherwise, or an immediate tone change when the
     * permission is already granted.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // OK requests the permission with the stored code. Cancel arrives
                                // with a different `which` value and falls to the default branch,
                                // which clears the pending state.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request the permission.
                                    ActivityCompat.requestPermissions(Audio227707.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio227707.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // permission has already been granted. set the ringtone.
            switch (requestCode) {
                // Request codes 1 to 3 map to the three RingtoneManager types; any other code sets
                // nothing and only clears the pending state.
                case 1:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * through as an extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.LOAD", null,
            this, Audio227707_PlaylistManager.class);

        playlistIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        playlistIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);

        startService(playlistIntent);
    }

    /**
     * Static entry points that forward to instance members, so code outside this class can deliver
     * fetched info to the private showTrackInfo or reset the lookup fields.
     */
    static void showStreamInfo(Audio227707 audio, AudioItem item, TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio227707 a) { a.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio227707 a) { a.trackInfoItem = null; }
    static void clearTrackInfoTask(Audio227707 a) { a.trackInfoTask = null; }

    /**
     * Can be reached from a lookup callback, so it clears the task and item fields at once and
     * posts the dialog work to the UI handler. There it closes the progress dialog, builds the
     * section texts and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Checked by reference against the value from TrackInfo2.empty(), which
                    // onPrepareDialog passes when a stream's metadata is not new. Both a null and
                    // that value leave only the title and an empty stream block.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            // A non-empty description is joined to the title with two line
                            // separators, so it shows as a separate paragraph.
                            trackInfoTitle = item.title + newLine + newLine + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text. The remaining lines list
                        // current and unique listeners, peak and maximum listeners and bitrate,
                        // each separated by the platform line separator.
                        trackInfoShoutcast = (info.status != 0
                            ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections; only title, stream block and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL and any other
     * mode reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // update the shuffle mode indicator icon
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, shuffling each when
     * switching on. The service list is shuffled again only when its order differs from the
     * activity list, so when both are the same adopted object it is not shuffled twice. The mode
     * is stored as PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String hint) {
        Playlist servicePlaylist = null;

        // set the shuffle mode, changing the current list's playing index if applicable
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // don't shuffle again if it has the same tracks as the current playlist
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the shuffle mode indicator icon
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences =
            this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end with the active tint, using the plain repeat icon and the
     * repeat-one icon respectively. Any other mode uses the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // update the repeat mode indicator icon
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before the activity's list and the indicator, and the mode is then
     * stored as REPEAT_MODE for getRepeatMode and onPrepareOptionsMenu.
     */
    private void setRepeatMode(RepeatMode repeatMode, String hint) {
        // set the repeat mode, update the current playing index if applicable
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the repeat mode indicator icon
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences =
            this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * The same click listener serves OK and Cancel, which it tells apart by `which`. Dismissing
     * with back or outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The argument is ANDed with isPlaylistActive, so the pause button shows only while the
     * service plays this screen's list. For example, a service playing another list leaves the
     * play button visible even when the caller passes true.
     */
    private void updatePlayPauseButtons(boolean activePlaylist) {
        activePlaylist = activePlaylist && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastMetadataHtml; null yields false.
     */
    private boolean isNewMetadata(String metadata) {
        return metadata != null && !metadata.equals(lastMetadataHtml);
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * step from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // request the permission.
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            Uri packageUri =
                                Uri.parse("package:com.example.ringtonesnokia3310");

                            intent.setData(packageUri);
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * Hands the new list to the service while keeping the service's current track where it can.
     * When the service already had a list that is not equal to the activity's list and does not
     * match the new one, the method returns without touching the service. Otherwise the new list
     * inherits the service's playback state.
     */
    private void applyNewPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist oldLivePlaylist = audioService.getPlaylist();

                if (oldLivePlaylist != null) {
                    Playlist.prepareStateCopy();

                    // keep the service's current track when it plays the same list
                    if (!oldLivePlaylist.isEqualTo(playlist)) {
                        if (!oldLivePlaylist.matches(newPlaylist)) {
                            return;
                        }

                        // The old list's current index is reused when its item is the service's
                        // current item. Otherwise the new list is searched for that item, first by
                        // item and then by URI. For example, old current -1, service item b and
                        // new list [x, a, b] gives index 2.
                        int newIndex = oldLivePlaylist.getCurrentIndex();

                        if (newIndex == -1
                            || !AudioItem.areSame(oldLivePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                            // find current audio service track in new playlist
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                newIndex = newPlaylist.indexOf(serviceItem);

                                if (newIndex == -1) {
                                    newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }

                        // An index of -1 or one outside the new list leaves the new list's own
                        // current index unchanged.
                        if (newPlaylist.isValidIndex(newIndex)) {
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }

                    newPlaylist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Empty or null hints are ignored. The single Toast is created lazily and updated in place.
     */
    private void showToast(String hint) {
        if (hint != null && hint.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(hint);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 means the active color is taken from the toolbar theme's text color, and any other value
     * is used as given. The inactive color starts equal to the active one and becomes the theme's
     * secondary text color when the toolbar theme resolves. Controls and texts get the active
     * color, while shuffle and repeat start inactive until updateShuffleIndicator and
     * updateRepeatIndicator retint them.
     */
    private void applyColorTheme(int currentColor) {
        if (currentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.
                    getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            toolbarIconColor = currentColor;
        }

        inactiveIconColor = toolbarIconColor;

        int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.
                getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarIconColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that ringtones have telephony. Each
     * failure shows a long toast. Only when all pass does it start SetRingtoneService with the
     * item, the playlist folder and the type as extras.
     */
    private void setRingtoneFromTrack(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.
                            makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).
                            show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.
                            makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                            show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.
                makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).
                show();
        }
    }

    /**
     * The current-time view is looked up once and cached; it is the same view that blinkTimer
     * toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the activity list's cursor, then takes the item from the adapter at the same position.
     * When the adapter yields an item and the service is bound, the list is handed over with
     * autoplay off and a play command with TRACK_INDEX is sent through startService. titleView is
     * cleared so the next updateSeekBar fetches the title from the service, and an unbound screen
     * binds with the same intent.
     */
    private void playTrackAt(int pos) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(pos) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent broadcastIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                broadcastIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", pos);
                startService(broadcastIntent);

                titleView = null;
                if (!serviceBound) {
                    // Bind to a service;
                    bindRequested = true;
                    bindService(broadcastIntent,
                        playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is recorded even when no title view is found, so onSaveInstanceState still keeps
     * the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Builds a skeleton playlist with the path, the current modes and the owner class, and
     * publishes it through the manager's static setCurrentPlaylist for the service to pick up. It
     * then sends the resource array ids and file name, asking for a save after expanding. Success
     * arrives as PLAYLIST_EXPANDED and failure as ERROR with ERROR_EXPANDING, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio227707_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio227707/playlist_709048_417767_227707";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio227707_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio227707_track_files);
        expandIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio227707_track_titles);
        expandIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio227707_track_descriptions);
        expandIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio227707_track_types);
        expandIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        expandIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards just rebinds it to the current playlist. It
     * restores the list scroll saved by savePosition under "listIndex" (default 0), then runs the
     * same one-time needsInit start check as onServiceConnected, which covers a service that
     * connected before the playlist existed.
     */
    private void setupTrackList() {
        PlaylistAdapter playlistAdapter;
        SharedPreferences prefs;
        int lastIndex;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                playlistAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio227707);

                recyclerView.setAdapter(playlistAdapter);
            } else {
                playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                lastIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (needsInit && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                needsInit = false;
            }
        }
    }

    /**
     * The stored name wins, and "OFF" is used when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode. The fallback to the playlist,
     * the service and then OFF is reached only when preferences is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences =
            this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String modeName = preferences.getString(
                "REPEAT_MODE", RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences preferences =
            this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String modeName =
                preferences.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible (for
     * example an empty list). With a playlist it also stores its playback state name and current
     * index, and commits synchronously.
     */
    private void savePosition() {
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and this screen's playlist matches the service's list;
     * most service commands and broadcasts are gated on it.
     */
    private boolean isPlaylistActive() {
        boolean active = false;

        if (audioService != null) {
            if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                active = true;
            }
        }

        return active;
    }

    /**
     * The runtime write-settings check only exists from API 23 (M), so older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no refresh item yet, the request is remembered in startProgressWhenReady and replayed
     * in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call because onStop drops it. The bar is enabled only while
     * this list is active. With a track loaded it sets max to the duration, refetches the title
     * when titleView was cleared, shows position and total time (using "0:00" for -1) and starts
     * polling when playing. It then installs the drag listener and syncs the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    // fromUser separates drags from the polling and broadcast setProgress calls,
                    // so programmatic updates never seek. A drag seeks only while the list is
                    // active, but the time text follows the thumb either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }

                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot before sending SAVE, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent =
            new Intent("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.action.SAVE", null,
                this, Audio227707_PlaylistManager.class);

        playlistIntent.putExtra(
            "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        Audio227707_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state on a
     * background thread, and returns whether anything changed. onPostExecute then refreshes the
     * list rows. The owner field must be assigned before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio227707 owner;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object... paramVarArgs) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // When storage is reported unavailable, fileExists stays false, so every entry
                // marked downloaded is reset to not downloaded and counts as a change.
                boolean cleanupCache = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // active playlist is playing
                    boolean activeList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead.
                    // currentItem is only acted on together with activeList, so no row is treated
                    // as current in that case.
                    AudioItem serviceItem = activeList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int maxTracks = owner.playlist.size();

                    for (int i = 0; i < maxTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(serviceItem);

                            if (owner.cacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;

                                    if (cleanupCache) {
                                        fileExists = owner.cacheService != null && uri != null && uri.length() > 0
                                            && new File(owner.cacheService.getFilePath(uri)).exists();
                                    }

                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry is downloaded only when auto download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // track was set to auto download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)) {
                                    // fix track states of old data
                                    if (!activeList || !currentItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's record is then set from the live service state:
                            // streaming, playing or paused. A stopped service leaves it as it is.
                            if (activeList && currentItem) {
                                // update active track's status
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no active playlist service

                    int maxTracks = owner.playlist.size();
                    // Without a bound service only downloaded flags are checked against the files;
                    // playback states are left untouched.
                    for (int i = 0; i < maxTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean fileExists = false;

                            if (owner.cacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (cleanupCache) {
                                        fileExists = owner.cacheService != null && uri != null && uri.length() > 0
                                            && new File(owner.cacheService.getFilePath(uri)).exists();
                                    }

                                    if (!fileExists) {
                                        // mark it as not downloaded
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            return new Boolean(changed);
        }

        /**
         * A cancelled task skips the refresh. The unboxed result decides whether the adapter
         * redraws every row.
         */
        protected final void onPostExecute(Object result) {
            Boolean changedObj = (Boolean) result;

            if (!isCancelled()) {
                if (changedObj && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227707_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes come from the shared activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and an action is pending, the chain moves on to the storage
     * permission; otherwise the pending state is dropped. Every result still goes to super.
     */
    protected void onActivityResult(int arg1, int resultCode, Intent resData) {
        // returning from the write settings screen
        if (arg1 == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(arg1, resultCode, resData);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and starts at its current index, or 0 without a
     * list, with PLAYER_TYPE 0. Pause and stop send service commands. Prev and next go to the
     * service only while this list is active; otherwise they move the local cursor and redraw the
     * rows.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
                // mode rather than the list's field.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 goes straight to
     * super. Handled groups return true, and unknown groups return super's answer from the default
     * branch.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int groupId = item.getGroupId();
        boolean handled;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (groupId) {
                // The tone actions (groups 1 to 3) first need write-settings access and then
                // storage permission, and each stage passes the action code and index on to the
                // next.
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;
                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;
                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                // The info action only records the item and shows the progress dialog;
                // onPrepareDialog for that dialog starts the actual lookup.
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }

                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                // When no share text could be built, the text falls back to the
                                // accent color's name in the listening_to format.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                        getString(R.string.listening_to,
                                            AccentColors.getColorName(this, themeColorSource));
                                }

                                // show share chooser
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.
                                    makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).
                                    show();
                            }
                        } else {
                            Toast.
                                makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).
                                show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                case 14: // play
                    this.playTrackAt(trackIndex);
                    buildEventName();
                    this.getActivityTitleForAnalytics();

                    break;
                case 15: // play
                    this.playTrackAt(trackIndex);
                    buildEventName();
                    this.getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case 16: // pause
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());

                        this.startService(pauseIntent);
                    }

                    break;
                case 17: // stop
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());

                        this.startService(stopIntent);
                    }

                    break;
                // For the current row of the active list, this seeks to 0 and clears the cached
                // progress. For any other row only the cached progress is cleared, and only when
                // the cache service is bound. The rows redraw only if something changed.
                case 18: // reset progress
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressChanged = false;

                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            progressChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            progressChanged = true;
                        }

                        if (progressChanged) {
                            RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // A bound cache service is called directly with autoplay on. Without it, a
                // DOWNLOAD intent with the URI and AUTOPLAY true starts the cache service.
                case 11: // download and play
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                downloadAndPlayIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                    audioItem.uri);
                                downloadAndPlayIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY",
                                    true);
                                this.startService(downloadAndPlayIntent);
                            }

                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    break;
                // Same as download-and-play with autoplay off. Live streams and non-downloadable
                // items are skipped in both.
                case 12: // download
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY",
                                    false);
                                this.startService(downloadIntent);
                            }
                        }
                    }

                    break;
                case 13: // cancel download
                    if (this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Deleting a cached file uses the bound cache service, or a DELETE intent to
                // AudioCacheService when none is bound.
                case 19: // delete cached file
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                    audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores dialog and title state,
     * and then picks the playlist source. When the manager is idle, an expandable list is
     * requested from it, and any other list is built from resource arrays and shown at once. When
     * the manager is busy, the expandable flag is recomputed only on a fresh create, and the
     * refresh animation resumes if the manager is expanding.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        ViewStub titleStub;

        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio227707_activity_title);

        titleStub = (ViewStub) findViewById(R.id.music_controls);
        if (titleStub != null) {
            titleStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // looks up R.id.music_controls and casts the result to LinearLayout.
            titleStub.setInflatedId(View.NO_ID);
            if (titleStub.inflate() == null) {
                titleStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // set a click listener to toggle the shuffle mode
        ImageButton shufflebutton = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (shufflebutton != null) {
            shufflebutton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)
            findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list view
        // itself, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorSource == -1) {
            themeColorSource = AccentColors.defaultAccent(this);
        }

        gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // needsInit is true only for a brand-new activity, so recreation after a rotation never
        // auto-starts track 0.
        needsInit = savedInstanceState == null;

        if (!Audio227707_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio227707_track_types,
                    R.array.Audio227707_track_files);

            // The age limit is 0 when the info dialog was showing or a lookup was pending, and
            // 86400000 ms otherwise.
            if (playlistExpandable) {
                this.needRefreshAction = true;

                // load the playlist, using a 1-day expiration time
                this.loadPlaylist(
                    showingTrackInfo || gettingTrackInfo ? 0l : 86400000l);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio227707/playlist_709048_417767_227707";

                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio227707_track_files,
                    R.array.Audio227707_track_titles,
                    R.array.Audio227707_track_descriptions,
                    R.array.Audio227707_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();

                playlist = loadedExpander.build();

                this.setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio227707_track_types,
                        R.array.Audio227707_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio227707_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        this.applyColorTheme(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, and onPrepareDialog fills it; OK
     * and cancel both clear showingTrackInfo. The progress dialog's cancel aborts the running
     * lookup and removes the dialog, so the next showDialog builds it fresh.
     */
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        switch (i) {
            case TRACK_INFO_DIALOG_ID: // track information
                final LayoutInflater layoutInflater = LayoutInflater.from(this);

                trackInfoView =
                    layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int click) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID: // getting track information
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar when enabled. The refresh item is kept and cached only when
     * needRefreshAction is set, and an animation deferred by startRefreshAnimation starts here.
     * The menu goes to the three-argument super overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup so its callback has no pending item to deliver to.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text unless it is empty or equals no_track, and
     * appends a stream's URI. Without a service track it builds text from the activity list's
     * current item, and it falls back to the accent color name. The shuffle items leave handled
     * false, so super also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    AudioItem audioItem;
                    final String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                            currentTitle);
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        AccentColors.getColorName(this, themeColorSource));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, because setupTrackList restores
                // it when the expanded list arrives.
                savePosition();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // set the shuffle mode
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // set the shuffle mode
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here covers the activity being killed after pausing; configChanging is reset, having
     * been set in onRetainCustomNonConfigurationInstance.
     */
    protected void onPause() {
        super.onPause();

        savePosition();

        configChanging = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills five sections, hiding any that are
     * empty. For the progress dialog it starts the lookup for trackInfoItem, so a restored pending
     * item restarts its fetch after recreation.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        TextView titleView, artistView, yearView,
            albumView, shoutcastView, descriptionView;
        View headingView, lineView;
        ScrollView descriptionScrollView;

        super.onPrepareDialog(dialogId, dialog);

        // add items to track information dialog
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    titleView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    artistView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    albumView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    yearView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            descriptionScrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (descriptionScrollView != null) {
                                // The scroll is posted because the text has only just been set and
                                // the scroll view has not been laid out, so an immediate scrollTo
                                // could not reach the saved offset.
                                descriptionScrollView.post(new Runnable() {
                                    public final void run() {
                                        descriptionScrollView.scrollTo(0, trackInfoScrollY);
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

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem finalItem = trackInfoItem;

            // With no item to look up, the progress dialog's follow-up is posted as
            // Audio227707Closure19.
            if (finalItem == null) {
                if (handler != null) {
                    handler.post(new Audio227707Closure19(this));
                }
            } else {
                // A live stream is fetched with HtmlInfoTask only when isNewMetadata accepts its
                // URI; otherwise the info dialog opens straight away with the empty info value.
                if (finalItem.type.isLiveStream()) {
                    if (isNewMetadata(finalItem.uri)) {
                        trackInfoItem = finalItem;

                        Audio227707Closure16 callback = new Audio227707Closure16(this, finalItem);

                        // get currently playing information
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(finalItem.uri);
                    } else {
                        showTrackInfo(finalItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = finalItem;

                    Audio227707Closure17 callback = new Audio227707Closure17(this, finalItem);

                    // Asset tracks are read through an asset file descriptor, with the playlist
                    // folder prefixed when it is set. For example, folder "music" and uri "a.mp3"
                    // open "music/a.mp3".
                    if (finalItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            String assetUri = finalItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }

                            assetTrackInfoTask.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio227707Closure18(this, finalItem));
                            }
                        }
                    } else {
                        // get track information
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(finalItem.uri);
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ALL_TRACKS and ONE_TRACK marks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem;
        MenuItem setShuffleModeItem;
        ShuffleMode shuffleMode;
        MenuItem repeatMenuItem;
        MenuItem setRepeatMode;
        RepeatMode repeatMode;
        int repeatItemId;

        // add a checkmark to the menu item for the current shuffle mode
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subShuffleMenu = shuffleMenuItem.getSubMenu();
            if (subShuffleMenu != null) {
                shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleModeItem = subShuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    setShuffleModeItem = subShuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (setShuffleModeItem != null) {
                    setShuffleModeItem.setChecked(true);
                }
            }
        }

        // add a checkmark to the menu item for the current repeat mode
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subRepeatMenu = repeatMenuItem.getSubMenu();
            if (subRepeatMenu != null) {
                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                setRepeatMode = subRepeatMenu.findItem(repeatItemId);
                if (setRepeatMode != null) {
                    setRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching tone for the stored track index when the first result is
     * granted; an empty result array means the request was cancelled. The pending state is cleared
     * after every code, including those passed to super.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                // the result arrays are empty if the request was cancelled
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, set the ringtone
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2: // notification sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, set the ringtone
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, set the ringtone
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable lists react here. An EXPANDED status triggers a new expand, SAVED reloads
     * the file with a 24-hour age limit, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio227707_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist, using a 1-day expiration time
                this.loadPlaylist(86400000l);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. trackInfoItem is written only when set, so its
     * absence restores as null. The scroll offset is read from the live dialog only while it is
     * showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastMetadataHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service if
     * it is not running. Each receiver is registered only when its field is null, and onStop
     * unregisters it and nulls the field, so registrations stay paired. updateSeekBar then
     * refreshes the controls from whatever service reference is held.
     */
    protected void onStart() {
        IntentFilter intentFilter;

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent =
                new Intent("com.example.ringtonesnokia3310.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter =
                new IntentFilter("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Stops blinking and saves an expandable list unless the manager is already saving, then
     * cancels the cache task and unbinds. It then unregisters every receiver, drops cached views
     * so the next start looks them up again, and stops the refresh animation.
     */
    protected void onStop() {
        super.onStop();

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // save the playlist if it is expandable
        if (playlistExpandable && !Audio227707_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, so the player background stays as it was; the second color goes to
     * applyColorTheme, where -1 means the theme color.
     */
    protected void onToolbarSwatchReady(int lightVibrantColor, int color) {
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;

            LinearLayout playerLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(color);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless this screen's list is the service's list. STATE_CHANGED
     * parses the state with valueOf, which throws on a missing or unknown name, updates the
     * controls and redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
     * updates the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction;
            String stateString;
            AudioService.PlaybackState state;
            String newTitle;
            String currentTitle;

            intentAction = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(intentAction)) {
                    stateString = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                    intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to "0:00" with the blink stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        // Stopped resets the bar and time, shows the play button, and clears the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // reset the track info unless it shows the "no track" text
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Playing calls updateSeekBar to set the duration and restart polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    currentTitle = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. Real text is blanked while the
                    // service is stopped and the current title is not no_track.
                    if (currentTitle != null && currentTitle.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            currentTitle = "";
                        }
                    } else {
                        currentTitle = getString(R.string.no_track);
                    }

                    setTrackTitle(currentTitle);
                } else if (!"com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.example.ringtonesnokia3310.broadcast.ERROR".equals(intentAction)) {
                    newTitle = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                    if (newTitle != null) {
                        setTrackTitle(newTitle);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's list with the
     * stored modes, reconcile it with the service and rebind the adapter. NOT_LOADED falls back to
     * expanding, and an ERROR with ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction;
            boolean activePlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String status;
            PlaylistStatus playlistStatus;

            intentAction = intent.getAction();

            if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // update playlist and adapter
                activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio227707_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyNewPlaylist(playlist);

                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again through the manager; PLAYLIST_SAVED needs no
                    // handling.
                    savePlaylist();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list restarts the time blink after the reload.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // update playlist and adapter
                activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio227707_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyNewPlaylist(playlist);

                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do once the playlist is saved
            } else if ("com.example.ringtonesnokia3310.Audio227707.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                status = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
