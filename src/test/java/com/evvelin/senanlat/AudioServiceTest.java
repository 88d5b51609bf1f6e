/*
 * Robolectric tests of AudioService's playback rules: what follows a track's end under each repeat
 * mode, how previous wraps from the first track, and how an unplayable clip is reported. The tests
 * drive the service only through start intents, which the shared Host delivers before idling the
 * main looper. They then read the state from the service object itself. ShadowMediaPlayer's
 * media-info provider decides what every data source looks like: a two-second clip by default, or
 * one that is rejected or fails.
 */
package com.evvelin.senanlat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService's rules, driven through its own intents as the sections send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every clip lasts this long, so idling the looper by DURATION reaches the end of a track.
     */
    private static final int DURATION = 2_000;
    /**
     * errors() keeps only broadcasts with this action and reads this extra from each one.
     */
    private static final String ERROR = "com.example.ringtonesnokia3310.broadcast.ERROR";
    private static final String ERROR_MESSAGE = "com.example.ringtonesnokia3310.extra.ERROR_MESSAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() {
        // A new Host per test gives fresh service instances. The provider is set before any track
        // is prepared.
        host = new Host();
        audio = host.audio();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        // The assertions treat index 1 as the last track, so it tests both the end of the list and
        // the wrap.
        audio.setPlaylist(sectionPlaylist());

        play(1); // repeat off: the last track ends the list
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertNull(audio.getCurrentItem());

        // ONE_TRACK replays the same index rather than advancing.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        endTrack();
        assertPlaying(0);

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        endTrack();
        assertPlaying(0); // wraps to the first
    }

    @Test
    public void previousAtTheFirstTrackPlaysTheLast() throws Exception {
        audio.setPlaylist(sectionPlaylist());
        play(0);
        // Previous from index 0 is expected to wrap to index 1, the last track.
        send(audio.getPreviousAction());
        assertPlaying(1);
    }

    @Test
    public void unplayableClipBroadcastsTheErrorAndTheSectionShowsIt() throws Exception {
        // A null MediaInfo makes the shadow player fail to prepare the source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // the player rejects the clip
        Activity section = openFirstSection(); // which starts its first track
        // The failed start leaves the service Stopped with exactly one error broadcast, and the
        // section's title view shows the message.
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        String first = "Unable to play " + audio.getPlaylist().getItem(0).title;
        assertEquals(List.of(first), errors());
        assertEquals(first, ((TextView) section.findViewById(R.id.track_title)).getText().toString());

        // A clip that fails while playing (the decoder reports an error)
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // The error fires 500 ms into playback, so idling 500 ms below reaches it.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return info;
        });
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String second = "Unable to play " + audio.getPlaylist().getItem(1).title;
        // errors() returns every error broadcast since the test began, so the first message is
        // still listed ahead of the second.
        assertEquals(List.of(first, second), errors());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(second, ((TextView) section.findViewById(R.id.track_title)).getText().toString());
    }

    /** The first shipped section's tracks, built as the section builds them. */
    private Playlist sectionPlaylist() {
        // The path and the four resource arrays supply the files, titles, descriptions and types,
        // in addTracks' parameter order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio227650/playlist_709048_417767_227650";
        return expander.addTracks(app, R.array.Audio227650_track_files, R.array.Audio227650_track_titles,
                R.array.Audio227650_track_descriptions, R.array.Audio227650_track_types).build();
    }

    @SuppressWarnings("unchecked")
    private Activity openFirstSection() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        // Clicks the dashboard's first row, then builds whichever activity that click started,
        // passing it the same intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Activity section = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Delivers the service starts that the section made while it was being created.
        host.run();
        return section;
    }

    private void play(int index) throws Exception {
        // The play action string comes from the service instance, and the track index travels in
        // an extra.
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index));
        host.run();
    }

    private void send(String action) throws Exception {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.run();
    }

    private void endTrack() {
        // Moving the clock a full duration lets the shadow player complete; the extra idle runs
        // whatever the completion posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        Host.idle();
    }

    private void assertPlaying(int index) {
        // The current item must be that very playlist entry, not only the index.
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(index, audio.getPlaylist().getCurrentIndex());
        assertEquals(audio.getPlaylist().getItem(index), audio.getCurrentItem());
    }

    private List<String> errors() {
        List<String> messages = new ArrayList<>();
        // Filters the recorded broadcasts by action, in the order the list returns them.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ERROR.equals(intent.getAction())) {
                messages.add(intent.getStringExtra(ERROR_MESSAGE));
            }
        }
        return messages;
    }
}
