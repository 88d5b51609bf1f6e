package com.evvelin.senanlat;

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
 * The activity is its own click listener for the player controls and its own row click and row
 * context menu listener for PlaylistAdapter. The adapter is built with this in
 * setupPlaylistAdapter, so it calls back into onItemClick and onCreateItemContextMenu.
 */
public class Audio227697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * runs on every showDialog. For PROGRESS_DIALOG, onPrepareDialog is what starts the track info
     * fetch.
     */
    private static final int AUDIO_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of the activity shares one checker. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Latest toolbar swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view is found, saved in the
     * instance state, and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    /**
     * Service obtained from the binder in playerConnection. It is null before the first connection
     * and after onDestroy, which is why almost every use checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheConnection. While cacheService is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent, and the cancel and reset-progress
     * actions do nothing with the cache.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is registered in onStart only when its field is null, and is unregistered and
     * set back to null in onStop. A null field therefore also means the receiver is not
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a sync started for this screen cannot finish after it has
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Information displayed in track info dialog
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    /**
     * infoGenre is saved under the key "TrackInfoYear" and shown in the year row of the dialog.
     * infoComment is saved under "TrackInfoShoutcast" and holds the stream status lines built in
     * showTrackInfo.
     */
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG) so
     * onPrepareDialog knows what to fetch, and cleared when the result is shown or the fetch is
     * cancelled. A non-null value in the saved state tells onCreate that a prompt was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live stream's uri by hasNewHtml. When the two are equal, the stream fetch is
     * skipped and empty info is shown instead. It is saved under "LastBad7Html". volatile makes a
     * write from any thread visible to the UI thread.
     */
    volatile String fetchErrorMessage;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand, rather than one built directly in onCreate. It gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch, meaning no saved state. The first time both the playlist and
     * the service are available, playback starts at track 0 if the service is stopped or is paused
     * on a different playlist, and then the flag is cleared. It is checked in onServiceConnected
     * and in setupPlaylistAdapter because either the service or the playlist may arrive first.
     */
    private boolean refreshPending;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu exists and needRefreshAction keeps the refresh item.
     * startProgressWhenReady remembers a refresh animation request that arrived before the menu
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. It is saved in the instance state so the
     * dialog's content can be rebuilt after a configuration change.
     */
    boolean showTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own playlist
     * object when both hold the same tracks, after which the two share one object.
     */
    private Playlist playlist;
    private CacheTask pendingTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills in the default accent. The share fallback text is built from the
     * colour name for this id.
     */
    int appThemeId = -1;

    /**
     * Request code 1, 2 or 3 (ringtone, notification or alarm, the same values as the context menu
     * group ids) and the playlist index it applies to. -1 in both means nothing is pending. They
     * carry the request across the permission dialog, the system settings screen and the
     * permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Re-read from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the previous one instead of queuing
     * a second toast.
     */
    private Toast toast = null;

    /**
     * Both colours are replaced by applyThemeColors during onCreate. primaryColor tints the active
     * controls and secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and is cleared only in onStop. Together
     * with serviceBound, it stops onStart from binding a second time while a bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the row context menu entries and the share action bar button.
     * onContextItemSelected checks the same flags again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Current phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so everything
     * posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService once the bind completes and reconciles the activity's playlist
     * with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceReference field rather than
            // through a getter on the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar was disabled while no service was known, so it is refreshed as soon as
            // the service arrives.
            updateSeekBar();

            // When the service is already paused on connect, the position starts blinking straight
            // away, as it does when a Paused broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Use the service's playlist when it holds the same tracks, so the current
                    // track is kept.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // startIndex is reset to 0 and auto-play is turned off each time this
                        // activity hands a playlist to the service or adopts the service's
                        // playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // Set the current playlist in the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // This branch covers a playlist that was ready before the service connected.
                // setupPlaylistAdapter covers the opposite order.
                if (refreshPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so the test reads stopped OR (paused AND on a
                    // different playlist). A service paused on this same playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service, so they
            // match the menus.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. Once connected, it asks the service to queue a save of its state
     * to the named data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueSave("Audio227697_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped together with the connection.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    // Flashes the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between visible and invisible. blinkVisible starts
        // false, so the first tick hides the text and the second shows it again. Callers that stop
        // the blinker set the view back to VISIBLE themselves, so it is not left hidden.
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
     * Keeps the seek bar and current time moving. Each run reposts itself 1000 ms later while the
     * service reports playing, so the loop ends by itself at the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position. The text then shows 0:00 while the bar
                    // is given the raw value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing a track. For example, title "Song" with album
     * "A", no artist and year "1999" gives "Song (A, 1999)", and a stream then has " " plus its
     * uri appended. With no title, the uri alone is used, without a suffix, and with neither title
     * nor uri the label is empty. The label is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item == null || item.uri == null || item.uri.length() <= 0)
                trackLabel = "";
            else
                trackLabel = item.uri;
        } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                String suffix = " (";
                if (hasAlbum) {
                    suffix += album;
                    if (hasArtist)
                        suffix += ", " + artist;
                    if (hasYear)
                        suffix += ", " + year;
                } else if (hasArtist) {
                    suffix += artist;
                    if (hasYear)
                        suffix += ", " + year;
                } else if (hasYear) {
                    suffix += year;
                }
                suffix += ")";
                trackLabel = item.title + suffix;
            } else {
                trackLabel = item.title;
            }
            if (item.isStream()) {
                if (trackLabel.length() > 0)
                    trackLabel += " ";
                trackLabel += item.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of the set-sound chain, after write settings are allowed. It records the
     * request, then sets the sound at once if storage write permission is held. Otherwise it asks
     * for the permission, and onRequestPermissionsResult finishes the job using the recorded
     * fields.
     */
    private void applyWithStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due.
            // Otherwise the permission is requested directly with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons of the dialog, so it tells them
                        // apart by which. Any answer other than OK abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pendingRequestCode field, which still holds requestCode
                                // because only a dialog answer or a result callback changes it.
                                ActivityCompat.requestPermissions(Audio227697.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okButtonListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context menu group ids. The pending fields are cleared
            // after this direct path because no permission callback will follow.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.LOAD", null,
                this, Audio227697_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227697_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    // Called by the track info listeners once the information has been fetched.
    static void showStreamInfo(Audio227697 audio, AudioItem item, TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }
    /**
     * Static helpers that take the activity explicitly and reset a single track info field.
     */
    static void resetTrackInfoScroll(Audio227697 a) { a.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio227697 a) { a.trackInfoItem = null; }
    static void clearTrackInfoTask(Audio227697 a) { a.trackInfoTask = null; }

    /**
     * Clears the task and item first so the fetch counts as finished, then does all dialog work in
     * a runnable posted to the main-thread handler, which allows a listener on another thread to
     * call it. The AUDIO_INFO_DIALOG content is built from these fields in onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AudioItem audioItem = item;
                    TrackInfo2 trackInfo = info;
                    // The progress dialog is removed rather than dismissed so the next
                    // showDialog(PROGRESS_DIALOG) builds a fresh one.
                    removeDialog(PROGRESS_DIALOG);
                    // TrackInfo2.empty() is compared by reference with ==. A null result and the
                    // empty result both fall back to the item's own title with no status lines.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        Audio227697.this.infoTitle = audioItem.title;
                        Audio227697.this.infoComment = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String title = trackInfo.getDescription();
                        // A non-empty description goes under the title after a blank line, for
                        // example "Track" + newline + newline + "Description".
                        if (title.length() > 0)
                            Audio227697.this.infoTitle = audioItem.title + newline + newline + trackInfo.getDescription();
                        else
                            Audio227697.this.infoTitle = audioItem.title;
                        // Any non-zero status is shown as online. The remaining lines list current
                        // and unique listeners, peak listeners, maximum listeners and bitrate, one
                        // per line.
                        boolean online = trackInfo.status != 0;
                        Audio227697.this.infoComment = (
                                (online ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + newline
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate)
                        );
                    }
                    // Artist, album and genre are blanked so nothing from a previous track shows,
                    // and onPrepareDialog hides their rows because they are empty.
                    Audio227697.this.infoArtist = "";
                    Audio227697.this.infoAlbum = "";
                    Audio227697.this.infoGenre = "";
                    Audio227697.this.infoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while the flag is true.
                    showTrackInfo = true;
                    showDialog(AUDIO_INFO_DIALOG);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Updates the shuffle mode icon to the appropriate symbol
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator_shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Saves the shuffle mode to the preferences and updates the indicator
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService == null ? null : audioService.getPlaylist());
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder says its order differs
            // from the local playlist, or when there is no local playlist to compare against.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // This preferences file is shared with getShuffleMode, getRepeatMode and setRepeatMode.
        // commit writes it synchronously, so the next getShuffleMode already sees the new value.
        SharedPreferences settings = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the repeat mode icon to the appropriate symbol
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (mode) {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Saves the repeat mode to the preferences and updates the indicator
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to both buttons, and cancelling the dialog goes to the
     * separate cancel listener, so callers must handle the positive button, the negative button
     * and cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * activity's playlist, so playback of some other playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while the current playlist is playing.
        boolean playingCurrent = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri, and also when the uri equals fetchErrorMessage. In that case
     * the stream fetch is skipped and empty info is shown instead.
     */
    private boolean hasNewHtml(String urlString) {
        return (urlString == null ? false : !urlString.equals(fetchErrorMessage));
    }

    /**
     * First step of the set-sound chain when the app may not write system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues the chain on return. Cancel or dismiss abandons it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        goToSettings.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                        startActivityForResult(goToSettings, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okButtonListener, onCancelListener);
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void attachPlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly without any
        // index carry-over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareStateCopy();
                // When the service's playlist differs from the local one, the new playlist must
                // contain the same tracks as the service's playlist, or the hand-over is skipped
                // and the service keeps its own list.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by uri. For example, if the service
                    // plays item X at index 4 of its list and X sits at index 2 of the new list,
                    // the new list's current index becomes 2.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so savePlaylistState
                // records it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored, so callers may pass a message that might be missing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // -1 takes the foreground colour from the toolbar theme.
    private void applyThemeColors(int accentColor) {
        // If the toolbar theme cannot be resolved (id 0), primaryColor keeps its previous value.
        if (accentColor == -1) {
            int id = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (id != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, id));
        } else
            primaryColor = accentColor;
        // secondaryColor equals primaryColor unless a toolbar theme exists, in which case it is
        // that theme's secondary text colour derived from primaryColor.
        secondaryColor = primaryColor;

        // If the toolbar has a theme then fade the icon colour
        int id = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, id), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        playImageView = (ImageView) findViewById(R.id.pause);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        playImageView = (ImageView) findViewById(R.id.prev);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        playImageView = (ImageView) findViewById(R.id.next);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // The indicators start in secondaryColor here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is active.
        playImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playImageView != null)
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        playImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playImageView != null)
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Last step of the set-sound chain. Checks run in order: external storage mounted, playlist
     * present, index valid, track not a live stream, and, for the ringtone type only, the device
     * having a phone radio. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the type, and does the work.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex))
                    audioItem = playlist.getItem(listIndex);

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio. Only TYPE_RINGTONE needs one.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio227697.this, SetRingtoneService.class);
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio227697.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio227697.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view lookup is cached after the first success, so later calls only set the text.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The item is taken from the adapter, not from the playlist, and nothing is played if the
     * adapter returns null. recyclerView must already exist, because it is dereferenced without a
     * check.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(position));

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent goes to the service's own class with the track index as an extra. It
            // is sent with startService before any bind, so the service keeps running when the
            // activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing text again
            // for the new track.
            titleView = null;

            // While unbound, the same play intent is used to bind. onServiceConnected then
            // refreshes the seek bar in place of the direct call below.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lowercases the activity type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return (("Audio").toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to a readable name for the error toasts. Any type other than the
     * three handled ones throws IllegalArgumentException, so callers must pass only those
     * constants.
     */
    private String getTypeName(int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * statusText is recorded before the view lookup, so the saved state keeps the title even while
     * no title view exists.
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
     * Publishes a base playlist (path, load mode, stored shuffle and repeat modes, owner class) to
     * the playlist manager through a static setter, then asks the manager to expand it from the
     * four resource arrays and save the result to the playlist file. The result arrives as
     * PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and either one stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227697_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio227697/playlist_709048_417767_227697";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio227697_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227697_track_files);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227697_track_titles);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227697_track_descriptions);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227697_track_types);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227697_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Builds the adapter on the first call and swaps the playlist into the existing adapter
     * afterwards, so the list keeps its adapter across reloads. The scroll position comes from
     * "listIndex", which savePlaylistState writes to the activity's own preferences, a different
     * file from the mode preferences.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227697));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start from the first track when the service is stopped, or paused on another playlist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Gets the repeat mode stored in the preferences, falling back to the playlist or service
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );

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

    // Gets the shuffle mode stored in the preferences, falling back to the playlist or service
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );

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

    // Saves the list position and the playlist state.
    protected void savePlaylistState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when a single row is taller than the list, so the list then scrolls back to
            // the top on restore.
            if (topItem == -1) {
                topItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);

                    // The playback state and current track are saved only when a playlist exists.
                    // The scroll index is saved either way.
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
     * Many controls use this to choose between commanding the service and only moving the local
     * playlist's cursor. It is false while the service is not connected.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) :
                true);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu does not exist yet, the request is kept in startProgressWhenReady, which is
     * also saved in the instance state. onCreateOptionsMenu calls this method again once
     * refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item isn't available yet, so start once the menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        // The flag is cleared even when there is no menu item, so a deferred start cannot fire
        // after the work has already finished.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. The bar is
     * enabled only while the service plays this activity's playlist, and the progress loop is
     * restarted here whenever the service is playing.
     */
    public void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when no title view is cached.
                    // playTrackAt and onStop clear the cache to force a fresh fetch.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means none is known, and the total time then shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek the service. Progress set by code, such as the
                        // updater or broadcasts, also fires this callback and must not seek back
                        // into the service. While another playlist is playing, the drag moves only
                        // the time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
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
     * The playlist is passed to the manager through a static setter, then the SAVE intent names
     * the file to write. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.action.SAVE", null,
                this, Audio227697_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227697_playlist.json");
        Audio227697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Is the activity a detail activity that should display the detail page in panel 2?
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static checker with the "material" tag.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    applyWithStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // The local playlist is pushed to the service before every play, so play
                    // always starts this screen's list at its current index, or at 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the current indicator without playing the item immediately.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the current indicator without playing the item immediately.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggle indicator
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step shows a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        boolean processedItem = true;
        switch (item.getGroupId()) {
            case 1:  // Ringtone
                if (ringtoneMenuEnabled) {
                    // Each set-sound action first makes sure system settings may be written, then
                    // goes through the storage permission step. The group id doubles as the
                    // request code for both steps.
                    if (canWriteSettings())
                        applyWithStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:  // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        applyWithStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:  // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        applyWithStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case 4:  // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            // When the label is empty, the text falls back to listening_to built
                            // from the accent colour name.
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AccentColors.getColorName(this, appThemeId))
                                    : shareText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:  // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog because
                        // onPrepareDialog(PROGRESS_DIALOG) reads trackInfoItem to decide which
                        // fetch to start.
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 11:  // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live tracks are fetched. The boolean passed last, and
                    // the AUTOPLAY extra, is true here and false for the plain download action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:  // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. Without it, the action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:  // Pause
                // Pause and stop are sent only when the chosen row is the current track of the
                // playlist the service is playing, so a context menu on another row cannot pause
                // unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 18:  // Reset progress
                // For the current track of the playing playlist, the service seeks to 0 and the
                // cached progress is also cleared when possible. For any other track, only the
                // cached progress is cleared, which needs the cache service. The list redraws only
                // if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:  // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                processedItem = super.onContextItemSelected(item);
        }

        return processedItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio227697_activity_title);

        // Inflate the music controls (a ViewStub)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout. If inflation
            // yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize the controls.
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

        // recyclerView is dereferenced here and in several later methods without a null check, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1)
            appThemeId = AccentColors.defaultAccent(this);

        boolean promptWasDisplayed = false;

        if (savedInstanceState != null) {
            // Restore if the user was obtaining more info on a track
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fetchErrorMessage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The prompt counts as displayed if an info fetch was in progress or the info dialog
            // was showing.
            promptWasDisplayed = (trackInfoItem != null ? true : showTrackInfo);

            // Restore the track info stored when the configuration changes
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // The year key holds infoGenre, matching onSaveInstanceState.
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may start playback automatically once the playlist and the service
        // are both ready.
        refreshPending = savedInstanceState == null;

        // When the manager is already loading, for example after a rotation, the activity does not
        // start another load and waits for the manager's broadcast instead.
        if (!Audio227697_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227697_track_types, R.array.Audio227697_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload everything when a track info prompt was showing, otherwise accept a day old list
                loadPlaylist(!showTrackInfo && !promptWasDisplayed ? 86400000L : 0L);
            } else {
                // Load the static playlist from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio227697/playlist_709048_417767_227697";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio227697_track_files,
                        R.array.Audio227697_track_titles,
                        R.array.Audio227697_track_descriptions,
                        R.array.Audio227697_track_types);
                playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                // Built synchronously from the resource arrays, so the adapter can be set up
                // immediately without the playlist manager.
                playlist = playlistExpander.build();

                setupPlaylistAdapter();
            }
        } else {
            // After a configuration change, these flags were already restored from the saved
            // state. Only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio227697_track_types, R.array.Audio227697_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if the playlist is being expanded at this moment.
            if (Audio227697_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case AUDIO_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing when no task is running. Otherwise the dialog is
                        // removed, so the next track info request builds a new one and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is set to show as an action twice, and the second time it also gets its
        // icon. When sharing is hidden, the item is removed from the menu entirely.
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be expanded. A refresh animation
        // requested before the menu existed starts here.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ensure the track info task finishes
        if (trackInfoTask != null) {
            // The task is cancelled after the base onDestroy so it cannot deliver into a destroyed
            // screen. The service binding itself was already released in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getColorName(this, appThemeId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items report not handled, so the base class's onOptionsItemSelected
            // still runs after the mode is set. The repeat items are handled only when a playlist
            // exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll index and current track current even if the
        // process is killed while in the background.
        savePlaylistState();

        // Only reset this flag when we get a pause after resuming
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_INFO_DIALOG:
                if (showTrackInfo && trackInfoView != null) {

                    // Set the title text
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (infoTitle != null && infoTitle.length() > 0)
                            textView.setText(infoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Set the artist text
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set the album text
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoGenre);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set the shoutcast text
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set the description text
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the dialog's views are laid out,
                            // when the restored offset can take effect.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals fetchErrorMessage is not fetched again and
                        // shows empty info at once.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio227697Closure16 listener = new Audio227697Closure16(this, item);
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                            trackInfoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Audio227697Closure17 listener = new Audio227697Closure17(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3", while a null or empty folder opens "a.mp3"
                                // directly.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio227697Closure18(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio227697Closure19(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem =
                        subMenu.findItem(
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        );

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int item;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;

                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(item);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio227697_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress, and the next onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is in progress, and its presence tells onCreate
        // that a prompt was active.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", fetchErrorMessage);

        // Showing track information (automatically reloaded on a config change)
        outState.putBoolean("ShowingTrackInfo", showTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last stored value is not written to the bundle.
        if (showTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoGenre);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Request to bind if it isn't bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. Binding with
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent serviceIntent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Ensure playing text and position moves whilst the activity is running
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        // Register ringtone set receiver
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetIntentFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            ringtoneSetIntentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            ringtoneSetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneSetIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (blinker != null) {
            blinker.stop();
        }

        // Save the current playlist via the playlist manager service.
        if (playlistExpandable && !Audio227697_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any queued cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // serviceBinding is reset as well, so the next onStart can bind again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;

        // Ensure the loading animation stops
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
     * one and is handed to the service. A missing saved playlist triggers expansion. An expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous local playlist. It is true when the service has no playlist or
                // is on that previous list, and false when no service is connected.
                boolean updateSelectedIndex = (audioService == null ?
                        false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The local variable shadows the field, so the field is written through
                // Audio227697.this.
                Playlist playlist = Audio227697_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio227697.this.playlist = playlist;
                    // The stored preference modes override whatever modes were saved in the loaded
                    // file.
                    Audio227697.this.playlist.repeatMode = repeatMode;
                    Audio227697.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylist(Audio227697.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again right away, so the file now holds the
                    // modes just applied.
                    savePlaylist();
                    if (updateSelectedIndex) {
                        audioService.setPlaylist(Audio227697.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist starts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved playlist, the playlist is built by expanding it from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateSelectedIndex = (audioService == null ?
                        false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio227697_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio227697.this.playlist = playlist;
                    Audio227697.this.playlist.repeatMode = repeatMode;
                    Audio227697.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylist(Audio227697.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateSelectedIndex) {
                        audioService.setPlaylist(Audio227697.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expanding has finished so the animation can stop.
                stopRefreshAnimation();

            } else if (!"com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.ringtonesnokia3310.Audio227697.PlaylistManager.broadcast.ERROR".equals(action)) {

                String s = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the service's broadcasts. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw. After any known state,
                // the rows are redrawn so the list's current-track indicator follows the service.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stopping the blink is followed by forcing the time visible again,
                        // because the blink may have left it hidden.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped: {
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
                        // Keep the "no track" text, otherwise clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        // updateSeekBar restarts the once-a-second progress loop, which ended by
                        // itself when playback paused or stopped.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // while the service is stopped, unless the title already shows no_track.
                if (s != null && s.length() != 0) {
                    // If stopped then clear the title as the current track will probably be replayed.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }

                setTrackTitle(s);

            } else if (!"com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that brings the cache's per-track records into line with the files on disk
     * and with what the service is playing. It returns whether any record changed, so
     * onPostExecute can redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio227697 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean load = false;

            // Nothing is done unless both a playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {

                // When isStorageAvailable is false, the file check below is skipped and existing
                // stays false, so every downloaded entry is then marked as not downloaded.
                boolean autoDeleteCachedFiles = CacheSettings.isStorageAvailable();
                boolean autoDownloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, current is an empty item and
                    // playingCurrent is false. No track then qualifies as the current one, which
                    // matters for the STOPPED reset below.
                    AudioItem current = (playingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int maxTracks = activity.playlist.size();
                    for (int i = 0; i < maxTracks; i++) {
                        // Check for interrupts
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String canonicalUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isCached(canonicalUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(canonicalUri);
                                if (cacheItem.downloaded) {
                                    boolean existing = false;
                                    if (autoDeleteCachedFiles && activity.cacheService != null && canonicalUri != null && canonicalUri.length() > 0) {
                                        // Check if file exists.
                                        String savedFileName = activity.cacheService.getFilePath(canonicalUri);
                                        File savedFile = new File(savedFileName);
                                        existing = (savedFile.exists());
                                    }
                                    if (!existing) {
                                        // File doesn't exist so mark the item as not cached
                                        activity.cacheService.setDownloaded(canonicalUri, false);
                                        load = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded only when auto-download is on and
                                // the track is downloadable and not live. Otherwise, a PLAYING or
                                // STREAMING entry that is not the current track of the playing
                                // playlist is reset to STOPPED.
                                if (autoDownloadFiles && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else {
                                    // If not doing the current track should not be playing or streaming any longer
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!(playingCurrent && isCurrent)) {
                                            activity.cacheService.setStatus(canonicalUri, CacheItem.CacheState.STOPPED);
                                            load = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // For example, track 3 streaming in the service gets STREAMING even if
                            // its entry said STOPPED.
                            if ((playingCurrent && isCurrent) && activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(canonicalUri, CacheItem.CacheState.STREAMING);
                                    load = true;
                                } else {
                                    activity.cacheService.setStatus(canonicalUri, CacheItem.CacheState.PLAYING);
                                    load = true;
                                }
                            } else if ((playingCurrent && isCurrent) && activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(canonicalUri, CacheItem.CacheState.PAUSED);
                                load = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the downloaded-file check runs, and playback
                    // states are left untouched.
                    int maxTracks = activity.playlist.size();
                    for (int i = 0; i < maxTracks; i++) {
                        // Check for interrupts
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String canonicalUri = item.uri;
                            if (activity.cacheService.isCached(canonicalUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(canonicalUri);
                                if (cacheItem.downloaded) {
                                    boolean existing = false;
                                    if (autoDeleteCachedFiles && activity.cacheService != null && canonicalUri != null && canonicalUri.length() > 0) {
                                        // Check if file exists.
                                        String savedFileName = activity.cacheService.getFilePath(canonicalUri);
                                        File savedFile = new File(savedFileName);
                                        existing = (savedFile.exists());
                                    }
                                    if (!existing) {
                                        // File doesn't exist so mark the item as not cached
                                        activity.cacheService.setDownloaded(canonicalUri, false);
                                        load = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(load);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
