package com.evvelin.senanlat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.evvelin.senanlat.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven by its intents; FileDownloader, AudioCacheSaver and AudioCacheLoader behind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name starts with this prefix, so it must match the
     * service's constants.
     */
    private static final String P = "com.example.ringtonesnokia3310.";
    private static final byte[] CLIP = "ID3 clip bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Host host;
    private String tone, page;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", x -> answer(x, "audio/mpeg", CLIP));
        // Same .mp3 path shape but an HTML content type, which the download must refuse.
        server.createContext("/page.mp3", x -> answer(x, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        tone = base + "/tone.mp3";
        page = base + "/page.mp3";
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange x, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // A fixed content length lets the client see the whole body and the end of the response.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts AudioCacheService with ACTION and its extras as the app would, then delivers it (and what it starts). */
    private void send(String action, String uri, String fileName) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
        if (uri != null) intent.putExtra(P + "extra.FROM_URI", uri);
        if (fileName != null) intent.putExtra(P + "extra.FILENAME", fileName);
        app.startService(intent);
        // Delivers this start and any service it starts in turn, then idles the main looper.
        host.run();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private List<String> sent(String broadcast) {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Collects the TO_PATH of each matching broadcast, in the order they were sent.
            if ((P + "AudioCache.broadcast." + broadcast).equals(i.getAction())) found.add(i.getStringExtra(P + "extra.TO_PATH"));
        }
        return found;
    }

    private Object[] statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction()) && uri.equals(i.getStringExtra(P + "extra.FILE"))) {
                found.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        // Clears the recorded broadcasts, so the next call sees only what was sent afterwards.
        shadowOf(app).clearBroadcastIntents();
        return found.toArray();
    }

    private File downloadTone() throws Exception {
        send("DOWNLOAD", tone, null);
        File file = new File(cache().getFilePath(tone));
        assertEquals(List.of(file.getPath()), sent("DOWNLOADED"));
        // statuses() has cleared the log, so each caller starts with no broadcasts recorded.
        assertArrayEquals(new Object[] {"QUEUED", "DOWNLOADING", "DOWNLOADED"}, statuses(tone));
        return file;
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        File file = downloadTone();
        assertEquals(new File(cache().getCacheDirPath()), file.getParentFile());
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        assertTrue(cache().getItem(tone).downloaded);
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(tone));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        File file = downloadTone();
        send("DOWNLOAD", tone, null);
        assertEquals(List.of(file.getPath()), sent("ALREADY_IN_CACHE"));
        assertEquals(List.of(), sent("DOWNLOADED"));
        // Only READY: a file already in the cache is never queued or downloaded again.
        assertArrayEquals(new Object[] {"READY"}, statuses(tone));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        send("DOWNLOAD", page, null);
        assertEquals(1, sent("ERROR").size());
        assertEquals(List.of(), sent("DOWNLOADED"));
        assertArrayEquals(new Object[] {"QUEUED", "ERROR"}, statuses(page));
        // The refused body must not be left behind in the cache directory.
        assertFalse(new File(cache().getFilePath(page)).exists());
        assertFalse(cache().isDownloaded(page));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = downloadTone();
        send("DELETE", tone, null);
        // DeleteTask is an AsyncTask: wait for its result on the main looper
        for (long end = System.currentTimeMillis() + 5000; sent("DELETED").isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            Host.idle();
        }
        assertEquals(List.of(file.getPath()), sent("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(tone));
        assertArrayEquals(new Object[] {"READY"}, statuses(tone));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        File file = downloadTone();
        send("SAVE_CACHE", null, "test_cache.dat");
        assertEquals(1, sent("SAVED").size());
        // Ends the first service before a new Host builds a fresh one, as after a restart.
        cache().onDestroy();

        // A new Host means a new AudioCacheService instance with an empty cache.
        host = new Host();
        assertFalse(cache().isCached(tone));
        send("LOAD_CACHE", null, "test_cache.dat");
        assertEquals(1, sent("LOADED").size());
        assertTrue(cache().isDownloaded(tone));
        assertEquals(file.getPath(), cache().getFilePath(tone));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(tone));
        // the loaded cache answers and broadcasts as the first one did
        statuses(tone);
        send("DOWNLOAD", tone, null);
        assertEquals(List.of(file.getPath()), sent("ALREADY_IN_CACHE"));
        assertArrayEquals(new Object[] {"READY"}, statuses(tone));
    }
}
