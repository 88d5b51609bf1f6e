/*
 * Runs an audio player screen: a RecyclerView of tracks backed by a Playlist, a control bar (play,
 * pause, previous, next, shuffle, repeat, seek bar) and a per-track context menu. Playback runs in
 * AudioService, which the activity binds in onStart and drives with start intents; it follows the
 * service through broadcasts and gates most UI syncing on isServicePlayingPlaylist. The playlist
 * is either built at once from resource arrays or loaded and expanded by the playlist manager
 * service, whose broadcasts replace `playlist` and pass it on to the service through
 * syncServicePlaylist. Shuffle and repeat modes persist in shared preferences, and list position
 * and playback state are saved on pause. Setting a sound first checks write-settings and storage
 * permissions, then hands the item to SetRingtoneService. Track info is fetched by background
 * tasks and shown through two managed dialogs.
 */
package com.evvelin.senanlat;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.io.File;
import java.io.IOException;

public class Audio227696 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Managed-dialog ids for showDialog/removeDialog. The track-info dialog shows the trackInfo*
     * fields; the "getting" dialog is a progress spinner whose onPrepareDialog starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. Each also serves as the pendingPermissionType
     * value and is mapped back to a RingtoneManager type in requestStoragePermissionThenSet and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, received in onActivityResult. It must
     * stay distinct from the three storage codes above.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared-preference keys. Each stored value is an enum name that is read back with valueOf, so
     * renaming a key or an enum constant breaks values saved earlier.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the status text and the refresh-indicator state survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_IS_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys written into getPreferences by savePosition, next to "listIndex".
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle key that carries lastBadHtml across recreation.
     */
    private static final String LAST_STREAM_THAT_CAUSED_BAD_HTML_RESPONSE = "LastBad7Html";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds. Every use null-checks it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Context-menu actions fall back to sending start intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheRef;
    /**
     * serviceBound is true between connection and unbind or disconnect. bindRequested stops
     * onStart and playTrackAt from binding a second time while a bind is already pending. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Each receiver is registered in onStart and unregistered in onStop; null means it is not
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set when the playlist can be expanded
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state. The first time both playlist and service are
     * present (refreshList or onServiceConnected), track 0 is started if the service is stopped or
     * paused on another list, and the flag is then cleared.
     */
    private boolean freshStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * View references looked up lazily by findViewById. trackTitleView is reset to null in
     * playTrackAt and onStop so that updateSeekBar reloads the now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with the default accent.
     */
    int accentColor = -1;
    /**
     * Type and row index of a set-as-sound request that waits on a permission. -1 means none is
     * pending, and onActivityResult continues only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the text last put in the title view, even when the view was missing. It is saved in
     * the bundle and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the controls. applyColors overwrites both from the toolbar theme or the
     * swatch colour.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    private boolean bindRequested = false;
    /**
     * Gate which context-menu entries are offered and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility applied on the next Blinker tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so posted runnables run there; task
     * callbacks use it to reach dialog and view code.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Content of the track-info dialog, kept in fields so it can be written to the bundle and
     * rebuilt in onPrepareDialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the bundle, and onCreate uses it to tell a
     * fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewHtml. Volatile makes a write from another thread visible to the
     * UI thread.
     */
    volatile String lastBadHtml;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts playback of the track at the given index.
     */
    private void playTrackAt(int index) {
        // The playlist's current index moves before any check, so it stays changed even when the
        // method returns early below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so nothing plays until refreshList has
        // attached an adapter. A null item or an unbound service ends the call without starting
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // The service gets this activity's playlist with start index 0 and autoplay off. The track
        // is chosen by the TRACK_INDEX extra on the play intent, not by startIndex.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes the next updateSeekBar call reload the now-playing text
        // from the service.
        trackTitleView = null;
        // audioService can be non-null while unbound, for example after onServiceDisconnected or
        // onStop. In that case the service is bound again with the same intent; otherwise the seek
        // bar is refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Builds share text for a track, always passed through the listening_to format. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A stream then gets " "
     * plus its URI. If the title is empty, only the URI (or "") is used, and a null item yields
     * the format applied to "".
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one of artist, album or year is
                // present, and it is closed once after whichever of them exist.
                if (hasArtist || hasAlbum || hasYear) {
                    String sep = " (";
                    if (hasArtist) {
                        s += sep + artist;
                        // After the first element is appended, the separator becomes ", ", so
                        // later elements are comma-joined.
                        sep = ", ";
                        if (hasAlbum) {
                            s += sep + album;
                            sep = ", ";
                        }
                        if (hasYear) {
                            s += sep + year;
                        }
                    } else if (hasAlbum) {
                        s += sep + album;
                        sep = ", ";
                        if (hasYear) {
                            s += sep + year;
                        }
                    } else if (hasYear) {
                        s += sep + year;
                    }
                    s += ")";
                }
                if (item.isStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Puts the playlist into the manager's static slot before sending SAVE with the file name, the
     * same hand-off expandPlaylist uses; the call order matters.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.SAVE", null, this,
                Audio227696_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227696_playlist.json");
        Audio227696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or there is no new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareStateCopy();
                // When the service already holds the activity's current playlist, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that doesn't match the new list is left alone: the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's current index. If that is -1 or points at a
                    // different item than the one playing, the playing item is found in the new
                    // list by identity, then by URI; with nothing playing the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An invalid index (for example -1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list, so an empty service always gets the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Package-level static entry points. Other classes in the package can use them to reach the
     * private showTrackInfo and to reset track-info fields on a given instance.
     */
    static void showStreamInfo(Audio227696 audio, AudioItem item, TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio227696 a) { a.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio227696 a) { a.pendingTrackInfoItem = null; }
    static void clearTrackInfoTask(Audio227696 a) { a.trackInfoTask = null; }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Task and pending item are cleared on the calling thread at once; the dialog work is
        // posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the very instance TrackInfo2.empty() returns (a reference
                    // comparison), leaves only the title and blanks the status text, so
                    // onPrepareDialog hides that section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            // A non-empty description follows the title after one blank line,
                            // using the platform line separator.
                            trackInfoTitle = item.title + separator + separator + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. Then listeners, peak, max and
                        // bitrate follow, one per line, built from format resources.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so those dialog sections are hidden. The
                    // scroll position resets to the top before the dialog is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and showing empty info.
     */
    private boolean isNewHtml(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the URL is null or empty; otherwise it checks the
     * file at the path the service reports.
     */
    private boolean isCachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Both buttons share one click callback, which switches on `which`. The cancel listener covers
     * back or outside-touch dismissal, which sends no button click.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestStoragePermissionThenSet(int type, int index) {
        // Stored first because the permission result carries only the request code. The type is
        // itself the request code, and the row index must be remembered separately.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Three paths: permission already granted applies the sound now; a rationale case
            // shows a dialog whose OK issues the request; otherwise the request is issued
            // directly. Declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio227696.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Applies the sound immediately. Types other than the three request codes do nothing,
            // and the pending pair is cleared in every case.
            switch (type) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // OK opens the system write-settings screen for this package. The answer arrives in
        // onActivityResult under PERMISSIONS_REQUEST_WRITE_SETTINGS, and the pending type and
        // index are kept until then.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) there is no write-settings grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Acts on the remembered pendingTrackIndex, and only when the first result is a grant. The
        // pending pair is cleared on every path, including codes passed to super.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The permission is re-checked rather than relying on resultCode. If it is granted and
            // both pending values are set, the flow continues to the storage step; otherwise the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when the service is playing and playing this playlist; exactly one of
        // the two buttons is visible after each call.
        boolean showPause = isPlaying && isServicePlayingPlaylist();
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

    private boolean hasMobileNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE.
        // It gates the ringtone menu entry and the ringtone action.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. Results
     * come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.LOAD", null,
                this, Audio227696_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227696_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showRefreshAction() {
        // If the refresh item exists, the compat helper is applied now and the pending flag
        // cleared. Otherwise the flag is set so onCreateOptionsMenu calls this method again once
        // the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the pending flag whether or not a menu item exists, so a later menu creation
        // won't show the indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service is bound and its list matches this activity's playlist. Receivers,
        // the seek bar and the prev/next buttons only drive the service when this holds.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is kept and its text replaced, so quick successive messages update the
            // visible toast instead of queuing. Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227696_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a playlist shell with path, modes and owner class, but with no addTracks call, unlike
     * the synchronous path in onCreate. It places it in the manager's static slot. The track
     * arrays go as resource ids, and the manager is asked to save afterwards; the answer is a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227696_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio227696/playlist_709048_417767_227696";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist list = expander.build();
        Audio227696_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227696_track_files);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227696_track_titles);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227696_track_descriptions);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227696_track_types);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227696_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows or defers the refresh indicator; it is hidden again on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status, or in onStop.
        showRefreshAction();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * statusText is updated even when the view isn't found, so saved state and later comparisons
     * use the latest text.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION (-1), for example with an empty
            // list, becomes 0. refreshList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are saved only when a playlist
                        // exists. commit() writes synchronously before onPause returns.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.evvelin.senanlat.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.evvelin.senanlat.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.evvelin.senanlat.R.string.alarm_sound);
                break;
            default:
                // Callers pass only the three RingtoneManager types; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and not a ringtone on a device without a phone radio. The first failure shows a
        // long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.evvelin.senanlat.R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.evvelin.senanlat.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type. Its outcome comes back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.evvelin.senanlat.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.evvelin.senanlat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.evvelin.senanlat.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity",
                MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException for a stored
            // string that isn't a constant name and never returns null, so the playlist/service
            // fallback below runs only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity",
                MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Same pattern as getShuffleMode, with OFF as the default for a missing key.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and tints it with highlightColor. Every other
            // mode resets the shuffle drawable and tints it dim.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so ALL_TRACKS ends up
                    // tinted with highlightColor like ONE_TRACK and differs only by drawable.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            // The activity's list is reshuffled on every switch to SHUFFLE; switching to
            // SEQUENTIAL only changes the mode and does not restore order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list gets the same mode even when it is a different playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // the service's list is shuffled too unless it is the same list shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity",
                MODE_PRIVATE);
        // The choice is stored under SHUFFLE_MODE. A toast appears only for a non-empty message,
        // so menu selections (null message) change the mode silently.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through its setter, whereas shuffle writes the service playlist
        // field. Both the playlist and the preference get the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void applyColors(int textColor) {
        // -1 means no swatch colour: highlight is then taken from the toolbar theme's text colour,
        // and if no theme resolves it keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveThemeRef(this, com.evvelin.senanlat.R.attr.toolbar_theme);
            if (theme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            highlightColor = textColor;
        }
        // dimColor falls back to highlightColor and is replaced by the theme's secondary text
        // colour when a toolbar theme resolves.
        dimColor = highlightColor;
        int theme = ThemeUtils.resolveThemeRef(this, com.evvelin.senanlat.R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, theme), highlightColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dim here; updateShuffleIcon and updateRepeatIcon retint them
        // later from the current modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only receives the new playlist, so row
            // views and the click and context-menu listeners stay attached.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio227696));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row saved by savePosition, or 0 if none.
                int newIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(newIndex);
                }
            }
            // Same first-start rule as onServiceConnected. Whichever runs first with both playlist
            // and service present starts track 0 when the service is stopped, or paused on another
            // list, then clears freshStart.
            if (freshStart && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service isn't bound or is on another playlist, and
            // play/pause visibility is not touched on that path.
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // Max becomes the track duration in the service's units. A position of -1 shows 0 and
            // "0:00"; a duration of -1 shows "0:00" as total.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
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
                // While playing, progressUpdater runs one second later and reschedules itself as
                // long as the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set on each call, replacing the previous listener. Only user drags seek, and only
            // while this playlist is playing; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no-op
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // no-op
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon, or removed from the menu
        // altogether.
        if (showShareAction) {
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
        // The refresh item is cached only when refresh is needed. A request deferred earlier by
        // showRefreshAction is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Marks the submenu entry for the stored repeat mode; unknown modes check "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledId = false;
        switch (item.getItemId()) {
            // Share text priority: the service's now-playing text (unless it equals no_track) plus
            // a stream URI; otherwise describeItem of the playlist's current track; otherwise
            // listening_to with the accent colour name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, current);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(com.evvelin.senanlat.R.string.listening_to, AccentColors.getColorName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                handledId = true;
                break;
            }
            // Shuffle cases leave handledId false, so the selection is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; without one nothing
            // changes and super receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledId = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledId = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledId = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledId = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handledId = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledId = true;
                break;
            default:
                break;
        }
        return handledId || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio227696_activity_title);
        // The controls layout is inflated from the stub before any button lookup, since the
        // buttons live in it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AccentColors.defaultAccent(this);
        }
        boolean startingTask = false;
        // Restores the dialog, status and refresh-indicator state. A saved pending item means a
        // metadata fetch was running, which the maxAge choice below uses.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_STREAM_THAT_CAUSED_BAD_HTML_RESPONSE);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                startingTask = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_IS_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Only a creation without saved state counts as a fresh start that may auto-play.
        freshStart = savedInstanceState == null;
        // If the manager is already loading or expanding, no new request is sent. On a fresh start
        // the expandable flag is recomputed, and the refresh indicator is shown while expanding.
        if (Audio227696_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio227696_track_types, R.array.Audio227696_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio227696_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227696_track_types, R.array.Audio227696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist file may be up to 24 hours old: 24 × 60 × 60 × 1000 = 86,400,000
                // ms. The age is 0 when a track-info dialog was showing or a fetch was pending.
                long maxAge = (!showingTrackInfo && !startingTask) ? 24L * 60L * 60L * 1000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays. On a new
                // instance the service isn't bound yet (binding happens in onStart), so auto-play
                // waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio227696/playlist_709048_417767_227696";
                expander = expander.addTracks(this, R.array.Audio227696_track_files, R.array.Audio227696_track_titles, R.array.Audio227696_track_descriptions, R.array.Audio227696_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerRow = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, bannerRow);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyColors to derive colours from the theme until onToolbarSwatchReady supplies
        // one.
        applyColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback state each time the activity leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The blinker is stopped so it stops touching the time view while the activity is stopped.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // The playlist file is written unless the manager is already saving or expanding.
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio227696_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both bind flags so onStart binds again. The receivers are unregistered
        // so broadcasts arriving while stopped don't touch the UI; onStart registers them again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Dropped views are looked up again when needed, and the refresh indicator is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata task is cancelled and the pending item forgotten, so no result is
        // delivered to a destroyed activity. The service reference is cleared last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_STREAM_THAT_CAUSED_BAD_HTML_RESPONSE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is absent and onCreate falls back to 0.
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_IS_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position and the group id is the action, as added in
        // onCreateItemContextMenu. -1 skips straight to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1–3 check write-settings first: if allowed they go to the storage
                // step, otherwise the system screen is requested, which later continues through
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSIONS_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                // Shares describeItem text for the row, with toasts when there is no playlist or
                // no item.
                case 4:
                    if (shareEnabled) {
                        AudioItem trackItem = null;
                        String shareDescription;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                shareDescription = describeItem(trackItem);
                                if (shareDescription.length() == 0) {
                                    shareDescription = getString(R.string.listening_to, AccentColors.getColorName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                // Only stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            boolean isLiveStream = trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a downloadable non-live track with autoplay, through the bound cache
                // service or, if unbound, a DOWNLOAD start intent with the URI and AUTOPLAY
                // extras.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as the previous case but with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    if (true) {
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;
                case 15:
                    if (true) {
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;
                // Pause and stop (17) act only when this row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // For the current track, playback seeks to 0 and stored progress resets; for any
                // other row only stored progress resets, and only with the cache service bound.
                // The list is redrawn whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean dirty = false;
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the row's cached file through the bound service or a DELETE start
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. An EXPANDED status triggers a new expansion; SAVED
        // reloads the file with a 24-hour limit, 24*60*60*1000 = 86,400,000, which fits in an int
        // before widening to long.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio227696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long MAX_AGE = 24 * 60 * 60 * 1000;
                startPlaylistLoad(MAX_AGE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once. bindRequested covers the gap until onServiceConnected sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The service broadcasts state, now-playing text, position, track change and errors;
            // all five go to AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Load, no-load, save, expand and error results from the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Syncs the bar if the service is still bound; otherwise this returns without a seek bar
        // change until the connection calls it again.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour; the text colour is always applied, and -1 there falls
        // back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Toggles the current-time label each tick: the first run hides it, the next shows it. A
     * Paused broadcast starts it; Playing, Stopped and Preparing stop it and force the label
     * visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the activity's playlist to the service and plays its current index, or 0
                // without a playlist. Nothing happens while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    startService.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);
                    startService.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(startService);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous/next go to the service. Otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evvelin.senanlat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.evvelin.senanlat.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The icon toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.evvelin.senanlat.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evvelin.senanlat.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evvelin.senanlat.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evvelin.senanlat.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evvelin.senanlat.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog isn't
                                // treated as open on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the task and removes the dialog only when
                        // a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Each section (artist, album, year, status, description) shows its heading, divider and
        // text only when its text is non-empty; an empty title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after layout; it happens
                            // only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are fetched only when isNewHtml allows it; otherwise empty info is
                // shown at once. Every other item uses a file metadata task.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio227696Closure16 callback = new Audio227696Closure16(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    Audio227696Closure17 callback = new Audio227696Closure17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio227696Closure18(this, audioItem));
                            }
                        }
                    } else {
                        TrackMetadataTask task = new TrackMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio227696Closure19(this));
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group id and the row as item id, which
        // onContextItemSelected decodes. The ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasMobileNetwork()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is bound and playing this activity's
            // playlist.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the highlighted track and its state
                // follow the service.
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
            } else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped service with a real title in place
                // replaces new text with "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is read directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                // An empty service gets this playlist. A matching one is adopted instead, so
                // activity, adapter and service share one instance; a different, non-empty list is
                // left playing.
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(list)) {
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                // Runs after the lists are reconciled so the first-start check sees the final
                // service playlist.
                if (freshStart) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the service and queues a save of its data under this activity's cache file
            // name; disconnect clears the flag and cacheRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio227696_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once a second and reschedules itself only while playing,
            // so it ends after pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: the service follows the new list if it
                // had none or was on the old one.
                boolean servicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio227696_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Stored shuffle and repeat modes override those of the loaded list before it
                    // is synced, shown and saved back.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the playlist is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but with no save call here, since the expand
                // intent asked for saving; the refresh indicator is hidden even when no list
                // arrived.
                boolean servicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio227696_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.ringtonesnokia3310.Audio227696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                    // refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            // no op
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. `activity` must be set before
     * execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio227696 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteFiles = CacheSettings.isStorageAvailable();
                boolean enqueue = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem = null;
                boolean servicePlaylist = false;
                if (activity.audioService != null) {
                    servicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // current is compared against the service's playing item, or against
                    // AudioItem.empty() when the service plays another list.
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared when isStorageAvailable() is false
                                // or the file is missing. With storage available and the file
                                // present, the flag stays.
                                if (cacheItem.downloaded && !(deleteFiles && activity.isCachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded. Otherwise PLAYING or STREAMING entries for any item
                                // that isn't the current one are reset to STOPPED.
                                if (enqueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!servicePlaylist || !current) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                            // The current track of the service's playlist is marked STREAMING,
                            // PLAYING or PAUSED from the service state.
                            if (servicePlaylist) {
                                if (current) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            dirty = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            dirty = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(deleteFiles && activity.isCachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any entry changed; onPostExecute redraws the list only when
            // something changed and the task wasn't cancelled.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!this.isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
