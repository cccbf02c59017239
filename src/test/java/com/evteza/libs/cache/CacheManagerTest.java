/*
 * Tests image caching in three parts. First, a loopback HTTP server serves a 12×10 green PNG. The
 * first CacheManager lookup returns null while the download runs, event 19998 carrying the URL
 * marks the end, and a second lookup returns the decoded bitmap. Second, the static first-level
 * byte count of ThumbnailCache is tracked as entries are added and half cleared. Third,
 * ThumbnailCountLimitedDiskCacheLRU reloads over files already on disk. The first test borrows
 * FileCacheTest.await to idle the main looper while it waits for the event.
 */
package com.evteza.libs.cache;

import static com.evteza.libs.utils.FileCacheTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Message;

import com.evteza.libs.XApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An image asked of CacheManager is downloaded through the HTTP client into the thumbnail cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Test
    public void imageIsDownloadedCachedAndAnnounced() throws Exception {
        // The bitmap is encoded as a real PNG because the cache has to decode the downloaded
        // bytes. Its width, 12, then identifies the bitmap read back.
        Bitmap green = Bitmap.createBitmap(12, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 makes the OS choose a free port. The handler answers only /g.png and sends 404
        // with length -1, meaning no body, for any other path.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            boolean ok = x.getRequestURI().getPath().equals("/g.png");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) {
                x.getResponseBody().write(png.toByteArray());
            }
            x.close();
        });
        http.start();
        List<Message> cached = new ArrayList<>();
        // Message.obtain copies the dispatched message, because the looper may recycle the
        // original once the listener returns.
        XApp.self().getEventController().addUIEventListener(19998, m -> cached.add(Message.obtain(m)));
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // The first lookup is a miss and only starts a background download, so the test waits
            // for the announcement before asking again.
            assertNull(CacheManager.getInstance().getImage(base + "/g.png"));
            await("19998", () -> !cached.isEmpty());
            assertEquals(base + "/g.png", cached.get(0).obj);
            Bitmap got = CacheManager.getInstance().getImage(base + "/g.png");
            assertNotNull(got);
            assertEquals(12, got.getWidth());

            // A path that answers 404 must not be announced. The sleep gives that failed download
            // time to finish, and afterwards the list must still hold exactly the one message.
            assertNull(CacheManager.getInstance().getImage(base + "/missing.png"));
            Thread.sleep(500);
            await("no more", () -> cached.size() == 1);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void strongCacheBytesLeaveWithDemotedAndClearedEntries() {
        ThumbnailCache cache = new ThumbnailCache("t", "t", 2, 0, true);
        // The first-level size is static and shared by every ThumbnailCache, so the test measures
        // its change from this baseline.
        long before = ThumbnailCache.getFirstLevCacheSize();
        for (int i = 0; i < 4; i++) {
            cache.putThumbnail("k" + i, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }
        // A 10×10 ARGB_8888 bitmap takes 10*10*4 = 400 bytes. After four puts the count has risen
        // by only 800, so just two entries are still counted at the first level. Clearing half
        // then leaves one entry, 400 bytes.
        assertEquals(2 * 400, ThumbnailCache.getFirstLevCacheSize() - before);
        cache.clearPercentCache(0.5f);
        assertEquals(400, ThumbnailCache.getFirstLevCacheSize() - before);
    }

    @Test
    public void diskLruKeepsItsFilesOverAReload() throws Exception {
        File dir = new File(XApp.self().getCacheDir(), "lru");
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        assertTrue(dir.mkdirs() && a.createNewFile() && b.createNewFile());
        // The two files get different modification times so the reload has an order to rebuild.
        // With a limit of 3 and only two files, nothing may be evicted.
        a.setLastModified(1000);
        b.setLastModified(2000);
        ThumbnailCountLimitedDiskCacheLRU lru = new ThumbnailCountLimitedDiskCacheLRU(dir, 3);
        lru.reloadLRUData();
        assertTrue(a.exists() && b.exists());
    }
}
