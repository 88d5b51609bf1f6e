/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls plus a seek bar kept
 * in step with the service. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the playlist manager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. The playlist field is the activity's own copy; on connect and on each
 * load it is matched against the service's playlist, and one of the two is adopted so both sides
 * agree on the current track and state. onStart binds the player service and registers the
 * receivers, and onStop undoes both. A per-track context menu offers a track info dialog, sharing,
 * caching actions and setting a track as ringtone, notification or alarm sound after the needed
 * permissions are granted. Shuffle and repeat choices are stored in shared preferences.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes it three times to the adapter's
 * constructor.
 */
public class Audio227693 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean               initialEnabled      = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color received in onToolbarSwatchReady, which also paints it behind the music
     * controls; -1 from the caller leaves it unchanged.
     */
    private        int                   toolbarColor;
    /**
     * Last text sent to the title view through setTrackTitle. It is saved as "StatusText" and
     * compared with the no_track string to decide whether a stopped state should blank the title.
     */
    private        String                statusText;
    /**
     * onStop cancels and clears this task so it stops scanning once the activity is no longer
     * visible.
     */
    private        CacheStateSyncTask    syncTask;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's ScrollView, onCreate restores it, onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 for new content.
     */
    int                   trackInfoScrollY;
    /**
     * The trackInfo* strings hold the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and they are saved and restored with the instance
     * state so the dialog survives recreation.
     */
    String                trackInfoTitle;
    String                trackInfoAlbum;
    String                trackInfoArtist;
    String                trackInfoYear;
    String                trackInfoShoutcast;
    String                trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null from the context menu choice until the
     * lookup ends or is cancelled. It is saved as the "GettingTrackInfo" parcelable so a recreated
     * activity can resume the lookup.
     */
    AudioItem             pendingItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask         infoTask;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals this value skips the network lookup
     * and shows empty info. Volatile so a value written on one thread is seen by another.
     */
    volatile String       lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the tracks must go through the playlist
     * manager; it gates saving in onStop and reloading in onRestart.
     */
    private  boolean           playlistIsExpandable;
    /**
     * True only after a fresh create with no saved state. It is consumed once, by whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service, to decide
     * whether to start track 0.
     */
    private  boolean           needsInitialRefresh;
    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private  boolean           configRetained;
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; set only when needRefreshAction keeps that item,
     * otherwise null.
     */
    private   MenuItem            refreshMenuItem   ;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private   boolean             startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist has to be loaded or
     * expanded by the playlist manager.
     */
    private   boolean             needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * it is saved so the dialog content can be rebuilt after recreation.
     */
    boolean                       showingTrackInfo   ;
    /**
     * The activity's playlist. It can be replaced by the service's matching instance on connect,
     * by a freshly loaded or expanded one from the playlist manager, or built directly in
     * onCreate.
     */
    private   Playlist               playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession                serviceCacheConnection;

    // Theme colors
    int           themeColorIndex = -1;
    /**
     * Initial tint for controls and active indicators until applyThemeColors sets one from the
     * toolbar theme or swatch.
     */
    private int   activeColor     = -536870913;
    /**
     * Tint for indicators whose mode is off; applyThemeColors derives it from activeColor as the
     * theme's secondary text color.
     */
    private int   inactiveColor   = -536870913;

    // Controls
    private TextView     currentTimeView      ;
    /**
     * The view fields in this block are looked up lazily by their setters; onStop clears titleView
     * and seekBar so the next use looks them up again.
     */
    private TextView     titleView            ;
    private TextView     totalTimeView        ;
    private ImageButton  playButton           ;
    private ImageButton  pauseButton          ;
    private SeekBar      seekBar              ;
    /**
     * Root of the track info dialog layout, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View         trackInfoView        ;

    // Service connection
    private AudioService     audioService    ;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart does not issue a second one while the first is pending. onStop
     * resets both.
     */
    private boolean          serviceBound  = false;
    private boolean          serviceBinding = false;
    /**
     * Connection to the player service. On connect it shares one playlist between activity and
     * service and may start the first track on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the binder handed back by bindService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on connect gets the blinking time display at once, since no
            // Paused broadcast may follow.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }
            // If the service holds a non-empty playlist for the same source, the activity adopts
            // the service's instance so both use one object with its current index and state;
            // otherwise the activity's playlist is handed to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio227693.this.playlist.matches(servicePlaylist)) {
                        Audio227693.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Fresh launch only: track 0 starts when the service is stopped, or is paused on a
                // different playlist. A service playing anything, or paused on this very playlist,
                // is left alone so the user's session continues.
                if (needsInitialRefresh) {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
                        playTrack(0);
                    needsInitialRefresh = false;
                }
            }

            // Recolors the shuffle and repeat icons now that the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is dropped; the audioService reference and serviceBinding stay
            // as they are until onStop or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; the activity uses the instance directly when present and
     * falls back to start intents when it is null.
     */
    private ServiceConnection    cacheConnection     = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // On connect the cache service is asked to queue a save of its state under this
            // activity's cache file name.
            audioCacheService.queueSave("Audio227693_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceCacheConnection = null;
        }
    };
    private AudioCacheService            audioCacheService;
    private boolean                     cacheServiceBound;

    /**
     * Replaced in onStart by the player type stored in the preferences.
     */
    private PlayerType         playerType    = PlayerType.STREAM;

    // Receivers
    private AudioServiceReceiver         audioServiceReceiver ;
    private PlaylistManagerReceiver      playlistManagerReceiver ;
    private SetRingtoneReceiver          setRingtoneReceiver   ;

    /**
     * One Toast is created and reused by showToast, so a new message replaces the shown one
     * instead of queuing another toast.
     */
    private Toast                toast                    = null;

    // Context menu
    private boolean              showRingtoneMenu         = true;
    private boolean              showNotificationMenu     = true;
    private boolean              showAlarmMenu            = true;
    private boolean              showShareMenu            = true;
    private boolean              showShareAction          = true;

    /**
     * Context menu group ids: the group id picks the action and the item id carries the playlist
     * index of the row.
     */
    private static final int MENU_RINGTONE                 = 1;
    private static final int MENU_NOTIFICATION_SOUND       = 2;
    private static final int MENU_ALARM_SOUND              = 3;
    private static final int MENU_SHARE                    = 4;
    private static final int MENU_TRACK_INFO               = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY        = 11;
    private static final int MENU_DOWNLOAD_CACHE           = 12;
    private static final int MENU_CANCEL_CACHE             = 13;
    private static final int MENU_PLAY_TRACK               = 14;
    private static final int MENU_RESUME_TRACK             = 15;
    private static final int MENU_PAUSE_TRACK              = 16;
    private static final int MENU_STOP_TRACK               = 17;
    private static final int MENU_RESET_POSITION           = 18;
    private static final int MENU_DELETE_FROM_CACHE        = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO             = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS    = 3;

    // Requests
    private static final int REQUEST_CODE_CHECK_SETTINGS   = 50;

    // Permissions
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE          = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND= 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND       = 3;

    /**
     * A sound assignment waiting for a permission result: request code and playlist index, both -1
     * when nothing is pending.
     */
    private int                  pendingRequestCode     = -1        ;
    private int                  pendingItemIndex       = -1        ;

    // Playback state
    private boolean              blinkOn                  = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; background task
     * callbacks use it to reach the UI.
     */
    private final Handler        handler                  = new Handler();

    // Other state variables
    private int                  lastRotation   = -1;

    // Toggles the current time display while playback is paused
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Starting from blinkOn false, the first tick hides the time and sets blinkOn, the
                // second shows it and clears blinkOn, and so on until stopProgressBlink forces it
                // visible.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Second permission step of setting a sound: if external storage writes are already allowed,
     * the sound is set at once; otherwise the permission is requested, after a rationale dialog
     * when the system asks for one, and onRequestPermissionsResult finishes the work.
     */
    private void handleStoragePermission(int permissionType, int itemIndex) {
        // Stored before any dialog or request, because the result arrives later through a callback
        // that only has these fields.
        pendingRequestCode = permissionType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Any button other than OK, and a cancel below, drop the pending request
                        // so a later result is not applied to a stale index.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio227693.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // The permission type doubles as the request code, so onRequestPermissionsResult
                // can tell which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else {
            // Permission already granted: the type is mapped to a RingtoneManager type and applied
            // now, then the pending state is cleared since no callback will follow.
            switch (permissionType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the largest
     * accepted age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent messageIntent = new Intent("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.LOAD", null,
                Audio227693.this, Audio227693_PlaylistManager.class);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227693_playlist.json");
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(messageIntent);
    }

    /**
     * Builds share text for an item. Without a title only the uri is used; with one, artist, year
     * and album are appended in brackets, and a stream's uri follows. Example: title "Song",
     * artist "A", year "1999", no album, not a stream gives "Song (A, 1999)", which is then
     * wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDesc = item == null ? "" : item.title;
        // An empty title falls back to the uri and skips all metadata; a null item gives an empty
        // description.
        if (itemDesc == null || itemDesc.length() <= 0)
            itemDesc = item == null ? "" : (item.uri == null ||
                    item.uri.length() <= 0 ? "" : item.uri);
        else {
            String artist = item.artist;
            String year = item.year;
            String album = item.album;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            if (hasArtist || hasYear || hasAlbum) {
                itemDesc += " (";
                if (hasArtist) {
                    itemDesc += artist;
                    if (hasYear) itemDesc += ", " + year;
                    if (hasAlbum) itemDesc += ", " + album;
                }
                else if (hasYear) {
                    itemDesc += year;
                    if (hasAlbum) itemDesc += ", " + album;
                }
                else if (hasAlbum) itemDesc += album;
                itemDesc += ")";
            }
            // Streams also carry their address, separated from the title part by one space.
            if (item.isStream()) {
                if (itemDesc.length() > 0)
                    itemDesc += " ";
                itemDesc += item.uri;
            }
        }
        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Static entry points that let the listener and task classes reach this instance's private
     * method and fields without holding more than a reference to the activity.
     */
    static void showStreamInfo(Audio227693 audio, AudioItem item, TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio227693 a) { a.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio227693 a) { a.pendingItem = null; }
    static void clearTrackInfoTask(Audio227693 a) { a.infoTask = null; }

    /**
     * Called when a lookup finishes, possibly off the main thread; it clears the lookup state at
     * once and posts the dialog work to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // No info, or the shared empty instance, shows just the item title with no
                    // stream status block.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty stream description is placed under the title after one blank
                        // line, using the platform line separator.
                        String nl = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; the next lines add current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = info.status != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // This path has no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them; the item's own description fills the description
                    // section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only changes the tint to active and keeps the current drawable; sequential and
     * any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, refreshes the indicator, stores it
     * under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or its order
            // differs from the local one, so a playlist shared with the activity is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode right after reads the new value.
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Off and any other mode show the plain repeat icon with the inactive tint; one-track uses the
     * repeat-one icon and all-tracks the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows refresh progress when the menu item exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Clears the deferred request in every case, so a menu created later does not show progress
     * for finished work.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playing and the service is on this activity's playlist;
     * exactly one of play and pause is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a cache service, a non-empty uri and a file at the cache service's path for
     * that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Null is never new; any other uri is new unless it equals the remembered lastBadHtml value.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step of setting a sound: opens the system screen for modifying settings.
     * The menu id is kept as the pending request code; onActivityResult then continues with
     * handleStoragePermission using that value as the permission type.
     */
    private void requestWriteSettingsPermission(int menuItem, int itemIndex) {
        pendingRequestCode = menuItem;
        pendingItemIndex = itemIndex;

        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the settings page for this package; the outcome returns to
                        // onActivityResult under REQUEST_CODE_CHECK_SETTINGS.
                        requestIntent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                        startActivityForResult(requestIntent, REQUEST_CODE_CHECK_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Takes over the current position from the service playlist when it plays the same source
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service playlist is a
        // different source the method returns before handing anything over, so the service keeps
        // playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareStateCopy();
                // If the service already holds a playlist equal to the old local one, no index is
                // transferred and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item there is the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. Example: index 3 holds a different track,
                    // the current track is found at 5 by uri, so 5 becomes the current index.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else position = -1;
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state, then replaces the service's
                // playlist with startIndex reset.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio227693.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 means take the active color from the toolbar theme's text color, keeping
     * the previous value if no toolbar theme resolves; any other value is used as is. The inactive
     * color is then derived from it, and all controls and both indicators are tinted.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView nowPlayingView = (TextView)findViewById(R.id.track_title);
        if (nowPlayingView != null) nowPlayingView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the active one when their mode is on.
        if (shuffleIndicatorView != null) shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * names an item, the item is not a live stream, and a ringtone is only set on a cellular
     * device; then SetRingtoneService gets the item, the playlist folder and the type. Each
     * failure shows a long toast instead.
     */
    private void setTrackAsSound(int itemIndex, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem currentItem = null;
            if (playlist.isValidIndex(itemIndex)) currentItem = playlist.getItem(itemIndex);
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent messageIntent = new Intent(this, SetRingtoneService.class);
                    messageIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM",
                            currentItem);
                    messageIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    messageIntent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(messageIntent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time and title setters look their view up lazily and skip silently while it is missing
     * from the layout.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text is still saved and compared later.
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Needs the current time view: after stopping the blinker it forces the time visible so a stop
     * during the hidden phase does not leave it blank.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressBlink() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at 0:00, looking the seek bar up if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the stored modes rather than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other row starts playback of that track.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are offered only for a valid index. Each entry uses the action as group id and
        // the row index as item id, which onContextItemSelected reads back; the ringtone entry
        // also needs a cellular device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isCellularPhone())
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227693_activity_title);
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
        // Class names of possible parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the playlist index set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog starts the matching lookup.
                            pendingItem = currentItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_RINGTONE:
                    if (showRingtoneMenu) {
                        // Setting a sound needs both the write-settings permission and storage
                        // access; the first missing one is requested, and its result carries the
                        // flow on to the next step.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(MENU_RINGTONE, itemIndex);
                        }
                        else {
                            handleStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, itemIndex);
                        }
                        else {
                            handleStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, itemIndex);
                        }
                        else {
                            handleStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                case MENU_SHARE:
                    // Share builds text from the item and hands it to any app accepting
                    // text/plain; missing items or playlists show a toast instead.
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String itemDesc = describeItem(audioItem);
                                if (itemDesc.length() == 0)
                                    itemDesc = getString(R.string.listening_to,
                                            AccentColors.getColorName(Audio227693.this, themeColorIndex));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDesc);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        // Live streams and items that cannot be downloaded are skipped. A present
                        // cache service downloads directly; otherwise a DOWNLOAD intent starts it
                        // with autoplay on.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(currentItem.uri, false, true);
                            else {
                                Intent downloadIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Same as download-and-play, but with autoplay off, so the track is
                            // only cached.
                            if (audioCacheService != null)
                                audioCacheService.download(currentItem.uri, false, false);
                            else {
                                Intent downloadIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_CACHE:
                    // Cancelling needs the live cache service instance; with none, nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null)
                            audioCacheService.cancelDownload(currentItem.uri);
                    }
                    break;
                case MENU_PLAY_TRACK:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_RESUME_TRACK:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_TRACK:
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; for other rows the choice does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isSamePlaylist = isActivePlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isSamePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio227693.this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isSamePlaylist = isActivePlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isSamePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio227693.this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service. Rows are redrawn when either happened.
                        boolean isSamePlaylist = isActivePlaylist && playlist.isCurrentIndex(itemIndex);
                        boolean changed = false;
                        if (isSamePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter    recyclerAdapter
                                    = recyclerView.getAdapter();
                            if (recyclerAdapter != null)
                                recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_DELETE_FROM_CACHE:
                    // Deletion goes through the cache service instance when present, else through
                    // a DELETE intent.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
                                        currentItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            } // switch
        }
        else handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is still missing the pending
        // request is dropped, else it continues to the storage permission step with the stored
        // code and index.
        if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingItemIndex != -1)
                handleStoragePermission(pendingRequestCode, pendingItemIndex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, with no
                // playback.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so the choice matches
                // what the indicator shows.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles off, one track, all tracks and back to off, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Sets up controls and list, restores the saved instance state, then builds the playlist from
     * resources or asks the playlist manager to load it, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio227693_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout; if
            // inflation yields nothing the stub is hidden.
            stub.setInflatedId(-1);
            View rv = stub.inflate();
            if (rv == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list needs this RecyclerView; playTrack and the receivers read its adapter without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1)
            themeColorIndex = AccentColors.defaultAccent(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as pending, which changes how
            // old a saved playlist may be below.
            trackInfoPending = pendingItem != null || showingTrackInfo;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialRefresh = savedInstanceState == null;

        // When the manager is not already loading, a playlist that needs no expansion is built
        // directly from the track resource arrays. Otherwise the refresh action is enabled and the
        // saved playlist is loaded with a one-day age limit, or 0 while track info is involved.
        if (!Audio227693_PlaylistManager.isLoading(Audio227693.this)) {
            boolean needsExpansion = playlistIsExpandable =
                Playlist.isExpandable(Audio227693.this, R.array.Audio227693_track_types, R.array.Audio227693_track_files);
            if (!needsExpansion) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio227693.this);
                builder.path = "Audio227693/playlist_709048_417767_227693";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(Audio227693.this, R.array.Audio227693_track_files,
                        R.array.Audio227693_track_titles, R.array.Audio227693_track_descriptions,
                        R.array.Audio227693_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
            else {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
        }
        else {
            // A load is already running: a fresh start computes the flags itself, while a
            // recreation keeps the restored ones; progress shows if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction =
                    playlistIsExpandable = Playlist.isExpandable(Audio227693.this, R.array.Audio227693_track_types,
                            R.array.Audio227693_track_files);
            }
            if (Audio227693_PlaylistManager.isExpanding(Audio227693.this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad.
        AdManager.showAd(Audio227693.this,
               (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Get initial rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When the share action is wanted it is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a load or expansion can happen, and a deferred
        // progress request is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            // The progress dialog is indeterminate; cancelling it cancels the lookup, clears the
            // pending item and removes the dialog so the next request builds a fresh one.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView; onPrepareDialog fills it before each
                // showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo so a recreated activity
                            // does not reopen the dialog.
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
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so late callbacks find
        // no task or service through this activity.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, with a stream's uri appended; without a track it describes the
                // local current item, and with nothing it falls back to text built from the accent
                // color name.
                String who = null;
                if (audioService != null && audioService.hasTrack()) {
                    who = audioService.getNowPlayingText();
                    if (who == null || who.length() <= 0 || who.equals(getString(R.string.no_track)))
                        who = "";
                    else
                        who = getString(R.string.listening_to, who);
                    AudioItem radioInfo = audioService.getCurrentItem();
                    if (radioInfo != null && radioInfo.isStream()) {
                        if (who != null && who.length() > 0)
                            who = who + " ";
                        who = who + radioInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    who = describeItem(playlist.getCurrentItem());
                }
                else who = "";
                if (who == null || who.length() == 0)
                    who = getString(R.string.listening_to,
                            AccentColors.getColorName(Audio227693.this, themeColorIndex));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, who);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio227693.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, then a fresh expansion is started through the
                // playlist manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist; without one they stay unhandled and
                // pass to the superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default: break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Each pause records the list position and playback state.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its text is non-empty and hidden, heading and
            // divider included, otherwise; an empty title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text;
                            // scrolling earlier would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the lookup for the recorded item. Live streams fetch stream metadata unless
            // their uri is not new, in which case empty info is shown at once; assets are opened
            // from the playlist folder; other items are read by uri.
            AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewBadHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        TrackLookupListener listener = new TrackLookupListener(this, currentItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[] { currentItem.uri });
                    }
                    else showTrackInfo(currentItem, TrackInfo2.empty());
                }
                else {
                    pendingItem = currentItem;
                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String filename = currentItem.uri;
                            String base = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so uri "a.mp3" in folder
                            // "x" opens asset "x/a.mp3".
                            if (base != null && !"".equals(base))
                                filename = base + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // fallback for the item is posted to the main thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, currentItem));
                            }
                        }
                    }
                    else {
                        TrackMetadataTask task = new TrackMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] { currentItem.uri });
                    }
                }
            }
            else {
                // No recorded item means nothing to look up, so an error toast is posted.
                if (handler != null)
                    handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode shuffleMode;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = loadShuffleMode();
                menuItem = subMenu.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            int id = R.id.repeat_mode_off;
            if (subMenu != null) {
                final Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // An empty result array means the request was interrupted, and counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case, including unrelated request codes.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for playlists handled by the manager: an expanded playlist is expanded again and a
        // saved one is reloaded with a one-day age limit.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio227693_PlaylistManager.getStatus(Audio227693.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is saved.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts the player service if needed; the binding flag stops another bind while
        // this one is pending.
        if (serviceBound == false && !serviceBinding) {
            serviceBinding = true;
            Intent playerService = new Intent("com.example.ringtonesnokia3310.audio.action.START",
                    null, Audio227693.this, AudioService.class);
            playerService.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE",
                    0);
            bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, and onStop unregisters it and sets it back
        // to null, so registration stays paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio227693.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates the seek bar now; it stays disabled until the service connects and calls
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving.
        if (playlistIsExpandable && !Audio227693_PlaylistManager.isSaving(Audio227693.this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Views are looked up again on next use, and refresh progress is hidden while the activity
        // is not visible.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the title color always
        // goes to applyThemeColors, where -1 means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the stored mode, defaulting to sequential; valueOf throws on a stored name that is no
     * longer a constant. The playlist or service fallback applies only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same as loadShuffleMode for the repeat mode, defaulting to off.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Playlist and tracks

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a local playlist exist and the service's playlist is
        // the same source as the local one.
        return audioService != null
                && playlist != null
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Moves the local selection, then, if the adapter has an item at that index and the service
     * exists, hands the playlist over and sends a play intent for the index. Without a service
     * only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            currentItem = (AudioItem)adapter.getItem(index);
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Cleared so updateSeekBar fetches the new track's title from the service.
                titleView = null;
                // If binding was lost, the play intent itself is reused to bind again, and
                // onServiceConnected refreshes the seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else updateSeekBar();
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist. It copies duration and
     * position, with -1 shown as 0:00, starts the once-a-second updater while playing, and
     * installs a listener that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only changes made by the user seek; progress set by the code is ignored
                        // here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else seekBar.setEnabled(false);
        }
    }

    /**
     * Refreshes position and time, then reposts itself one second later while the service is
     * playing; it stops on its own once playback ends.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Repeat every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * The playlist is handed over through a static setter before the SAVE intent, so the manager
     * finds it when the request arrives.
     */
    private void savePlaylist() {
        Intent messageIntent = new Intent("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.SAVE", null,
                Audio227693.this, Audio227693_PlaylistManager.class);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227693_playlist.json");
        Audio227693_PlaylistManager.setPlaylist(playlist);
        startService(messageIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                    intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopProgressBlink();
                            // A stop blanks the title, unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startProgressBlink();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so the playing marker follows the
                    // service.
                    RecyclerView.Adapter    recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
                else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text sent while stopped is blanked if
                    // the title shows something other than no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays the one the activity had, in which case the service gets the new
                // playlist too.
                boolean isPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio227693_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away; the expanded case below skips
                    // this because the expand request asks the manager to save afterwards.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist restarts the blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or the saved copy was too old, so the tracks are expanded from
                // resources instead.
                expandPlaylist();
            }
            else if ("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio227693_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has ended, so refresh progress is hidden even when no playlist came
                // back.
                hideRefreshItem();
            }
            else if (!"com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.ringtonesnokia3310.Audio227693.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error status while expanding hides refresh progress; other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so only newer versions ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    private boolean isCellularPhone() {
        // A missing telephony service also counts as a phone; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else return false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 from an empty or partly visible list
            // stored as 0, plus the playback state and current index when a playlist exists.
            int currentPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Starts an expansion: a playlist template with path, modes and owner class but no tracks is
     * handed to the manager, together with the resource ids of the track arrays, and the manager
     * is asked to save after expanding.
     */
    private void expandPlaylist() {
        Intent messageIntent = new Intent("com.example.ringtonesnokia3310.Audio227693.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227693_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio227693.this);
        builder.path = "Audio227693/playlist_709048_417767_227693";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio227693_PlaylistManager.setPlaylist(builder.build());
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227693_track_files);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227693_track_titles);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227693_track_descriptions);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227693_track_types);
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227693_playlist.json");
        messageIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(messageIntent);
        // Progress shows now; PLAYLIST_EXPANDED or an expansion error hides it again.
        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only swap its playlist so the list
            // keeps its state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio227693));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int currentPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Scrolls back to the row stored by savePlaybackState, or 0 when none was
                    // stored.
                    layoutManager.scrollToPosition(currentPosition);
                }
            }
            // Same fresh-launch rule as in onServiceConnected; whichever sees both playlist and
            // service first starts track 0 if needed and consumes the flag.
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
                    playTrack(0);
                needsInitialRefresh = false;
            }
        }
    }

    // Brings cache entry states in line with the files on disk and the current playback
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * Outer activity whose fields the task reads from its background thread; it must be set
         * before execute, as doInBackground dereferences it.
         */
        Audio227693 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With storage unavailable, checkFiles is false and every entry marked downloaded
                // is reset, since no file can be confirmed.
                boolean checkFiles = CacheSettings.isStorageAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrentItem only counts together with isActivePlaylist: both branches
                    // below that use it also test that the service plays this playlist.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(checkFiles && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries for downloadable, non-live
                                // items are downloaded again without autoplay.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: streaming,
                            // playing or paused; a stopped service leaves the entry as it is.
                            if (isActivePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file check runs, since no track can be
                    // current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(checkFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // Without a playlist or a cache service nothing can change.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the scan finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }
}
