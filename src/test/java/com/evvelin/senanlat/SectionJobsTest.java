/*
 * Runs the same user-level checks once for each entry in Dashboard.SECTIONS under Robolectric.
 * Each run opens its section by tapping that section's Dashboard row and launching the intent the
 * tap asks for. It then drives playback, menus and saved settings through the activity's views.
 * Results are read back from the AudioService that host.audio() returns and from the section's
 * views. Each helper that clicks or chooses also calls host.run(), so the work the action starts
 * is done before the next assertion. Per-section resources are found by adding a suffix to the
 * section's class name.
 */
package com.evvelin.senanlat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs every section does, opened from Dashboard as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionJobsTest {
    /**
     * In milliseconds: 61_000 formats as "1:01", and idling the main looper this long reaches the
     * end of a track.
     */
    static final int DURATION = 61_000; // every clip, as the device decodes it

    /**
     * "{0}" labels each run with the section's simple class name; the second element, i, becomes
     * row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i < Dashboard.SECTIONS.length; i++) {
            // The element order must match the constructor's (String name, int row).
            list.add(new Object[] { Dashboard.SECTIONS[i].getSimpleName(), i });
        }
        return list;
    }

    /**
     * Prefix for reflective resource lookups; for a section named X, res reads fields such as
     * X_track_titles.
     */
    private final String name;
    /**
     * Both the index into Dashboard.SECTIONS and the Dashboard list position that open() taps.
     */
    private final int row;
    private Host host;
    private Dashboard dashboard;
    /**
     * Replaced on every open(); after a reopen, earlier views and controllers belong to the
     * destroyed activity.
     */
    private ActivityController<Activity> controller;
    private Activity section;
    private String[] titles;

    public SectionJobsTest(String name, int row) {
        this.name = name;
        this.row = row;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The provider ignores the data source, so every clip reports 61000 ms and a zero
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Loaded once per test; the position of each title here is the track index that
        // assertPlaying expects.
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(res(R.array.class, "_track_titles"));
    }

    @Test
    public void opensFromDashboardListsItsTracksAndUpReturns() throws Exception {
        // Read from the application before open(), so the check does not depend on the section's
        // own resources.
        String title = RuntimeEnvironment.getApplication().getString(res(R.string.class, "_activity_title"));
        open();
        // The Dashboard row's adapter item is the section title itself, not a wrapper object.
        assertEquals(title, dashboard.getListView().getAdapter().getItem(row));
        assertEquals(title, section.getTitle().toString());
        // rows() returns rows in view-tree order, so this also checks that the list shows tracks
        // in array order.
        assertEquals(Arrays.asList(titles), texts(rows(), R.id.title_text));

        assertTrue((section.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up must both start Dashboard and finish the section; either half alone fails one of the
        // next two asserts.
        shadowOf(section).clickMenuItem(android.R.id.home);
        assertEquals(Dashboard.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        assertTrue(section.isFinishing());
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStops() throws Exception {
        open();
        AudioService audio = host.audio();
        assertPlaying(0); // sections start their first track on open

        rows().get(1).performClick();
        host.run();
        assertPlaying(1);
        assertTrue(text(R.id.track_title).contains(titles[1]));
        assertEquals("1:01", text(R.id.time_total));
        // host outlives the destroyed activity, so the same service's state is still there when
        // the section is opened again.
        controller.pause().stop().destroy();
        open();
        assertPlaying(1); // reopened, the section leaves the track that plays

        SeekBar seekBar = section.findViewById(R.id.seekbar);
        // The listener calls stand in for a finger drag: start, move to 30000 ms as a user change,
        // release.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 30_000, true);
        drag.onStopTrackingTouch(seekBar);
        Host.idle(); // the player completes the seek
        assertEquals(30_000, audio.getPosition());
        // 30000 ms is shown as "0:30".
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        View time = section.findViewById(R.id.time_current);
        // A blink is detected as a change in visibility between two reads 500 ms apart on the main
        // looper.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("paused time blinks", before, time.getVisibility());
        controller.pause().stop(); // left while paused, the time stops blinking; back, it blinks again
        before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("no blink while stopped", before, time.getVisibility());
        // host.run() lets the restarted section finish its setup before the blink is measured
        // again.
        controller.restart().resume();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("blinks again", before, time.getVisibility());

        click(R.id.play);
        assertPlaying(1);
        // Uses >= because playback may already have moved past the paused position.
        assertTrue("resumed where it was paused", audio.getPosition() >= 30_000);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Index 1 is the last track here, so the wrap to 0 holds only when each section lists two
        // tracks.
        click(R.id.next);
        assertPlaying(0); // the next track after the last is the first
        click(R.id.prev);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        // Idling 61000 ms ends the current track; Host.idle() then lets the completion advance
        // from index 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        Host.idle();
        assertPlaying(1); // repeat off: the end of a track plays the next one

        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        // The service plays another list: next/previous move this section's current track only
        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other")
                .expand(new String[] { "x.wav" }, new String[] { "X" }, new String[] { "" }, new String[] { "asset" })
                .build();
        // The section's rows stay those of its own list; the activated row shows which track the
        // section counts as current.
        audio.setPlaylist(other);
        click(R.id.next);
        // Next from row 1 wraps to row 0 only in the section's list, while the service keeps the
        // other list, stopped.
        assertTrue(rows().get(0).isActivated());
        click(R.id.prev);
        assertTrue(rows().get(1).isActivated());
        assertEquals(other, audio.getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The first tap on the repeat indicator goes from off to ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        // The preferences file name is the same for every section; only the stored values are
        // checked, as enum names, whatever their keys.
        assertTrue(section.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", 0).getAll()
                .values().containsAll(Arrays.asList("SHUFFLE", "ALL_TRACKS")));

        controller.pause().stop().destroy();
        open();
        // The menu is built fresh, so the checked items can only come from the settings saved
        // before the reopen.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        choose(R.id.shuffle_mode_off);
        // From ALL_TRACKS, one tap on the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        choose(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Launches Dashboard, taps this section's row and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        // setup() takes Dashboard through create, start and resume, so its list has children to
        // tap.
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        // getChildAt counts on-screen children, so it gives row's view only while that row is laid
        // out from the top.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        // The section gets the same intent Dashboard built, so any extras it carries reach the
        // section.
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        section = controller.setup().get();
        host.run();
    }

    /** The options menu as the window builds it. */
    private Menu optionsMenu() {
        // PopupMenu only supplies an empty Menu to inflate into; every checked state comes from
        // the section's two callbacks.
        Menu menu = new PopupMenu(section, section.getWindow().getDecorView()).getMenu();
        section.onCreateOptionsMenu(menu);
        section.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) throws Exception {
        // The item comes from a freshly prepared menu, so its checked state matches what the user
        // would see.
        section.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        host.run();
    }

    private void click(int id) throws Exception {
        section.findViewById(id).performClick();
        host.run();
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, host.audio().getState());
        // Tracks are identified by title, so this needs titles that are distinct within the
        // section.
        assertEquals(titles[index], host.audio().getCurrentItem().title);
    }

    private String text(int id) {
        return ((TextView) section.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return section.getString(id);
    }

    /** The track rows the section's list shows, in order. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        // Rows are found by walking the recycler's view tree, not through its adapter.
        collect(section.findViewById(R.id.recycler), rows);
        return rows;
    }

    private static void collect(View view, List<View> rows) {
        // A view with the title_text id marks a row: its parent is collected and its own subtree
        // is not searched further.
        if (view.getId() == R.id.title_text) {
            rows.add((View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Assumes every collected row holds a TextView with this id.
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private int res(Class<?> type, String suffix) throws Exception {
        // Reads a static int field of the generated R class; it throws if the section has no
        // resource with that name.
        return type.getField(name + suffix).getInt(null);
    }
}
