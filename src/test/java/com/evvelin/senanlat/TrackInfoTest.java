/*
 * Tests the track-info feature under Robolectric in two groups run by Enclosed. Sections runs once
 * per Dashboard section: it opens the section from the dashboard, long-presses a track row and
 * reads the info dialog that follows the progress dialog. Rules runs HtmlInfoTask and
 * FileTrackInfoTask directly. Both use the local Server for Shoutcast pages and
 * ShadowMediaMetadataRetriever for file tags. They wait with await, which idles the main looper
 * until the task's result has been posted. infoDialog and awaitInfo read ShadowDialog's latest
 * dialog, so they belong right after the trackInfo call whose result they check.
 */
package com.evvelin.senanlat;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Track info: the section's long-press dialogs, and the rules of the info tasks under them. */
@RunWith(Enclosed.class)
public class TrackInfoTest {
    /**
     * Fields in the order the Rules test maps them: 5 current listeners, 1 status, 10 peak, 100
     * max, 4 unique, 128 bitrate, then the title; the title's own comma must survive the split.
     */
    static final String PAGE = "<html><body>5,1,10,100,4,128,Song, Part 2</body></html>";

    /** A Shoutcast server on 127.0.0.1: answers /7.html with {@code code} and {@code body}; counts the fetches. */
    static final class Server {
        final HttpServer http;
        /**
         * Incremented on the server's handler thread for every request to the page, whatever the
         * status code.
         */
        final AtomicInteger fetches = new AtomicInteger();
        /**
         * Volatile because the test thread changes code and body between fetches while the handler
         * thread reads them.
         */
        volatile int code = 200;
        volatile String body = PAGE;

        Server() throws Exception {
            // Port 0 lets the system pick a free port on the loopback address; uri reads it back,
            // so tests never hard-code a port.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/7.html", exchange -> {
                fetches.incrementAndGet();
                // The length sent is the UTF-8 byte count, not the character count, so a non-ASCII
                // body is not truncated.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        String uri(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(shadows = Sections.PlatformDialogs.class)
    public static class Sections {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> sections() {
            // Each parameter set is {simple name, class}, matching the constructor's order; the
            // name also labels the test run and prefixes the resource and asset names.
            return Arrays.stream(Dashboard.SECTIONS).map(c -> new Object[] {c.getSimpleName(), c}).collect(Collectors.toList());
        }

        private final Class<?> section;
        private final String name;
        private Server server;

        // Managed dialogs as the platform runs them: ShadowActivity's removeDialog doesn't dismiss, and its
        // showDialog skips onPrepareDialog when the dialog already exists.
        @Implements(Activity.class)
        public static class PlatformDialogs extends ShadowActivity {
            @RealObject
            private Activity activity;

            @ForType(Activity.class)
            interface Platform {
                @Direct
                boolean showDialog(int id, Bundle args);

                @Direct
                void removeDialog(int id);
            }

            @Implementation
            @Override
            protected boolean showDialog(int id, Bundle args) {
                return reflector(Platform.class, activity).showDialog(id, args);
            }

            @Implementation
            @Override
            protected void removeDialog(int id) {
                reflector(Platform.class, activity).removeDialog(id);
            }
        }

        public Sections(String name, Class<?> section) {
            this.section = section;
            this.name = name;
        }

        @After
        public void tearDown() {
            // Restores the default executor and clears the file-descriptor transform, so a failed
            // test doesn't leave either in place for the next section.
            ShadowPausedAsyncTask.overrideExecutor(null);
            DataSource.reset();
            if (server != null) {
                server.http.stop(0);
            }
        }

        @Test
        public void assetTrackShowsTitleDescriptionAndTags() throws Exception {
            Activity a = open(section);
            Resources res = a.getResources();
            // Arrays are looked up by name as <section>_track_files and so on; index 0 is the
            // tagged track and index 1 has no tags.
            String[] files = array(res, name + "_track_files");
            String[] titles = array(res, name + "_track_titles");
            String[] descriptions = array(res, name + "_track_descriptions");
            // The file's tags, for the asset's descriptor (a shared apk fd: the offset tells the asset)
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor afd = a.getAssets().openFd(name + "/" + files[0]);
            DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Tagged artist");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Tagged album");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1994");

            // Cancelling the progress dialog cancels the task: its result never shows
            ArrayDeque<Runnable> queued = new ArrayDeque<>();
            // Holds the task's runnable instead of running it, so the dialog can be cancelled
            // before any work starts.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            trackInfo(a, 0).cancel();
            Host.idle();
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Exactly one task was queued; running it after the cancel must not bring up the info
            // dialog.
            assertEquals(1, queued.size());
            queued.poll().run();
            Host.idle();
            assertNull(infoDialog());

            trackInfo(a, 0);
            String text = awaitInfo();
            for (String s : new String[] {titles[0], descriptions[0], "Artist", "Tagged artist", "Album", "Tagged album", "Year", "1994"}) {
                assertTrue(s + " in " + text, text.contains(s));
            }
            infoDialog().dismiss();

            // Row 1 has no tags registered, so only the title and description appear, with no tag
            // labels.
            trackInfo(a, 1);
            text = awaitInfo();
            assertTrue(text, text.contains(titles[1]) && text.contains(descriptions[1]));
            assertFalse(text, text.contains("Tagged") || text.contains("Year"));
        }

        @Test
        public void liveStreamShowsShoutcastStatusAndRemembersABadPage() throws Exception {
            server = new Server();
            Activity a = open(section);
            // The playlist a PlaylistManager hands over after expanding: two live streams on the test server
            Playlist list = new Playlist.PlaylistExpander(name + "/playlist", "Streams").expand(
                    new String[] {server.uri("/radio"), server.uri("/other")}, new String[] {"Radio", "Other radio"},
                    new String[] {"A live stream.", "Another stream."}, new String[] {"stream", "stream"}).build();
            // Finds every static method of <section>_PlaylistManager taking exactly one Playlist
            // and calls it with the list, so the screen can pick up the two streams.
            for (Method set : Class.forName(section.getName() + "_PlaylistManager").getDeclaredMethods()) {
                if (Modifier.isStatic(set.getModifiers()) && Arrays.equals(set.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                    set.setAccessible(true);
                    set.invoke(null, list);
                }
            }
            // Tells the screen the playlist was expanded; idling the looper delivers the broadcast
            // before the rows are long-pressed.
            a.sendBroadcast(new Intent("com.example.ringtonesnokia3310." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            Host.idle();

            trackInfo(a, 0);
            String text = awaitInfo();
            String sep = System.getProperty("line.separator");
            // The track title, then a blank line, then the page's song title; the other strings
            // are formatted with PAGE's numbers, e.g. current 5 of unique 4, peak 10, max 100,
            // bitrate 128.
            for (String s : new String[] {"Radio" + sep + sep + "Song, Part 2", "A live stream.",
                    a.getString(R.string.metadata_status_online),
                    a.getString(R.string.metadata_current_listeners, 5, 4),
                    a.getString(R.string.metadata_peak_listeners, 10), a.getString(R.string.metadata_max_listeners, 100),
                    a.getString(R.string.metadata_bitrate, 128)}) {
                assertTrue(s + " in " + text, text.contains(s));
            }
            infoDialog().dismiss();

            // A bad page: the fallback dialog (no status), and that stream's page is not fetched again
            server.body = "<html><body>stream offline</body></html>";
            for (int i = 0; i < 2; i++) {
                trackInfo(a, 1);
                text = awaitInfo();
                assertTrue(text, text.contains("Other radio") && text.contains("Another stream."));
                assertFalse(text, text.contains(a.getString(R.string.metadata_status_online)));
                infoDialog().dismiss();
            }
            assertEquals(2, server.fetches.get());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        private Server server;

        @After
        public void tearDown() {
            if (server != null) {
                server.http.stop(0);
            }
        }

        // HtmlInfoTask: the title keeps its commas; an HTTP error (-1) or an unparseable page (-3) is reported
        // with the stream URL, then onFetched(empty) follows
        @Test
        public void htmlInfoTaskParsesThePageAndReportsErrors() throws Exception {
            server = new Server();
            // A good page gives no onError call, so the only entry is the fetched TrackInfo2.
            TrackInfo2 info = (TrackInfo2) fetch(server.uri("/;stream")).get(0);
            assertEquals("Song, Part 2", info.getDescription());
            assertEquals(Arrays.asList(5, 1, 10, 100, 4, 128), Arrays.asList(info.currentListeners, info.status,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));

            server.code = 404;
            // The path is the one of the stream URL passed in, e.g. "/a", not the page the server
            // was asked for.
            assertEquals(Arrays.asList("/a -1", TrackInfo2.empty()), fetch(server.uri("/a")));
            server.code = 200;
            // Three fields where PAGE has seven.
            server.body = "<html><body>5,1,10</body></html>";
            assertEquals(Arrays.asList("/b -3", TrackInfo2.empty()), fetch(server.uri("/b")));
            // Seven fields, but "x" isn't a number.
            server.body = "<html><body>5,1,x,100,4,128,Song</body></html>";
            assertEquals(Arrays.asList("/c -3", TrackInfo2.empty()), fetch(server.uri("/c")));
        }

        // FileTrackInfoTask: the tags of a local file and of a remote URL (read with headers); no tags -> null
        @Test
        public void fileTrackInfoTaskReadsTagsOrNull() throws Exception {
            String file = "/sdcard/Ringtones/tagged.mp3";
            String url = "http://127.0.0.1:1/tagged.mp3";
            ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Tagged artist");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_YEAR, "1994");
            assertEquals("Tagged artist", tags(file).artist);
            assertEquals("1994", tags(url).year);
            // Nothing is registered for this path, so the task hands null to the callback.
            // ArrayList accepts null, so tags still returns.
            assertNull(tags(file + ".none"));
        }

        private static TrackInfo tags(String uri) throws Exception {
            List<TrackInfo> result = new ArrayList<>();
            // The callback fills the list from the main looper; await idles it until the single
            // result arrives.
            new FileTrackInfoTask(result::add).execute(uri);
            await(() -> !result.isEmpty());
            return result.get(0);
        }

        /** The callbacks of one HtmlInfoTask run: onError as "path code", then onFetched's TrackInfo2. */
        private List<Object> fetch(String uri) throws Exception {
            List<Object> calls = new ArrayList<>();
            new HtmlInfoTask(new HtmlInfoTask.FetchCallback() {
                @Override
                public void onFetched(TrackInfo2 info) {
                    calls.add(info);
                }

                @Override
                public void onError(String html, int code) {
                    calls.add(html.substring(html.lastIndexOf('/')) + " " + code);
                }
            }).execute(uri);
            // onError comes first and onFetched follows, so waiting for a TrackInfo2 at the end
            // collects both calls.
            await(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof TrackInfo2);
            return calls;
        }
    }

    @SuppressWarnings("unchecked")
    static Activity open(Class<?> section) throws Exception {
        Host host = new Host();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Rows follow SECTIONS' order, so the section's index in the array is its row.
        int row = Arrays.asList(Dashboard.SECTIONS).indexOf(section);
        dashboard.getListView().performItemClick(null, row, row);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Activity a = Robolectric.buildActivity((Class<Activity>) section, next).setup().get();
        host.run();
        return a;
    }

    static String[] array(Resources res, String name) {
        // getIdentifier gives 0 for a missing array, and getStringArray then throws
        // Resources.NotFoundException.
        return res.getStringArray(res.getIdentifier(name, "array", RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Long-presses the track row, picks "Track info" in the context menu; returns the progress dialog shown. */
    static ProgressDialog trackInfo(Activity a, int row) {
        ViewGroup recycler = a.findViewById(R.id.recycler);
        // The row is looked up two levels under the recycler's first child; row counts visible
        // children, so it must be on screen.
        View rowView = ((ViewGroup) ((ViewGroup) recycler.getChildAt(0)).getChildAt(0)).getChildAt(row);
        assertTrue(rowView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = a.getString(R.string.audio_context_menu_track_info);
        int item = 0;
        // Matches each menu item's string form against the label. The menu must contain the label,
        // or the scan runs past the last item.
        while (!label.equals(String.valueOf(menu.getItemAtPosition(item)))) {
            item++;
        }
        menu.performItemClick(null, item, item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** The info dialog if one is showing. */
    static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; a dialog with a title_text view is taken as the info
        // dialog, which tells it apart from the progress and menu dialogs.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    /** Waits for the info dialog (the progress dialog gone) and returns the text it shows. */
    static String awaitInfo() throws Exception {
        await(() -> infoDialog() != null);
        // Once the info shows, no progress dialog may still be showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        StringBuilder text = new StringBuilder();
        collect(infoDialog().findViewById(R.id.scrollview), text);
        return text.toString();
    }

    /**
     * Visible TextViews each add their text and a newline, empty ones included; a hidden or gone
     * view drops its whole subtree.
     */
    private static void collect(View v, StringBuilder text) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            text.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /** Runs the main looper until the condition holds (the AsyncTask works on a real background thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Five-second limit. The looper is idled before each check, so results posted from the
        // background thread get delivered; between checks it sleeps 2 ms.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }
}
