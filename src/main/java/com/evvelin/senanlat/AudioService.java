/*
 * Owns one MediaPlayer and plays tracks from the current Playlist. It is driven by start intents
 * (play, pause, stop, previous, next) and by bound callers through its public methods. State moves
 * from Stopped to Preparing to Playing, between Playing and Paused, and back to Stopped. Each
 * change is broadcast, as are track changes, now-playing text and errors, and while Playing the
 * position is sent every 500 ms. Preparation is asynchronous, so playback starts in onPrepared. On
 * completion, the repeat mode picks the next track or the service stops.
 */
package com.evvelin.senanlat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

// Plays the playlist handed over by the section activities and reports its state by broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.example.ringtonesnokia3310.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final int POSITION_INTERVAL_MS = 500;

    // Track index to start at when autoplay starts a newly set playlist
    public int startIndex;

    /**
     * This handler uses the main looper; the player was created on the main thread in onCreate, so
     * ticks and player callbacks share that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    /**
     * The ticker reschedules itself only while Playing, so any state change ends the loop at its
     * next run; callers still remove it to drop a tick already pending.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // intent is read directly.
        String action = intent.getAction();
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0); // one player type only
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes instead of restarting when paused and the request names no track or the
            // paused one. With track 3 paused, PLAY with index 3 continues from its position,
            // while index 5 starts track 5 from the beginning.
            if (state == PlaybackState.Paused && (index == -1
                    || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
                resume();
            } else {
                if (index == -1) {
                    // With no index given, it replays the playlist's current track if that index
                    // is valid, otherwise startIndex.
                    index = playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
                            ? playlist.getCurrentIndex() : startIndex;
                }
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Moves the playlist first, then plays whatever index it now reports; without a
            // playlist the action does nothing.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending tick is dropped before release, so no tick calls getCurrentPosition on a
        // released player.
        handler.removeCallbacks(positionTicker);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only if still Preparing, so a stop() between prepareAsync and this callback is
        // not undone.
        if (state == PlaybackState.Preparing) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ticks stop here; resume() posts them again once the next track is prepared.
        handler.removeCallbacks(positionTicker);
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        Playlist.RepeatMode mode = getRepeatMode();
        // Example with 5 tracks: under OFF, finishing index 2 plays 3, and finishing index 4 finds
        // 5 invalid, so it stops. Under ALL_TRACKS, finishing index 4 advances. Under ONE_TRACK
        // the index is kept, so the same track plays again.
        if (mode != Playlist.RepeatMode.ONE_TRACK && playlist != null
                && (mode == Playlist.RepeatMode.ALL_TRACKS || playlist.isValidIndex(index + 1))) {
            playlist.next(Playlist.AdvanceReason.MANUAL); // wraps to the first track
            index = playlist.getCurrentIndex();
        } else if (mode != Playlist.RepeatMode.ONE_TRACK) {
            index = -1; // end of the list
        }
        if (playlist != null && playlist.isValidIndex(index)) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail(currentItem);
        return true;
    }

    private void play(int index) {
        // When getItem gives null, nothing changes and the current playback continues.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is stored before preparing, so PREVIOUS, NEXT and onCompletion work from it
        // even if this track fails.
        playlist.setCurrentIndex(index);
        handler.removeCallbacks(positionTicker);
        // reset returns the reused player to idle, which setDataSource requires.
        player.reset();
        currentItem = item;
        // currentItem is set first, so the now-playing text sent next already describes the new
        // track.
        setState(PlaybackState.Preparing);
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Asset paths are the playlist folder, "/" and the item's uri, e.g. folder "s1"
                // and uri "a.mp3" open "s1/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously, so network sources do not block the main thread;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing before posting keeps a single ticker loop, even when resume follows an earlier
        // resume.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        // Ignored unless Playing, so a PAUSE while Preparing or Stopped changes nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionTicker);
        player.reset();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // stopSelf ends the started state; the service stays alive while clients are still bound.
        stopSelf();
    }

    private void fail(AudioItem item) {
        // The label is the title if it is non-empty, else the uri, and "" when there is no item.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stop();
        // The error goes out after stop() has broadcast Stopped, so receivers see the state change
        // first.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0, matching the single type that onStartCommand accepts.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private void sendPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getPosition() {
        // Gives -1 while Preparing or Stopped, when the player has no prepared media to ask.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // Sends the target position at once, since no ticks run while Paused and the next tick
            // may be up to 500 ms away while Playing.
            sendPosition(ms);
        }
    }

    // "title (artist, album, year)", the uri when the track has no title, "" when there is no track
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        // Title "Song" with artist "A", album "" and year "1999" gives "Song (A, 1999)"; with no
        // tag parts it gives just "Song".
        String details = "";
        for (String part : new String[] { item.artist, item.album, item.year }) {
            if (part != null && part.length() > 0) {
                details += (details.length() > 0 ? ", " : "") + part;
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts only from Stopped; setting a playlist while a track is Preparing,
        // Playing or Paused does not interrupt it.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not kept, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
