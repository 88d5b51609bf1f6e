/*
 * Drives each dashboard section's playlist service through its intents and checks the broadcasts
 * it sends and the status it keeps. Sections runs once per entry of Dashboard.SECTIONS and
 * registers a receiver for the five playlist broadcasts. It sends LOAD, EXPAND, SAVE and CANCEL
 * intents either through start or straight to the service's onStartCommand. It reads or sets the
 * service's current playlist and status through static methods found by their signatures. Its
 * first test also opens the section activity from the dashboard and follows the list it shows
 * through a reload and a refresh, while Rules checks, with no service at all, when a playlist
 * counts as expandable.
 */
package com.evvelin.senanlat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import org.junit.*;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** Each section's PlaylistManager (LOAD / EXPAND / SAVE / CANCEL, status, broadcasts) and the section's side. */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every intent extra key, both sent and read: FILENAME, MAX_AGE_MILLISECS, STATUS
     * and the track array ids are appended to it.
     */
    static final String X = "com.example.ringtonesnokia3310.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000: a max age long enough that a file
     * saved during the test still counts as fresh.
     */
    static final long DAY = 86400000L;

    /**
     * Reads the id of the string array <section>_track_<kind> from the generated R.array class by
     * reflection; kind "titles", for example, reads the field <section>_track_titles. getInt(null)
     * works because the field is static, and a section without that array fails with
     * NoSuchFieldException.
     */
    static int arrayId(String section, String kind) throws Exception {
        return R.array.class.getField(section + "_track_" + kind).getInt(null);
    }

    /**
     * Runs every test once per section, with the section's simple name and its position in
     * Dashboard.SECTIONS. The name builds the prefixes, file and resource names, and the position
     * is also its row on the dashboard.
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Sections {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> sections() {
            return IntStream.range(0, Dashboard.SECTIONS.length)
                    .mapToObj(i -> new Object[] {Dashboard.SECTIONS[i].getSimpleName(), i}).collect(Collectors.toList());
        }

        private final String name;
        private final int index;
        private final String prefix;
        private final String file;
        /**
         * Every broadcast the receiver from setUp gets, in arrival order; tests clear it to look
         * at one phase at a time.
         */
        private final List<Intent> heard = new ArrayList<>();
        /**
         * The section's playlist service class: the target of every intent built by intent() and
         * the class searched by call().
         */
        private Class<? extends Service> pm;
        private Application app;
        private Host host;

        public Sections(String name, int index) {
            this.name = name;
            this.index = index;
            // Action and broadcast names are this prefix plus "action." or "broadcast." and a
            // name; without its trailing dot it also names the service's shared preferences.
            prefix = "com.example.ringtonesnokia3310." + name + ".PlaylistManager.";
            // The playlist file in the app's files directory that LOAD reads and that SAVE and
            // EXPAND write.
            file = name + "_playlist.json";
        }

        @Before
        public void setUp() throws Exception {
            // The service class name is the section's class name with "_PlaylistManager" appended;
            // asSubclass fails the setup if that class is not a Service.
            pm = Class.forName(Dashboard.SECTIONS[index].getName() + "_PlaylistManager").asSubclass(Service.class);
            app = RuntimeEnvironment.getApplication();
            host = new Host();
            IntentFilter filter = new IntentFilter();
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // An intent matches a filter only if each of its categories is in the filter, so this
            // lets broadcasts sent with CATEGORY_DEFAULT reach the receiver too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, filter);
        }

        @Test
        public void sectionWithAnExpandablePlaylistExpandsShowsReloadsAndRefreshesIt() throws Exception {
            ListActivity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
            // A click on the section's row makes the dashboard start it; that intent is kept so
            // the section is built exactly as the dashboard asks.
            dashboard.getListView().performItemClick(null, index, index);
            Intent open = shadowOf(dashboard).getNextStartedActivity();
            // The shipped section is asset-only (see Rules). An expandable one, recreated while the LOAD it
            // started runs, comes back with these saved flags and the PM's LOADING status: the path taken here.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
            Bundle saved = new Bundle();
            saved.putBoolean("PlaylistIsExpandable", true);
            saved.putBoolean("NeedRefreshAction", true);
            ActivityController<? extends Activity> section =
                    Robolectric.buildActivity(Dashboard.SECTIONS[index].asSubclass(Activity.class), open).setup(saved);
            RecyclerView list = section.get().findViewById(R.id.recycler);
            // No playlist is known yet, so the section has not attached an adapter.
            assertNull(list.getAdapter());

            start(load(DAY)); // no saved list: NOT_LOADED -> the section starts EXPAND -> EXPANDED (and saved) -> shown
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
            // The expanded list has one row per entry of the section's files array.
            assertEquals(app.getResources().getStringArray(arrayId(name, "files")).length, list.getAdapter().getItemCount());

            heard.clear();
            section.pause().stop(); // saves the list
            // Lets the SAVE started by stopping finish before the restart looks at the status.
            host.run();
            section.restart().resume(); // status SAVED: reloads it
            host.run();
            // Only the first two broadcasts are checked: SAVED from the stop, then LOADED from the
            // reload.
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard().subList(0, 2));
            assertEquals(current().size(), list.getAdapter().getItemCount());

            // The menu is built by hand so its refresh item can be found and selected as a user
            // would.
            MenuBuilder menu = new MenuBuilder(section.get());
            section.get().onCreateOptionsMenu(menu); // as the system does when the menu opens
            MenuItem refresh = menu.findItem(R.id.refresh);
            heard.clear();
            assertTrue(section.get().onOptionsItemSelected(refresh));
            assertFalse(refresh.isEnabled()); // refreshing
            host.run();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
            // Enabled again once the EXPAND started by the refresh has sent EXPANDED and SAVED.
            assertTrue(refresh.isEnabled());
        }

        @Test
        public void expandSaveAndLoadGiveBackTheSamePlaylist() throws Exception {
            Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(app); // as the section sends it
            header.path = name + "/playlist";
            // EXPAND works on the service's current playlist, set here to the header; with none
            // set it fails, as the next test shows.
            setCurrent(header.build());
            start(expand(file));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
            assertEquals(PlaylistStatus.SAVED, status());
            // Compared as dump strings, so every field and track is checked without relying on
            // Playlist's equals.
            assertEquals(dump(header.addTracks(app, arrayId(name, "files"), arrayId(name, "titles"),
                    arrayId(name, "descriptions"), arrayId(name, "types")).build()), dump(current()));

            Playlist full = full();
            setCurrent(full);
            // SAVE writes the current playlist, here full(), to the section's file.
            start(intent("SAVE").putExtra(X + "FILENAME", file));
            // Cleared so the playlist seen after LOAD can only have come from the file.
            setCurrent(null);
            start(load(DAY));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard());
            // Loading a file younger than the max age leaves the status FRESH.
            assertEquals(PlaylistStatus.FRESH, status());
            assertEquals(dump(full), dump(current()));
        }

        @Test
        public void loadReportsAbsentStaleAndCorruptFilesAndExpandWithoutAPlaylistFails() throws Exception {
            // No file has been saved in this run yet, so LOAD finds nothing and reports NOT_FOUND.
            start(load(DAY));
            assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            setCurrent(full());
            start(intent("SAVE").putExtra(X + "FILENAME", file));
            // The 5 ms pause makes the file older than the 1 ms max age passed next, so LOAD
            // reports STALE.
            Thread.sleep(5);
            start(load(1));
            assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            // An unterminated JSON array, so parsing fails and LOAD reports ERROR_LOADING.
            Files.write(new File(app.getFilesDir(), file).toPath(), "{\"items\": [".getBytes("UTF-8"));
            start(load(DAY));
            assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

            // With no current playlist, EXPAND has nothing to add tracks to and sends ERROR with
            // ERROR_EXPANDING.
            setCurrent(null);
            start(expand(file));
            assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        }

        @Test
        public void cancelStopsTheRunningLoadAndTheExpandQueuedBehindIt() throws Exception {
            Playlist full = full();
            setCurrent(full);
            // source.json holds the full playlist that is later copied into the pipe.
            start(intent("SAVE").putExtra(X + "FILENAME", "source.json"));
            heard.clear();
            // The playlist file is a pipe: the LOAD reading it waits until a whole, fresh playlist comes.
            File pipe = new File(app.getFilesDir(), file);
            // mkfifo must exist on the machine running the tests and exit with 0; opening a FIFO
            // for reading blocks until a writer opens it.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            Service service = host.service(pm); // a real IntentService: its worker thread takes the intents in turn
            // IntentService keeps its worker looper in the private field mServiceLooper; reading
            // it by reflection gives both the thread to watch and the queue to post to.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper worker = (Looper) field.get(service);
            // onStartCommand is called directly with start ids 1 to 3, so LOAD, EXPAND and CANCEL
            // reach the service in that order.
            service.onStartCommand(load(DAY), 0, 1);
            // Polls the worker's stack every 2 ms until openFileInput is on it, which means LOAD
            // is blocked on the pipe; it fails after 5 seconds.
            for (long end = System.currentTimeMillis() + 5000; Arrays.stream(worker.getThread().getStackTrace())
                    .noneMatch(f -> f.getMethodName().equals("openFileInput")); Thread.sleep(2)) {
                assertTrue("LOAD did not open the file", System.currentTimeMillis() < end);
            }
            // EXPAND and CANCEL are sent while LOAD is still blocked on the pipe.
            service.onStartCommand(expand("expanded.json"), 0, 2);
            service.onStartCommand(intent("CANCEL"), 0, 3);
            // cp writes the saved playlist into the pipe, which unblocks the LOAD.
            Process writer = new ProcessBuilder("cp", new File(app.getFilesDir(), "source.json").getPath(), pipe.getPath()).start();
            CountDownLatch done = new CountDownLatch(1);
            // A message posted to the worker counts the latch down, so the latch opens only after
            // the worker has handled what was queued before it.
            new Handler(worker).post(done::countDown);
            boolean finished = done.await(10, TimeUnit.SECONDS);
            // The writer is killed whether or not the worker finished, so a cp still blocked does
            // not outlive the test.
            writer.destroy();
            assertTrue("the worker did not finish", finished);
            Host.idle();
            // Every PM then also falls through to a second ERROR (ERROR_EXPANDING) for the cancelled EXPAND: reported.
            assertEquals(Arrays.asList("ERROR", "ERROR"), heard().subList(0, 2));
            // The STATUS extra tells the two ERROR broadcasts apart: the first is the cancelled
            // LOAD, the second the cancelled EXPAND.
            assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(X + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(X + "STATUS"));
            assertFalse(heard().stream().anyMatch(b -> b.startsWith("PLAYLIST_")));
            // Neither the cancelled LOAD nor the cancelled EXPAND replaced the current playlist.
            assertSame(full, current());
        }

        private Intent intent(String action) {
            // Explicit intent for the section's service, with action prefix + "action." + action
            // and no data.
            return new Intent(prefix + "action." + action, null, app, pm);
        }

        private Intent load(long maxAge) {
            // maxAge goes in MAX_AGE_MILLISECS: a file older than that many milliseconds makes
            // LOAD report STALE.
            return intent("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        }

        // As the section sends it: its track arrays, a file, saved after expanding.
        private Intent expand(String filename) throws Exception {
            // All four resource ids name the section's arrays. SAVE_AFTER_EXPANDING is why every
            // successful EXPAND in these tests is followed by PLAYLIST_SAVED.
            return intent("EXPAND").putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(X + "FILES_RES_ID", arrayId(name, "files")).putExtra(X + "TITLES_RES_ID", arrayId(name, "titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", arrayId(name, "descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", arrayId(name, "types"));
        }

        private void start(Intent intent) throws Exception {
            // The tests read heard and the status right after host.run(), expecting the work and
            // its broadcasts to be done by then.
            app.startService(intent);
            host.run();
        }

        private List<String> heard() {
            // Strips the prefix and the 10 characters of "broadcast.", so prefix +
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            return heard.stream().map(i -> i.getAction().substring(prefix.length() + 10)).collect(Collectors.toList());
        }

        private void assertLast(String broadcast, PlaylistStatus status) throws Exception {
            // Three things must agree: the last broadcast's action, its STATUS extra holding the
            // enum name, and the status the service reports.
            Intent last = heard.get(heard.size() - 1);
            assertEquals(prefix + "broadcast." + broadcast, last.getAction());
            assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
            assertEquals(status, status());
        }

        // A playlist with every field set, and a track of each type.
        private Playlist full() {
            // Three tracks of types asset, url and stream; index 2, the stream, is made current,
            // and only item 1 gets an artist, album and year.
            Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(name + "/list", "T");
            e.folder = name;
            e.description = "D";
            e.category = "C";
            e.version = "3";
            e.author = "A";
            e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist p = e.expand(new String[] {"a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1:8000/"},
                    new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "url", "stream"}).build();
            p.setCurrentIndex(2);
            p.playbackState = AudioService.PlaybackState.Paused;
            p.getItem(1).artist = "Ar";
            p.getItem(1).album = "Al";
            p.getItem(1).year = "2001";
            return p;
        }

        private static String dump(Playlist p) {
            // One line of playlist fields joined by '|', then one line per track; String.join
            // writes a null field as "null", so unset fields still compare.
            StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.folder, p.description, p.category,
                    p.version, p.author, p.shuffleMode + "", p.repeatMode + "", p.playbackState + "", p.getCurrentIndex() + ""));
            for (int i = 0; i < p.size(); i++) {
                AudioItem a = p.getItem(i);
                s.append('\n').append(String.join("|", a.uri, a.title, a.description, a.type + "", a.artist, a.album, a.year));
            }
            return s.toString();
        }

        // The PM's static members differ in name between sections: found by their signatures.
        private Object call(Class<?> returns, Object arg, Class<?>... params) throws Exception {
            // Takes the first declared static method whose return type and exact parameter list
            // match. With no parameters it is invoked without arg, with one it gets arg, and if
            // none matches the test fails.
            for (Method m : pm.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), params)) {
                    // Lets private static members be called.
                    m.setAccessible(true);
                    return params.length == 0 ? m.invoke(null) : m.invoke(null, arg);
                }
            }
            throw new AssertionError(pm + ": no static " + returns);
        }

        private PlaylistStatus status() throws Exception {
            // The status comes from the static method that takes a ContextWrapper, given the
            // application.
            return (PlaylistStatus) call(PlaylistStatus.class, app, ContextWrapper.class);
        }

        private Playlist current() throws Exception {
            // The current playlist: the static method returning Playlist with no parameters.
            return (Playlist) call(Playlist.class, null);
        }

        private void setCurrent(Playlist playlist) throws Exception {
            // Sets the current playlist through the static void method taking one Playlist; null
            // clears it.
            call(void.class, playlist, Playlist.class);
        }
    }

    /**
     * Checks Playlist.isExpandable on its own, with no service or activity.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        @Test
        public void aPlaylistIsExpandableOnlyWithAUrlOrStreamTrack() throws Exception {
            for (Class<?> section : Dashboard.SECTIONS) { // the shipped sections: asset tracks only
                String n = section.getSimpleName();
                // Every shipped section holds only asset tracks, so none is expandable.
                assertFalse(n, Playlist.isExpandable(RuntimeEnvironment.getApplication(), arrayId(n, "types"), arrayId(n, "files")));
            }
            // withTypes ignores the array id, so 1 and 2 both read the given types; one url track
            // among assets, or a single stream track, makes a list expandable.
            assertTrue(Playlist.isExpandable(withTypes("asset", "url"), 1, 2));
            assertTrue(Playlist.isExpandable(withTypes("stream"), 1, 2));
        }

        // A context whose every string array is the given track types (tests add no arrays to the resources).
        private static Context withTypes(String... types) {
            Resources base = RuntimeEnvironment.getApplication().getResources();
            // Built on the application's assets, metrics and configuration, and different only in
            // getStringArray.
            Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return types;
                }
            };
            // The wrapper passes every call on to the application except getResources.
            return new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public Resources getResources() {
                    return res;
                }
            };
        }
    }
}
