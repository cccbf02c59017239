/*
 * Tests FileCache downloading js and image files from the URL held in FileCache.CDN. serve points
 * that URL at a loopback HttpServer, which answers paths from the files map and logs every request
 * in asked. Each finished save is announced by event 11082 with the file name and collected into
 * saved. A lookup returns null on a miss and fetches in the background, so tests wait with await
 * and then ask again. getMap exposes per-path status values, failed and 404, that later lookups
 * consult. CacheManagerTest reuses await.
 */
package com.evteza.libs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evteza.libs.XApp;
import com.evteza.libs.ddp.P2P;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * FileCache against a stand-in file server on 127.0.0.1, reached through FileCache.CDN.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * The logs are synchronized lists because the server and download threads append to them while
     * the test thread reads them.
     */
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    final List<String> saved = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;

    /** Serves files by path (404 for the rest), logs each path asked, and points FileCache at it. */
    public static HttpServer serve(Map<String, byte[]> files, List<String> asked, List<String> saved) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] b = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // Each start points FileCache at the new port and resets its cached flag. The
        // failed-download test does the same after switching CDN back.
        FileCache.CDN = "http://127.0.0.1:" + s.getAddress().getPort();
        FileCache.resetCachedFlag();
        XApp.self().getEventController().addUIEventListener(11082, m -> saved.add((String) m.obj));
        return s;
    }

    /** Idles the main looper (where events are dispatched) until done, for up to 10 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The loop runs up to 400 rounds of 25 ms, about 10 s. The looper is idled first because
        // saves are announced through events dispatched on the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static String cache(String path) {
        // Cached files live under the external cache directory, grouped by kind as /js/a.js, while
        // the server path for the same file is /app/superpix/js/a.js.
        return XApp.self().getExternalCacheDir().getAbsolutePath() + path;
    }

    @Before
    public void start() throws Exception {
        server = serve(files, asked, saved);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void jsIsFetchedWhileMissingThenServedFromTheCacheUntilCleared() throws Exception {
        files.put("/app/superpix/js/a.js", "var a=1;".getBytes());
        files.put("/images/ui/b.gif", new byte[]{'G', 'I', 'F'});

        // Both lookups miss. getJS maps a.js to /app/superpix/js/a.js on the server, and
        // getImageFile maps /ui/b.gif to /images/ui/b.gif.
        assertNull(FileCache.getJS("a.js"));
        assertNull(FileCache.getImageFile("/ui/b.gif"));
        await("saved", () -> saved.containsAll(Arrays.asList("a.js", "b.gif")));
        try (InputStream in = FileCache.getJS("a.js")) {
            assertEquals("var a=1;", new String(in.readAllBytes()));
        }
        assertEquals(3, new File(cache("/images/ui/b.gif")).length());

        // Not on the server: an empty file is left and later calls answer "404" without asking again.
        assertNull(FileCache.getJS("gone.js"));
        await("404", () -> "404".equals(FileCache.getMap("js").get(cache("/js/gone.js"))));
        try {
            // Once the status is 404, the lookup throws with message 404 instead of returning null
            // or fetching again. asked must therefore hold a single request for gone.js.
            FileCache.getJS("gone.js");
            fail();
        } catch (Exception e) {
            assertEquals("404", e.getMessage());
        }
        assertEquals(1, Collections.frequency(asked, "/app/superpix/js/gone.js"));

        FileCache.clearCache();
        // clearCache removes both the js and images folders, not just their files.
        assertFalse(new File(cache("/js")).exists());
        assertFalse(new File(cache("/images")).exists());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndIsFetchedOnceTheServerAnswers() throws Exception {
        files.put("/app/superpix/js/c.js", "var c=1;".getBytes());
        // The closed port refuses, so the download fails. The status becomes failed and no partial
        // file may remain on disk.
        try (ServerSocket closed = new ServerSocket(0)) {
            FileCache.CDN = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertNull(FileCache.getJS("c.js"));
        await("failed", () -> "failed".equals(FileCache.getMap("js").get(cache("/js/c.js"))));
        assertFalse(new File(cache("/js/c.js")).exists());

        FileCache.CDN = "http://127.0.0.1:" + server.getAddress().getPort();
        // After pointing back at the live server and resetting, the earlier failed status must not
        // block a new fetch.
        FileCache.resetCachedFlag();
        assertNull(FileCache.getJS("c.js"));
        await("saved", () -> saved.contains("c.js"));
    }

    @Test
    public void effectListSkipsUnknownTypesAndFilesAlreadyCached() throws Exception {
        files.put("/images/amx/0/5.gif", new byte[]{1, 2});
        files.put("/images/effect/7/7_03.gif", new byte[]{3});
        // The expected paths show the mapping. Type 1 gives /images/amx/0/<cid>.gif, so cid 5
        // gives 5.gif. Type 3 gives /images/effect/<cid>/<cid>_<id in two digits>.gif, so cid 7
        // and id 3 give 7/7_03.gif. Type 2 is not fetched.
        List<P2P.EffectInfo> list = Arrays.asList(
                P2P.EffectInfo.newBuilder().setCid(5).setType(1).build(),
                P2P.EffectInfo.newBuilder().setCid(9).setType(2).build(),
                P2P.EffectInfo.newBuilder().setCid(7).setId(3).setType(3).build());
        FileCache.checkEffectList(list);
        await("both saved", () -> saved.size() == 2);
        // The second call uses the same list. Both files are now on disk, so no request may
        // follow. The sleep gives any stray request time to appear in asked.
        FileCache.checkEffectList(list);
        Thread.sleep(300);
        assertEquals(Set.of("/images/amx/0/5.gif", "/images/effect/7/7_03.gif"), Set.copyOf(asked));
        assertEquals(2, asked.size());
        assertEquals(1, new File(cache("/images/effect/7/7_03.gif")).length());
    }
}
