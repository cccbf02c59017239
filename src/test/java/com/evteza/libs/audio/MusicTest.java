/*
 * Tests music: MusicSearch listing songs from a fake MediaStore, and MediaService played by the
 * events the page's AppJS sends. Before each test rec is put on four event ids, collecting copies
 * into got, and the service XApp started is built; after it, rec is removed and the service
 * destroyed. Tests send an event, advance the paused main looper with idle, then pull what arrived
 * by id with take. visualizer reaches the player's Visualizer by reflection and feeds it fixed
 * captures, and two local HTTP servers serve songs for the download tests.
 */
package com.evteza.libs.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.evteza.libs.XApp;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.MD5;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Music to lights: the store listing, and MediaService driven by the events the page's AppJS sends. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Frames, end of song, the playing song and the page's spectrum, as the tests below take them.
     */
    private static final int[] EVENTS = {11046, 11069, 11070, 11081};
    /**
     * Everything rec has received and no test has taken yet.
     */
    private final List<Message> got = new ArrayList<>();
    private final UIEventListener rec = m -> got.add(Message.obtain(m));
    private ServiceController<MediaService> service;

    @Before
    public void listen() throws Exception {
        for (int id : EVENTS) {
            XApp.self().getEventController().addUIEventListener(id, rec);
        }
        // XApp starts MediaService at start-up (off the main thread on a first run).
        Intent i = null;
        // Polls up to 5 seconds, since XApp may start MediaService off the main thread.
        for (int k = 0; k < 500 && i == null; k++) {
            Thread.sleep(10);
            i = shadowOf(XApp.self()).getNextStartedService();
        }
        // The started intent must resolve to a declared service before it is built with it.
        assertNotNull(XApp.self().getPackageManager().resolveService(i, 0));
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        service = Robolectric.buildService(MediaService.class, i).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        for (int id : EVENTS) {
            XApp.self().getEventController().removeUIEventListener(id, rec);
        }
        // Destroying the service ends the song so the next test starts from nothing playing.
        service.destroy();
    }

    private static void idle(long ms) {
        // Moves the looper's clock on by ms and runs everything due; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Message> take(int what) {
        List<Message> l = new ArrayList<>();
        // The predicate adds each match to l and returns true, so matching messages leave got in
        // arrival order and the rest stay.
        got.removeIf(m -> m.what == what && l.add(m));
        return l;
    }

    /** AppJS.musicStart(uri, samp, sensivity); returns the 11070 song once playing. */
    private Song start(String uri, int samp, int mode) throws InterruptedException {
        // The sample value goes in arg1, the mode in arg2 and the uri in obj.
        XApp.sendEvent(11065, samp, mode, uri);
        // Preparation runs in the background, so this sleeps in real time and idles for up to 5
        // seconds before failing.
        for (int k = 0; k < 500; k++) {
            Thread.sleep(10);
            idle(0);
            List<Message> l = take(11070);
            if (!l.isEmpty()) {
                return (Song) l.get(0).obj;
            }
        }
        throw new AssertionError("no 11070 for " + uri);
    }

    private static XMediaPlayer player() throws Exception {
        Field p = MediaService.class.getDeclaredField("mediaPlayer");
        p.setAccessible(true);
        // mediaPlayer is static, hence get(null).
        return (XMediaPlayer) p.get(null);
    }

    /** The visualizer the player attaches 100 ms after it starts, fed with the given capture. */
    public static ShadowVisualizer visualizer(byte[] wave, byte[] fft) throws Exception {
        // Advances the clock 100 ms so the player's delayed attach has run before the field is
        // read.
        idle(100);
        Field v = XMediaPlayer.class.getDeclaredField("visualizer");
        v.setAccessible(true);
        ShadowVisualizer s = shadowOf((XMediaPlayer.XVisualizer) v.get(player()));
        s.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getWaveForm(byte[] b) {
                // Fills the whole capture buffer, so wave and fft must be at least as long as the
                // capture size.
                System.arraycopy(wave, 0, b, 0, b.length);
                return 0;
            }

            public int getFft(byte[] b) {
                System.arraycopy(fft, 0, b, 0, b.length);
                return 0;
            }
        });
        return s;
    }

    private static void add(String title, String artist, int ms, int music) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.DURATION, ms);
        // Sizes are 16 bytes per millisecond, so the listing's size can be checked against the
        // duration.
        v.put(MediaStore.Audio.Media.SIZE, ms * 16L);
        // Rows with IS_MUSIC 0 are the ones the listing must leave out.
        v.put(MediaStore.Audio.Media.IS_MUSIC, music);
        XApp.self().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void musicSearchListsTheStoredSongsByTitle() {
        FakeMediaProvider store = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        add("Zebra Walk", "Ann", 185000, 1);
        add("Ring", "Phone", 3000, 0);
        add("Blue Night", "Bo", 59999, 1);

        List<Song> songs = MusicSearch.getMusicData(XApp.self());
        // Three rows but one is not music, so two songs, sorted by title: Blue Night before Zebra
        // Walk though added after it.
        assertEquals(2, songs.size());
        assertEquals("Blue Night", songs.get(0).song);
        assertEquals("Bo", songs.get(0).singer);
        assertEquals(59999, songs.get(0).duration);
        assertEquals(59999 * 16L, songs.get(0).size);
        assertTrue(songs.get(0).path, songs.get(0).path.contains("/Blue Night"));
        assertEquals("Zebra Walk", songs.get(1).song);
        assertEquals(185000, songs.get(1).duration);
        // 59999 ms shows as 00:59, the seconds cut and not rounded; 185000 ms is 3 minutes 5
        // seconds, 03:05.
        assertEquals("00:59", MusicSearch.formatTime(songs.get(0).duration));
        assertEquals("03:05", MusicSearch.formatTime(songs.get(1).duration));
        store.shutdown();
    }

    @Test
    public void songStartsSendsFramesInTheShowModeAndEnds() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new MediaInfo(4000, 0));
        Song s = start("/sdcard/Music/a.mp3", 64, 3);
        assertEquals(4000, s.duration);
        ShadowVisualizer vis = visualizer(new byte[128], new byte[128]);

        // Changing the mode after the start still lands in byte 1 of the next frame, so the mode
        // is read when each capture is sent.
        MediaService.setMusicShowMode(7);
        vis.triggerDataCapture();
        idle(0);
        List<Message> frames = take(11046);
        assertEquals(1, frames.size());
        assertEquals(16, frames.get(0).arg1);
        assertEquals(7, ((byte[]) frames.get(0).obj)[1]);
        assertEquals(1, take(11081).size());

        // 100 ms went by in visualizer and 3800 here, 3900 of the 4000 ms song, so no end yet; 200
        // more passes 4000 and one 11069 arrives.
        idle(3800);
        assertTrue(take(11069).isEmpty());
        idle(200);
        assertEquals(1, take(11069).size());
    }

    @Test
    public void frameHoldsPositionModeSequenceFftAndWave() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/b.mp3"), new MediaInfo(4000, 0));
        start("/sdcard/Music/b.mp3", 128, 5);
        byte[] wave = new byte[256];
        byte[] fft = new byte[256];
        byte[] mags = new byte[64];
        for (int i = 0; i < 256; i++) {
            wave[i] = (byte) i;
        }
        // Each pair is real 3m and imaginary -4m with m = k % 9, so its magnitude is 5m; for k = 4
        // that is 12 and -16, giving 20.
        for (int k = 1; k < 64; k++) {
            fft[2 * k] = (byte) (3 * (k % 9));
            fft[2 * k + 1] = (byte) (-4 * (k % 9));
            mags[k] = (byte) (5 * (k % 9));
        }
        ShadowVisualizer vis = visualizer(wave, fft);
        // Moves the clock on before the capture; the frame that follows is still the first,
        // numbered 0.
        idle(2900);

        vis.triggerDataCapture();
        idle(0);
        byte[] f = (byte[]) take(11046).get(0).obj;
        assertEquals(130, f.length);
        // With sample value 128 and mode 5, byte 0 is 192 and byte 1 is 5.
        assertEquals((byte) 192, f[0]);
        assertEquals(5, f[1]);
        assertEquals(0, f[2]);
        // Bytes 3 to 65 hold magnitudes of bins 1 to 63 and bytes 66 to 129 every second wave
        // sample, 64 in all, so byte 66 + i is sample 2i.
        for (int i = 0; i < 64; i++) {
            if (i > 0) {
                assertEquals("fft " + i, mags[i], f[2 + i]);
            }
            assertEquals("wave " + i, (byte) (2 * i), f[66 + i]);
        }
        byte[] page = (byte[]) take(11081).get(0).obj;
        assertArrayEquals(Arrays.copyOfRange(mags, 1, 64), Arrays.copyOfRange(page, 1, 64));

        // A second capture 110 ms later in real time carries frame number 1.
        Thread.sleep(110);
        vis.triggerDataCapture();
        idle(0);
        assertEquals(1, ((byte[]) take(11046).get(0).obj)[2]);
    }

    @Test
    public void playingPlayerHoldsLoudBinsAt127AndReleasesItsVisualizer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/f.mp3"), new MediaInfo(4000, 0));
        start("/sdcard/Music/f.mp3", 64, 0);
        assertFalse(XMediaPlayer.stoped);
        byte[] fft = new byte[128];
        // The -128 and the 100,100 pair, whose magnitude is about 141, go past what a signed byte
        // holds; both come out as 127, not wrapped.
        fft[1] = -128;
        fft[2] = 100;
        fft[3] = 100;
        visualizer(new byte[128], fft).triggerDataCapture();
        idle(0);
        byte[] page = (byte[]) take(11081).get(0).obj;
        assertEquals(127, page[0]);
        assertEquals(127, page[1]);

        Visualizer v = ReflectionHelpers.getField(player(), "visualizer");
        XApp.sendEvent(11078);
        idle(0);
        // After 11078 the player has released its Visualizer, and a released Visualizer throws on
        // getEnabled.
        assertThrows(IllegalStateException.class, v::getEnabled);
    }

    @Test
    public void pauseResumeSeekMuteAndStopFollowThePlayState() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/c.mp3"), new MediaInfo(10000, 0));
        start("/sdcard/Music/c.mp3", 64, 0);
        ShadowVisualizer vis = visualizer(new byte[128], new byte[128]);

        // Sends 11066, then a seek to 5000 ms; while in that state the seek has no effect,
        // captures send nothing and the position reads 0.
        XApp.sendEvent(11066);
        XApp.sendEvent(11076, 5000, 0, null);
        idle(1000);
        vis.triggerDataCapture();
        idle(0);
        assertEquals(0, MediaService.getPlayPosition());
        assertTrue(take(11046).isEmpty());
        assertTrue(take(11081).isEmpty());

        XApp.sendEvent(11064);
        idle(0);
        // After 11064 the position is back, at the 100 ms played in visualizer before 11066, and
        // the seek now takes effect.
        assertEquals(100, MediaService.getPlayPosition());
        XApp.sendEvent(11076, 5000, 0, null);
        // Volume follows arg1 of 11075: 1 gives a left volume of 0, 2 gives 0.5.
        XApp.sendEvent(11075, 1, 0, null);
        idle(0);
        assertEquals(5000, MediaService.getPlayPosition());
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
        XApp.sendEvent(11075, 2, 0, null);
        idle(0);
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
        vis.triggerDataCapture();
        idle(0);
        assertEquals(1, take(11046).size());
        got.clear();

        // After 11067, 11064 starts nothing again: 6000 ms past the 5000 ms point is beyond the
        // 10000 ms song, yet no event at all arrives, 11069 included.
        XApp.sendEvent(11067);
        XApp.sendEvent(11064);
        idle(6000);
        vis.triggerDataCapture();
        idle(0);
        assertEquals(0, MediaService.getPlayPosition());
        assertTrue(got.toString(), got.isEmpty());
    }

    @Test
    public void remoteMp3IsStreamedThenPlayedFromTheCache() throws Exception {
        byte[] body = new byte[40000];
        new Random(7).nextBytes(body);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /a.mp3 answers 200 with the body; any other path gets 404 with no body.
        http.createContext("/", x -> {
            boolean ok = x.getRequestURI().getPath().equals("/a.mp3");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.mp3";
            // The cache file is named by the MD5 of the URL under music in the external cache
            // directory.
            File cached = new File(XApp.self().getExternalCacheDir(), "music/" + MD5.toMD5(url) + ".mp3");
            List<DataSource> played = new ArrayList<>();
            // Records every data source the player is given, so the test can see whether it played
            // the URL or the cache.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> {
                played.add(ds);
                return new MediaInfo(3000, 0);
            });

            start(url, 64, 0);
            // The first play streams the URL itself while the file is saved in the background.
            assertEquals(DataSource.toDataSource(url), played.get(0));
            // Waits up to 5 seconds for the saved file to reach the full 40000 bytes.
            for (int k = 0; k < 500 && cached.length() < body.length; k++) {
                Thread.sleep(10);
            }
            assertArrayEquals(body, Files.readAllBytes(cached.toPath()));
            start(url, 64, 0);
            // Asked again, the player is given the cached file instead of the URL.
            assertEquals(DataSource.toDataSource(cached.getPath()), played.get(played.size() - 1));

            // A failed download leaves nothing behind that a later start would take for the song.
            File lost = new File(cached.getParent(), "lost.mp3");
            assertFalse(FileIOUtils.loadAndSave(url.replace("a.mp3", "lost.mp3"), lost.getPath()));
            assertFalse(lost.exists());
            // A URL that is not an .mp3 gets no file path at all.
            assertNull(FileIOUtils.getMp3File(url.replace("a.mp3", "list.m3u")));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void downloadReachesTheCacheOnlyWhenComplete() throws Exception {
        // Runs the shared check on the current FileIOUtils, with one dropped download.
        downloadsReachTheCacheOnlyWhenWhole(FileIOUtils::getMp3File, FileIOUtils::loadAndSave, "cut.mp3");
    }

    /**
     * A song asked for again halfway is not the part, and a whole one is cached. Each failing file
     * is refused ("gone...", 404) or dropped halfway ("cut...") and leaves no file. Shared with the
     * older FileIOUtils, which caches songs at the same path.
     */
    public static void downloadsReachTheCacheOnlyWhenWhole(Function<String, String> getMp3File,
            BiPredicate<String, String> loadAndSave, String... failing) throws Exception {
        byte[] body = new byte[40000];
        new Random(8).nextBytes(body);
        CountDownLatch half = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // A length of 0 makes the server send a body of unknown length, so only /s.mp3
            // announces its full 40000 bytes; /gone paths answer 404 but still send bytes.
            x.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, path.equals("/s.mp3") ? body.length : 0);
            // Every path gets its first 20000 bytes and a flush before the half latch opens, so
            // the test knows a part is on the way.
            x.getResponseBody().write(body, 0, 20000);
            x.getResponseBody().flush();
            half.countDown();
            if (path.startsWith("/cut")) {
                // Throwing ends the exchange after the first half, cutting the download.
                throw new IOException("dropped");
            }
            try {
                // Whole downloads wait here until the test has asked for the song a second time.
                rest.await();
            } catch (InterruptedException e) {
            }
            x.getResponseBody().write(body, 20000, 20000);
            x.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/s.mp3";
            File cached = new File(XApp.self().getExternalCacheDir(), "music/" + MD5.toMD5(url) + ".mp3");
            // With nothing cached yet, the answer is the URL to stream from.
            assertEquals(url, getMp3File.apply(url));
            assertTrue(half.await(5, TimeUnit.SECONDS));
            // Asked again halfway: the part is not the song.
            assertEquals(url, getMp3File.apply(url));
            rest.countDown();
            // Waits up to 5 seconds for the file to appear; the contents read right after must
            // already be whole.
            for (int k = 0; k < 500 && !cached.exists(); k++) {
                Thread.sleep(10);
            }
            assertArrayEquals(body, Files.readAllBytes(cached.toPath()));

            for (String name : failing) {
                File f = new File(cached.getParent(), name);
                assertFalse(loadAndSave.test(url.replace("s.mp3", name), f.getPath()));
                assertFalse(name, f.exists());
            }
        } finally {
            // Opened again here so a handler still waiting does not hold up the server's stop.
            rest.countDown();
            http.stop(0);
        }
    }

    @Test
    public void unreadableFileStartsNothingAndAPlayErrorEndsTheSong() throws Exception {
        // Setting this file as the data source throws FileNotFoundException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/x.mp3"), new FileNotFoundException());
        MediaInfo info = new MediaInfo(8000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/d.mp3"), info);

        XApp.sendEvent(11065, 64, 0, "/sdcard/Music/x.mp3");
        Thread.sleep(100);
        idle(1000);
        // A file that cannot be opened sends nothing at all, not even 11070.
        assertTrue(got.isEmpty());

        start("/sdcard/Music/d.mp3", 64, 0);
        // The error is set for 1000 ms in: nothing at 999, and one 11069 at 1000, the same event a
        // song's end sends.
        idle(999);
        assertTrue(take(11069).isEmpty());
        idle(1);
        assertEquals(1, take(11069).size());

        // Bluetooth stops (11078) before the song's path comes back (11071).
        XApp.sendEvent(11065, 64, 0, "/sdcard/Music/d.mp3");
        XApp.sendEvent(11078);
        // Idles for about half a second, time enough for an event to arrive had a song started.
        for (int k = 0; k < 50; k++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(got.isEmpty());
    }
}
