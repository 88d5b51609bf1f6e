/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, keeping
 * the seek bar, time labels, play/pause buttons and mode indicators in step with that service's
 * broadcasts. The playlist is either built from resource arrays or, when expandable, loaded,
 * expanded and saved by the Audio227689_PlaylistManager service. That service takes intents,
 * answers by broadcast and passes the playlist through its static current-playlist slot.
 * Long-press menus set ringtones through SetRingtoneService after permission checks, share tracks,
 * manage cached downloads or open a track-info dialog. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
 * Acts as the click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener for the PlaylistAdapter rows. onCreate wires the buttons to this instance,
 * and setupTrackList passes it to the adapter.
 */
public class Audio227689 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Reacts to the playback service's broadcasts. It is registered in onStart with a filter for
     * the five service actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Don't do anything unless the playlist is loaded
            // and current.
            if (!isPlaylistPlaying())
            {
                return;
            }
            
            if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateString = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
                intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name. A name that is not a PlaybackState
                // constant makes valueOf throw IllegalArgumentException, and a missing extra makes
                // it throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(playbackStateString))
                {
                    // A new track is starting, so this shows its title, shows the pause button,
                    // stops any pause blink and zeroes the position before the first
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                        
                    // The no-track message is kept if it is showing, but any other title is
                    // blanked. A stopped player therefore shows either that message or nothing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                        
                    case Playing:
                        updateSeekControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        
                    // Paused leaves the play button visible and blinks the current-time label; the
                    // other states call stopBlinking, which makes the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                        
                    default:
                        break;
                }
                
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions use the same units as getDuration, which updateSeekControls sets
                    // as the seek bar maximum. They can therefore be used directly as progress and
                    // formatted as a time.
                    int position = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the no-track string. Otherwise, while the
                // service is stopped, a title other than the no-track message is blanked, matching
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylist, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be worked out before the playlist field is replaced, because it asks
                // whether the service is empty or holds the old playlist. Only in that case is the
                // new playlist pushed into the service below.
                boolean becomeCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Preserve repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read from the activity's shared preferences first, so the user's
                // last choice overrides whatever the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes through the manager's static slot rather than the
                // intent. Null means nothing usable was loaded, and then the broadcast changes
                // nothing.
                Playlist pl = Audio227689_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new playlist to the service, carrying over the service's current
                    // track and playback state. If the service holds a different, non-matching
                    // playlist, it is left untouched.
                    setPlaylistIfChanged(playlist);
                    setupTrackList();
                    updateModeIcons();
                    // Hands the loaded playlist back to the manager to be written, so the modes
                    // applied above are stored with it.
                    savePlaylistFile();
                    if (becomeCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after each setPlaylist call in this class, so
                        // the service never keeps a start index from an earlier playlist.
                        audioService.startIndex = 0;
                    }
                    updateSeekControls();
                    
                    // Without this, a reloaded screen would show a steady time label while the
                    // service is still paused.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays instead. That answer arrives as PLAYLIST_EXPANDED, or as ERROR with an
                // ERROR_EXPANDING status.
                expandPlaylist();
            }
            else if ("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded playlist, but without a save, since the expand
                // intent already asks the manager to save. The seek controls are not updated, and
                // the refresh progress that expandPlaylist started is then hidden.
                boolean becomeCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Preserve repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio227689_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    setupTrackList();
                    updateModeIcons();
                    if (becomeCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs for every PLAYLIST_EXPANDED broadcast, including one where no playlist came
                // back, so the progress indicator does not stay on.
                hideRefreshItem();
            }
            else if ("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion failure needs handling here: it ends the refresh progress that
                // expandPlaylist started. Other statuses are ignored.
                String statusString = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Looks the seek bar up again on every call and enables it only while this playlist is loaded
     * in the service. When a track exists, the maximum becomes the track duration and the progress
     * and labels show the current position; -1 from the service is shown as 0:00. While playing,
     * it posts seekBarUpdater one second later, and that runnable keeps rescheduling itself.
     */
    private void updateSeekControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack and onStop clear trackTitleView, so the title is pulled from the
                    // service only after those calls. setTrackTitleText then caches the view
                    // again.
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second refresh loop. seekBarUpdater stops rescheduling
                        // once playback stops or onStop drops the seek bar reference.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the old one on each call. Only user drags reach the
                // service, and only while this playlist is loaded. setProgress calls made by the
                // broadcasts report fromUser as false, so they never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                
                // Uses the service's actual playing flag, so the buttons are right even before any
                // STATE_CHANGED broadcast arrives after binding.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Exactly one of the two buttons is visible: pause only when the flag says playing and this
     * playlist is the service's. For example, while the service plays a different playlist, this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlaylistPlaying();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Show the play button only when not playing the playlist.
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            // Show the pause button only when playing the playlist.
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        // The view is looked up once and cached; unlike trackTitleView and seekBar, onStop does
        // not clear this reference.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    /**
     * Records the text in statusText even when the view is missing. statusText is saved across
     * recreation, and the receivers compare it with the no-track message.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Unlike updateSeekControls, this keeps a cached seek bar and only zeroes the progress and
     * time label. The maximum and enabled state stay as they were.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }
    
    /**
     * Needs currentTimeView so it can make the label visible again, since a blink may have stopped
     * while the label was hidden. If the label has not been looked up yet, the blink is left
     * running.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean analyticsEnabled = true;
    /**
     * One ParentChecker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Set only by playbackConnection and cleared in onDestroy. Uses are guarded against null,
     * either directly or through isPlaylistPlaying, because broadcasts, clicks and lifecycle calls
     * can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * -1 means no accent has been chosen yet. onCreate replaces it with the default accent, and
     * the share fallback text names that accent's colour.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Holds the ringtone request type (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the settings screen is open; -1 means no request is pending. The dialog,
     * activity-result and permission-result paths reset it to -1 when they finish.
     */
    private int pendingType = -1;
    /**
     * Row position of the pending ringtone request, kept and reset together with pendingType.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Last text put in the title view. It is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private String statusText;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private static final String ANALYTICS_ACTION_CATEGORY = "Audio";
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Becomes true once the connection reports in and false after onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding again while a bind is still pending; onStop clears it together
     * with serviceBound.
     */
    private boolean serviceBindRequested = false;
    
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceReference, so later calls go directly to that object's methods.
            ServiceBinder binder = (ServiceBinder)service;
            //get service
            audioService = (AudioService)binder.serviceReference.get();
            
            serviceBound = true;
            
            updateSeekControls();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this playlist without autoplay. A service already
                // holding a matching playlist keeps its own instance, and this screen adopts it so
                // the list shows the current index and state the service tracks.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // Auto-start on a fresh launch: track 0 plays when the service is stopped, or when
                // it is paused on some other playlist; a paused copy of this playlist stays
                // paused. setupTrackList makes the same check, and whichever runs first with both
                // the playlist and the service present clears firstLaunch.
                if (firstLaunch)
                {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isLoaded))
                        playTrack(0);
                    firstLaunch = false;
                }
            }
            
            // Set the correct repeat mode and shuffle mode.
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Callers check it, and otherwise reach AudioCacheService
     * by starting it with an intent.
     */
    private AudioCacheService cacheService;
    private AudioCacheSession cacheSession;
    
    /**
     * On connect it keeps the cache service and queues a save to its data file; on disconnect it
     * drops the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            //get service
            cacheService = (AudioCacheService)binder.serviceReference.get();
            
            cacheBound = true;
            
            cacheService.queueSave("Audio227689_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Asks the manager service to read the playlist file if it is no older than maxAgeMS. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers an expansion. onCreate passes one day (86,400,000 ms), or 0 while track info
     * is involved; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.LOAD", null,
                this, Audio227689_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227689_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }
    
    /**
     * The manager saves whatever sits in its static slot, so the playlist must be placed there
     * before the SAVE intent starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.SAVE", null,
                this, Audio227689_PlaylistManager.class);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227689_playlist.json");
        Audio227689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Rebuilds the playlist from the track resource arrays. An expander with the saved modes
     * builds the starting playlist, which goes into the manager's static slot, and the EXPAND
     * intent carries the array resource ids and asks for a save afterwards. The refresh progress
     * shown at the end is hidden again by PLAYLIST_EXPANDED or by ERROR with ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227689_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio227689/playlist_709048_417767_227689";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio227689_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227689_track_files);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227689_track_titles);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227689_track_descriptions);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227689_track_types);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227689_playlist.json");
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshItem();
    }
    
    /**
     * Lower-cases the category and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return ANALYTICS_ACTION_CATEGORY.toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio227689_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTION_CATEGORY;
    }
    
    private boolean playlistExpandable;
    private boolean firstLaunch;
    
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    private static final String AC_PREFS_KEY = "com.example.ringtonesnokia3310.AudioActivity";
    private static final String AC_PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String AC_PREFS_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    
    /**
     * Stores the first fully visible row in activity-private preferences; -1, meaning no row is
     * fully visible, becomes 0. setupTrackList reads that row to scroll back to it. With a
     * playlist, the playback state name and current index are stored too. Nothing happens before
     * onCreate has created the layout manager.
     */
    private void savePlaybackPrefs()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped. False while unbound or with no playlist.
     */
    private boolean isPlaylistPlaying()
    {
        boolean result = (audioService != null &&
                          playlist != null &&
                          playlist.matches(audioService.getPlaylist()));
        return result;
    }
    
    /**
     * Before Android M, writing system settings needs no runtime grant, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Returns false without a cache service or with a null or empty uri, so getFilePath is only
     * called with a non-empty uri.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Both buttons share the listener passed as positiveListener, so callers switch on the button
     * constant it receives. Cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * If onCreateOptionsMenu has not yet stored the refresh item, the request is only remembered
     * in startProgressWhenReady. onCreateOptionsMenu calls this method again once the item exists.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.b(refreshMenuItem);
            
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears the deferred request, so a menu created later does not start progress after the
     * work has ended.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Pushes pl into the service. If the service already holds content that differs from this
     * screen's playlist, pl is pushed only when it still matches the service's playlist, and pl's
     * current index is worked out again. The service's index is kept while it still points at the
     * service's current item; otherwise that item is searched for in pl, first as an item and then
     * by uri. For example, if the service reports index 3 but its current item now sits at 5 in
     * the reloaded list, pl gets 5. pl then takes the service's playback state.
     */
    private void setPlaylistIfChanged(Playlist pl)
    {
        if (audioService != null && pl != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareStateCopy();
                // If the Playlist has changed, then make any necessary
                // changes to the currentTrack and other state.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The playlists differ, so the service's playlist stays untouched and pl is
                    // not pushed.
                    if (!servicePlaylist.matches(pl))
                    {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = pl.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = pl.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An item that was not found (-1) leaves pl's own current index unchanged.
                    if (pl.isValidIndex(currentTrack))
                    {
                        pl.setCurrentIndex(currentTrack);
                    }
                }
                pl.playbackState = audioService.getState();
            }
            
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * With -1, the primary colour comes from the toolbar theme's text colour, and keeps its
     * previous value if the theme attribute does not resolve; any other value is used directly.
     * The secondary colour is derived from the theme and the primary colour, or equals the primary
     * colour when there is no theme. Transport controls and labels take the primary colour; the
     * shuffle and repeat indicators take the secondary one.
     */
    private void applyColorTheme(int themeColor)
    {
        int toolbarTheme;
        
        if (themeColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }
    
    /**
     * The active mode (SHUFFLE) takes the primary colour and keeps the current drawable.
     * SEQUENTIAL and any other value reset the drawable and take the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain repeat
     * drawable, both in the primary colour. OFF and any other value use the plain drawable in the
     * secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * The stored name is read with OFF's name as the default, so the fallbacks below run only when
     * the preferences object is null. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AC_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(AC_PREFS_REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    
    /**
     * Same lookup as getRepeatMode, but with SEQUENTIAL as the default and its own preference key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AC_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(AC_PREFS_SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    
    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * name with commit, which writes synchronously, so the next getRepeatMode reads the new value.
     * No toast is shown when toastText is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(AC_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(AC_PREFS_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * Turning shuffle on reorders the local playlist; turning it off only sets the mode field and
     * leaves the current order. When there is no local playlist, the service's list is shuffled
     * without the order check.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        if (pl != null)
        {
            pl.shuffleMode = shuffleMode;
            // Only shuffle the service playlist if it doesn't already share
            // the order of this playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !pl.hasSameOrder(playlist) : true))
            {
                pl.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(AC_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(AC_PREFS_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * Phase of the blink: the next tick shows the label when true and hides it when false, then
     * flips the value.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity, so runnables posted to it run on that thread's looper.
     * showStreamTrackInfo and onPrepareDialog use it to move work there from task callbacks.
     */
    private final Handler handler = new Handler();
    
    /**
     * The runnable only toggles the current-time label. BlinkTimer decides when it runs;
     * startBlinking starts it, and stopBlinking and onStop stop it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service position once a second while playing. A position of -1 resets the label to
     * 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
            {
                return;
            }
            // onStop sets seekBar to null, so a run still pending after that does nothing and the
            // loop ends.
            if (seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Dialog id of the track-info dialog, which onCreateDialog builds from audio_track_info and
     * onPrepareDialog fills.
     */
    private final int CALL_ALBUM_ART = 2;
    /**
     * Item whose info is being looked up. It is non-null while a lookup is pending and is saved
     * under GET_TRACK_INFO, so a recreated activity knows about it.
     */
    AudioItem pendingTrackItem;
    /**
     * Dialog id of the indeterminate progress dialog; preparing it starts the info lookup for
     * pendingTrackItem.
     */
    private final int GET_ALBUM_ART = 3;
    
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState and applied again
     * after the description is set.
     */
    int trackInfoScrollY;
    
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info and menu state that
     * onCreate reads back.
     */
    private final String GET_TRACK_INFO = "GettingTrackInfo";
    private final String LAST_HTML = "LastBad7Html";
    private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String TRACK_INFO_YEAR = "TrackInfoYear";
    private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final String NEED_REFRESH = "NeedRefreshAction";
    private final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final String STATUS_TEXT = "StatusText";
    
    volatile String lastHtml;
    
    /**
     * True from showStreamTrackInfo until the info dialog's OK or cancel. The trackInfo fields
     * below hold the texts the dialog shows, and an empty field hides its section.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    
    /**
     * Inflated content of the info dialog. onPrepareDialog reuses it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    
    /**
     * True for a non-null value different from lastHtml. With lastHtml null, any non-null uri
     * counts as new, and null is never new.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = html != null && !html.equals(lastHtml);
        return newHtml;
    }
    
    /**
     * For a live stream, the title becomes the item title, two line separators and the reported
     * description. The status block reads online when status is non-zero, followed by the listener
     * counts and the bitrate. Without info, or with the shared empty instance (compared by
     * reference), only the title is set and the status block is empty. Artist, album and year are
     * always blanked, so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
    {
        if (info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getDescription().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * The task and pending item are cleared before posting, so cancelling the progress dialog no
     * longer finds a running task. The dialog work is posted to the handler.
     */
    private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // request creates it again.
                    removeDialog(GET_ALBUM_ART);
                    setStreamTrackInfo(item, info);
                    // A new info dialog starts at the top; only a recreated one restores the saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CALL_ALBUM_ART);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Static entry points that let the closure classes reach this activity's track-info members,
     * including the private showStreamTrackInfo.
     */
    static void showStreamInfo(Audio227689 audio, AudioItem item, TrackInfo2 info)
    {
        audio.showStreamTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio227689 a) { a.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio227689 a) { a.pendingTrackItem = null; }
    static void clearTrackInfoTask(Audio227689 a) { a.trackInfoTask = null; }
    
    /**
     * Marks position as current in the playlist. If the adapter has an item there and the service
     * is bound, it hands the service the playlist without autoplay and starts its play action with
     * the track index. trackTitleView is cleared so updateSeekControls reloads the title. Without
     * a binding it binds using the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekControls();
            }
        }
    }
    
    /**
     * Negative positions, which point at no row, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Maps the sound types used by setTrackAsSound to labels: 1 ringtone, 2 notification, 4 alarm.
     * Any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType)
        {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }
    
    /**
     * Checks in order that external storage is mounted, that a playlist and an item at position
     * exist, that the item is not a live stream and, for ringtones (type 1), that the device has
     * telephony. Any failure shows a long toast naming the problem. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem e = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
                if (e != null)
                {
                    if (e.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", e);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    // The request type (1, 2 or 3) doubles as the permission request code.
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        // Stores the request first so the dialog and permission-result callbacks can find it.
        // Without storage permission, a rationale dialog may come first, and the request code
        // equals ringtoneType. With permission already granted, the sound is set at once, and type
        // 3 maps to sound type 4. For example, an alarm request for row 7 becomes
        // setTrackAsSound(7, 4).
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int result) {
                                switch (result)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingType holds the same value as ringtoneType here,
                                        // so the request code still identifies the sound type.
                                        ActivityCompat.requestPermissions(Audio227689.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case 1:
                    setTrackAsSound(position, 1);
                    break;
                    
                case 2:
                    setTrackAsSound(position, 2);
                    break;
                    
                case 3:
                    setTrackAsSound(position, 4);
                    break;
                    
                default:
                    break;
            }
            // The request is complete, so the pending pair is cleared.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Each entry's item id is the row position and its group id is the action;
     * onContextItemSelected reads both back. Nothing is added for an invalid position, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null &&
                playlist.isValidIndex(position))
        {
            AudioItem e = playlist.getItem(position);
            if (e != null)
            {
                menu.setHeaderTitle(e.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Only allow setting as ringtone if placed on a cellular
            // type phone and is allowed in settings.
            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled)
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled)
                menu.add(ALARM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Group ids identify a context menu entry's action; onContextItemSelected switches on them.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP = 11;
    private static final int JUST_DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int DETAIL_CONTEXT_MENU_GROUP = 14;
    private static final int BACKSTACK_CONTEXT_MENU_GROUP = 15;

    private static final int PLAY_ON_FOLLOW_CONTEXT_MENU_GROUP = 16;
    private static final int PLAY_IMMEDIATELY_CONTEXT_MENU_GROUP = 17;
    private static final int RESET_PROGRESS_GROUP = 18;
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU_GROUP = 19;
    
    /**
     * Entries with item id -1 go to the superclass. For the three sound groups, the settings
     * permission is checked first: with it, the storage permission step follows; without it, the
     * settings screen is requested. Every group listed here reports the item as handled, even when
     * its enabled flag is off or nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        switch (item.getGroupId())
        {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsAccess(1, position);
                    }
                }
                handled = true;
                break;
                
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsAccess(2, position);
                    }
                }
                handled = true;
                break;

            case ALARM_CONTEXT_MENU_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsAccess(3, position);
                    }
                }
                handled = true;
                break;
                
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String shareBody = describeTrack(trackItem);
                            if (shareBody.length() == 0)
                            {
                                shareBody = getString(R.string.listening_to, AccentColors.getColorName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
                
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup for it.
            case TRACK_INFO_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem e = playlist.getItem(position);
                    if (e != null)
                    {
                        e.type.isLiveStream();
                        pendingTrackItem = e;
                        showDialog(GET_ALBUM_ART);
                    }
                }
                handled = true;
                break;
                
            // Downloads a downloadable, non-stream item and plays it afterwards. It goes directly
            // through the bound cache service, or starts AudioCacheService with a DOWNLOAD intent
            // when unbound.
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem e = playlist.getItem(position);
                    if (e != null && e.isDownloadable() && !e.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(e.uri, false, true);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", e.uri);
                            cacheIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
                
            // Same as download-and-play, but with autoplay off.
            case JUST_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem e = playlist.getItem(position);
                    if (e != null && e.isDownloadable() && !e.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(e.uri, false, false);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", e.uri);
                            cacheIntent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
                
            // Cancelling needs the bound cache service; without it, nothing happens.
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null && cacheService != null)
                {
                    AudioItem e = playlist.getItem(position);
                    if (e != null)
                    {
                        cacheService.cancelDownload(e.uri);
                    }
                }
                handled = true;
                break;
                
            case DETAIL_CONTEXT_MENU_GROUP:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case BACKSTACK_CONTEXT_MENU_GROUP:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            // Acts only on the row that is the current track of the playlist loaded in the
            // service, and sends the service's pause action.
            case PLAY_ON_FOLLOW_CONTEXT_MENU_GROUP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            
            // Same conditions as the previous group, but sends the stop action.
            case PLAY_IMMEDIATELY_CONTEXT_MENU_GROUP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            
            // For the current track of the loaded playlist, playback seeks to 0 and the cached
            // progress is zeroed too. For any other row only the cached progress is zeroed, which
            // needs the cache service. Rows redraw only when something changed.
            case RESET_PROGRESS_GROUP:
                if (audioService != null &&
                        playlist != null)
                {
                    boolean progressChanged;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressChanged = true;
                    }
                    else
                    {
                        progressChanged = false;
                    }
                    if (progressChanged)
                    {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
                
            // Deletes the item's cached file through the bound cache service, or with a DELETE
            // intent to AudioCacheService when unbound.
            case DELETE_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem e = playlist.getItem(position);
                    if (e != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(e.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", e.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
                    
            default:
                break;
        }
        return handled ? handled : super.onContextItemSelected(item);
    }
    
    /**
     * Builds the listening-to text from the title, then any artist, album and year joined by ", "
     * in parentheses, then, for streams, a space and the uri. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". Without a title, the uri alone is used,
     * and with neither the description is empty. Every case is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        
        if (item == null || item.title == null || item.title.length() == 0)
        {
            if (item == null || item.uri == null || item.uri.length() == 0)
            {
                trackDescription = "";
            }
            else
            {
                trackDescription = item.uri;
            }
        }
        else
        {
           trackDescription = item.title;
                   
           boolean haveArtistInfo = item.artist != null && item.artist.length() > 0;
           boolean haveAlbumInfo = item.album != null && item.album.length() > 0;
           boolean haveYear = item.year != null && item.year.length() > 0;
           if (haveArtistInfo || haveAlbumInfo || haveYear)
           {
               trackDescription += " (";
               if (haveArtistInfo)
               {
                   trackDescription += item.artist;
                   if (haveAlbumInfo)
                       trackDescription += ", " + item.album;
                   if (haveYear)
                       trackDescription += ", " + item.year;
               }
               else
               {
                   if (haveAlbumInfo)
                   {
                       trackDescription += item.album;
                       if (haveYear)
                           trackDescription += ", " + item.year;
                   }
                   else
                   {
                       if (haveYear)
                           trackDescription += item.year;
                   }
               }
               trackDescription += ")";
           }
           if (item.isStream())
           {
               if (trackDescription.length() > 0)
                   trackDescription += " ";
               trackDescription += item.uri;
           }
        }
        
        String result = getString(R.string.listening_to, trackDescription);
        return result;
    }
    
    // Flags for showing the sound menu items.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether share is shown as an action or removed. The other
     * flags gate the context menu entries and their handlers; all are set true here and not
     * reassigned in this class.
     */
    private boolean shareActionEnabled = true;
    
    /**
     * Stores the request and asks the user to open the system screen that grants this app
     * permission to write settings. The result returns to onActivityResult under
     * PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues the request if the grant was given.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsAccess(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingTrackIndex = position;
        
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int result) {
                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    
    /**
     * A swatch of -1 keeps the control bar's background. The title colour goes to applyColorTheme,
     * where -1 again means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout playlistControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playlistControls != null)
            {
                playlistControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyColorTheme(swatchTitleColor);
    }
    
    /**
     * Reads the player type and binds to AudioService with the START action, unless it is already
     * bound or a bind is pending. It then registers the three receivers. Each receiver field is
     * null exactly when its receiver is unregistered, so repeated starts do not register twice and
     * onStop's unregister calls match.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Create and bind to the AudioService, if not already connected to one.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            
            Intent playIntent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // Create intent filter for receiving updates from the playlist
            // service when playback is in progress.
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.ringtonesnokia3310.Audio227689.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
        // Update the seek bar controls and the play/pause button appearance.
        updateSeekControls();
    }
    
    /**
     * Inflates the control bar, wires the buttons and the list, and restores track-info and menu
     * state from a saved bundle. It then gets the playlist: an expandable one is loaded through
     * the manager unless the manager is already busy, and a fixed one is built at once from
     * resource arrays. The display rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio227689_activity_title);
        
        ViewStub playlistControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (playlistControlsStub != null)
        {
            playlistControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id instead of taking the stub's id.
            playlistControlsStub.setInflatedId(ViewStub.NO_ID);
            View controls = playlistControlsStub.inflate();
            if (controls == null)
            {
                playlistControlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        // Set up listeners for the shuffle and repeat indicators.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        
        // The layout must contain the recycler view, because code such as playTrack reads
        // listView's adapter without a null check.
        listView = (RecyclerView)findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1)
        {
            themeIndex = AccentColors.defaultAccent(this);
        }
        
        boolean gettingTrackInfo;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            
            lastHtml = savedInstanceState.getString(LAST_HTML);
            
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GET_TRACK_INFO);
            
            // A restored pending item or an open info dialog means track info was in progress,
            // which makes the load below use a maximum age of 0 instead of one day.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            
            trackInfoTitle    = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum    = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist   = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear     = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }
        
        // Only a fresh start without saved state may auto-play; recreation after a configuration
        // change leaves playback alone.
        firstLaunch = savedInstanceState == null;
        
        // A load or expansion still running in the manager will answer through the receiver, so no
        // new request is sent while it runs.
        if (!Audio227689_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227689_track_types,
                    R.array.Audio227689_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo &&
                        !gettingTrackInfo ?
                        ONE_DAY_MILLISECS :
                        0L);
            }
            else
            {
                // Non-expandable playlists skip the manager: tracks come straight from the
                // resource arrays, with the saved modes.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio227689/playlist_709048_417767_227689";
                
                Playlist.PlaylistExpander tracksExpander = expander
                    .addTracks(this, R.array.Audio227689_track_files,
                            R.array.Audio227689_track_titles,
                            R.array.Audio227689_track_descriptions,
                            R.array.Audio227689_track_types);
                
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                    
                playlist = tracksExpander.build();
                
                setupTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh activity that finds the manager busy still has to work out whether the
                // playlist is expandable; a recreated one got that from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227689_track_types,
                        R.array.Audio227689_track_files);
            }
            
            // If the task really is still running, show loading progress
            // on the refresh item.
            if (Audio227689_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        applyColorTheme(-1);
    }
    
    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It scrolls to the row
     * saved by savePlaybackPrefs (0 if none). On a fresh launch it starts track 0 when the service
     * is stopped or paused on another playlist, the same check onServiceConnected makes.
     */
    private void setupTrackList()
    {
        if (listView == null)
            return;
        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227689));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        if (firstLaunch && playlist != null && audioService != null)
        {
            boolean isLoaded = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isLoaded))
            {
                playTrack(0);
            }
            firstLaunch = false;
        }
    }
    
    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service while this playlist is loaded; otherwise they only move
     * the local current index and redraw the rows. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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
    
    /**
     * Handles options-menu items and returns whether it did.
     */
    private boolean handleMenuItemClick(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio227689.this, audioService.getClass()));
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // Save the current position before refreshing the list.
                savePlaybackPrefs();
                
                // The saved first visible row lets setupTrackList scroll back to it once
                // PLAYLIST_EXPANDED rebuilds the list.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.share:
                String shareBody = "";
                
                // Extract data from the text items and put together a formatted
                // message.
                if (audioService != null && audioService.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null &&
                            statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        shareBody = getString(R.string.listening_to, statusText);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (shareBody.length() > 0)
                        {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    shareBody = describeTrack(playlist.getCurrentItem());
                }
                
                if (shareBody.length() == 0)
                {
                    shareBody = getString(R.string.listening_to, AccentColors.getColorName(this, themeIndex));
                }
                
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                
                handled = true;
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio227689.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            // The two shuffle entries leave handled false, so onOptionsItemSelected also passes
            // them to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            // The repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            default:
                break;
        }
        return handled;
    }
    
    /**
     * Inflates the menu, then either shows share as an always-visible action or removes it, and
     * keeps refresh only when a refresh action is needed. The refresh item is stored so
     * showRefreshItem can use it, and progress requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Local items are handled first; anything not handled goes to the superclass.
        boolean handled = handleMenuItemClick(item);
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * On return from the write-settings screen, the stored request continues if the grant is now
     * present, possibly into the storage permission step; otherwise it is dropped. Every request
     * code is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Kept apart from the request codes 1 to 3 that setRingtoneWithPermission uses for runtime
     * permissions.
     */
    private final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Request codes 1, 2 and 3 are the ringtone request types and map to sound types 1, 2 and 4.
     * An empty result array counts as a denial. The pending pair is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    
    private int displayRotation = -1;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending item (only when set), the info-dialog texts, the refresh-menu flags and
     * the title text. The scroll position is read from the dialog only while it is showing;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackItem != null)
        {
            outState.putParcelable(GET_TRACK_INFO, pendingTrackItem);
        }
        
        outState.putString(LAST_HTML, lastHtml);
    
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
                
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
    }
    
    /**
     * The list position is saved on each pause so the next setupTrackList can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        savePlaybackPrefs();
        
        retained = false;
    }
    
    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;
        
        SubMenu submenu;
        MenuItem subitem;
        
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                subitem = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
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
                subitem = submenu.findItem(id);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The info dialog keeps its inflated view in trackInfoView and clears showingTrackInfo on OK
     * or cancel. Cancelling the progress dialog stops a running lookup and removes the dialog;
     * with no task running, cancelling only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case CALL_ALBUM_ART:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positiveListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
                break;
            }
            
            case GET_ALBUM_ART:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_ALBUM_ART);
                        }
                    }
                    
                });
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so every showDialog of the progress dialog
        // starts a new lookup.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case GET_ALBUM_ART:
            {
                // For live streams, a uri different from lastHtml starts an HtmlInfoTask;
                // otherwise empty info is shown directly. Other items are read by
                // AssetTrackInfoTask when they are assets and by FileTrackInfoTask from their uri
                // otherwise. Results arrive through the closure listeners.
                AudioItem e = pendingTrackItem;
                
                if (e != null)
                {
                    if (e.type.isLiveStream())
                    {
                        if (isNewHtml(e.uri))
                        {
                            pendingTrackItem = e;
                            Audio227689Closure16 listener = new Audio227689Closure16(this, e);
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(e.uri);
                        }
                        else
                        {
                            showStreamTrackInfo(e, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = e;
                        Audio227689Closure17 listener = new Audio227689Closure17(this, e);
                        if (e.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset names are relative to the playlist folder when it has one:
                                // folder "tones" and uri "a.mp3" open "tones/a.mp3".
                                String fileName = e.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(descriptor);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio227689Closure18(this, e));
                                }
                            }
                        }
                        else
                        {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(e.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, Audio227689Closure19 is posted to the handler and no
                    // task starts.
                    if (handler != null)
                    {
                        handler.post(new Audio227689Closure19(this));
                    }
                }
                break;
            }
            
            // Fills the info dialog from the trackInfo fields. Artist, album, year, status and
            // description each show their heading, line and text only when non-empty, and a
            // missing title shows the no-title text.
            case CALL_ALBUM_ART:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    // Set the artist (conditionally)
                    View separatorHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.VISIBLE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.GONE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    
                    // Set the album (conditionally)
                    separatorHeading = trackInfoView.findViewById(R.id.album_heading);
                    separatorLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.VISIBLE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.GONE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    
                    // Set the year (conditionally)
                    separatorHeading = trackInfoView.findViewById(R.id.year_heading);
                    separatorLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.VISIBLE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.GONE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    
                    // Set the shoutcast (conditionally)
                    separatorHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.VISIBLE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.GONE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    
                    // Set the description (conditionally)
                    separatorHeading = trackInfoView.findViewById(R.id.description_heading);
                    separatorLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.VISIBLE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Scrolling earlier would be limited to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (separatorHeading != null)
                            separatorHeading.setVisibility(View.GONE);
                        if (separatorLine != null)
                            separatorLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Only for expandable playlists: calls AdManager.refresh and resyncs with the manager. It
     * expands again after an expansion, and reloads with a maximum age of one day after a save.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio227689_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Cancels a running info lookup and drops the pending item and the service reference;
     * unbinding is done in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        
        audioService = null;
    }
    
    /**
     * Stops blinking, saves the playlist unless the manager is saving or expanding, and cancels
     * the cache sync task. It unbinds and clears both bind flags so onStart binds again, and
     * unregisters the receivers and nulls their fields so onStart registers them again. Dropping
     * the cached title and seek bar views also ends the seek bar update loop.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (blinkController != null) {
            blinkController.stop();
        }
        
        if (playlistExpandable && !Audio227689_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshItem();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix makes the multiplication use long
     * arithmetic.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    // Brings the cache state of the playlist items in line with the
    // files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Both the background step and onPostExecute read this field without a null check, so it
         * must be set before execute.
         */
        Audio227689 activity;
        
        /**
         * Walks the playlist and stops early on cancel. Downloaded flags are cleared for missing
         * files, or for every downloaded row while storage is unavailable. With the service bound,
         * queued items start downloading when auto-download is on, and PLAYING or STREAMING states
         * on rows other than the current loaded track become STOPPED. The current track gets
         * PLAYING, STREAMING or PAUSED from the service. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not loaded, AudioItem.empty() is used as the current
                    // item; each use of isCurrent below is paired with isLoaded.
                    AudioItem currentItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // For example, a row marked downloaded whose file has been deleted
                                // is marked not downloaded, and so is every downloaded row while
                                // storage is unavailable.
                                if (cacheItem.downloaded && !(storageReady && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isLoaded || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isLoaded && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound service, only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(storageReady && activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Boxed because the untyped AsyncTask passes its result as an Object, which
            // onPostExecute casts back to Boolean.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.listView != null)
            {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
