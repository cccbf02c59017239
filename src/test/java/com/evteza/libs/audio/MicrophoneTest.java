/*
 * Tests sound from the microphone: XRecorder reading through the Mic shadow of AudioRecord and
 * sending frames (11046) and a spectrum (11081) by event, and FftFactory's transform on its own.
 * Mic supplies a fixed tone so bin numbers can be computed; its static read counter and latch let
 * a test see whether reading goes on and hold a read mid-way. Main-looper idling is needed for any
 * event to reach a listener.
 */
package com.evteza.libs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Message;

import com.evteza.libs.XApp;
import com.evteza.libs.audio.fftlib.FftFactory;
import com.evteza.libs.event.UIEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Microphone to lights: XRecorder and the spectrum it takes from FftFactory. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /**
     * The rate the tone is generated at and that every bin number is computed against.
     */
    private static final int RATE = 44100;

    /**
     * ShadowAudioRecord has no minimum buffer for 8-bit PCM (it answers ERROR_BAD_VALUE), so this
     * microphone gives 4096 bytes and hears a 440 Hz tone, a read every 5 ms, once hold is open.
     */
    @Implements(AudioRecord.class)
    public static class Mic {
        /**
         * Static, so it keeps counting across tests; each test compares against the count it read
         * first.
         */
        static final AtomicInteger reads = new AtomicInteger();
        /**
         * A latch at zero lets reads pass at once; a test that puts in a latch of one blocks every
         * read until it counts down.
         */
        static volatile CountDownLatch hold = new CountDownLatch(0);

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] b, int off, int n, boolean blocking) {
            reads.incrementAndGet();
            try {
                hold.await();
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted read gives 0 bytes instead of data.
                return 0;
            }
            // Each read restarts the tone at phase zero, so buffers of the same size hold
            // identical samples.
            System.arraycopy(tone(440, 100, n), 0, b, off, n);
            return n;
        }
    }

    /** Unsigned 8-bit samples of a cosine, 128 being silence. */
    static byte[] tone(double hz, int amp, int n) {
        byte[] b = new byte[n];
        for (int t = 0; t < n; t++) {
            // With amp 100 the samples run from 28 to 228; those above 127 wrap to negative bytes
            // but keep their unsigned meaning.
            b[t] = (byte) Math.round(128 + amp * Math.cos(2 * Math.PI * hz * t / RATE));
        }
        return b;
    }

    /**
     * Index of the largest signed byte in [from, to), the first one on a tie, or from itself when
     * the range is empty.
     */
    private static int peak(byte[] a, int from, int to) {
        int best = from;
        for (int i = from; i < to; i++) {
            best = a[i] > a[best] ? i : best;
        }
        return best;
    }

    private static void idle() {
        // Runs what is already queued on the paused main looper, which is how events get to the
        // listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = Mic.class)
    public void microphoneToneGivesFramesWithItsBinUntilStopped() throws Exception {
        List<Message> frames = new ArrayList<>();
        List<Message> page = new ArrayList<>();
        UIEventListener f = m -> frames.add(Message.obtain(m));
        UIEventListener p = m -> page.add(Message.obtain(m));
        // Frames come as 11046 and the page's spectrum as 11081; both listeners keep copies.
        XApp.self().getEventController().addUIEventListener(11046, f);
        XApp.self().getEventController().addUIEventListener(11081, p);

        // AppJS.setMusicModeId(4), then startMicrophone().
        XRecorder recorder = new XRecorder();
        recorder.setMusicShowMode(4);
        XApp.sendEvent(11067);
        recorder.startRecord();
        // Waits up to 5 seconds for two frames, idling each turn so events posted by the recording
        // thread get delivered.
        for (int k = 0; k < 500 && frames.size() < 2; k++) {
            Thread.sleep(10);
            idle();
        }
        recorder.stopRecord();
        // round(440 * 4096 / 44100) = round(40.87) = 41, the tone's bin in a 4096-byte read.
        int bin = Math.round(440f * 4096 / RATE);
        for (int i = 0; i < 2; i++) {
            byte[] d = (byte[]) frames.get(i).obj;
            // Each frame has arg1 16 and 130 bytes: 1 in byte 0, show mode 4 in byte 1 and the
            // frame number, 0 then 1, in byte 2.
            assertEquals(16, frames.get(i).arg1);
            assertEquals(130, d.length);
            assertEquals(1, d[0]);
            assertEquals(4, d[1]);
            assertEquals(i, d[2]);
            // Bin k sits at byte 2 + k, so bytes 3 to 65 hold bins 1 to 63 and the peak is at 43.
            assertEquals(2 + bin, peak(d, 3, 66));
        }
        // In the page's spectrum bin k is at index k, so the last one peaks at 41.
        assertEquals(bin, peak((byte[]) page.get(page.size() - 1).obj, 1, 64));

        // After stop, a second 300 ms window must add neither a frame nor a read, showing that
        // reading has ended.
        Thread.sleep(300);
        idle();
        int n = frames.size();
        int r = Mic.reads.get();
        Thread.sleep(300);
        idle();
        assertEquals(n, frames.size());
        assertEquals(r, Mic.reads.get());
        XApp.self().getEventController().removeUIEventListener(11046, f);
        XApp.self().getEventController().removeUIEventListener(11081, p);
    }

    /**
     * Polls up to 3 seconds for STATE_UNINITIALIZED, the state an AudioRecord reports once
     * released.
     */
    private static void released(AudioRecord r) throws InterruptedException {
        for (int k = 0; k < 300 && r.getState() != AudioRecord.STATE_UNINITIALIZED; k++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, r.getState());
    }

    @Test
    @Config(shadows = Mic.class)
    public void stopThenStartAtOnceReleasesTheOldRecorderAndRecordsOnTheNew() throws Exception {
        XRecorder recorder = new XRecorder();
        // With the latch at one the first read blocks, so that session is still inside a read when
        // it is stopped.
        Mic.hold = new CountDownLatch(1);
        int r = Mic.reads.get();
        recorder.startRecord();
        AudioRecord first = ReflectionHelpers.getField(recorder, "mAudioRecord");
        // Waits up to 3 seconds for the first read to begin.
        for (int k = 0; k < 300 && Mic.reads.get() == r; k++) {
            Thread.sleep(10);
        }
        // The first session's thread waits in a read while the microphone is stopped and started.
        recorder.stopRecord();
        recorder.startRecord();
        AudioRecord second = ReflectionHelpers.getField(recorder, "mAudioRecord");
        // Opening the latch lets the old thread finish its read; the recorder it used must then be
        // released, while the new one keeps going.
        Mic.hold.countDown();
        released(first);

        // More reads within 100 ms show the second session is recording.
        r = Mic.reads.get();
        Thread.sleep(100);
        assertTrue(Mic.reads.get() > r);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, second.getRecordingState());
        recorder.stopRecord();
        released(second);
    }

    @Test
    public void fftPutsAToneInItsBinAtItsAmplitude() {
        FftFactory fft = new FftFactory(FftFactory.Level.Original);
        // 3000 samples: the largest power of two within is 2048, so bin k is k * 44100 / 2048 Hz.
        byte[] pcm = tone(20.0 * RATE / 2048, 100, 3000);
        byte[] out = fft.makeFftData(pcm, pcm.length);
        // 2048 samples give 1024 bins.
        assertEquals(1024, out.length);
        assertEquals(20, peak(out, 0, out.length));
        // A tone exactly on bin 20 with amplitude 100 comes out as 100 there and at most 1 in
        // every other bin.
        assertEquals(100, out[20]);
        for (int k = 0; k < out.length; k++) {
            assertTrue(k + ": " + out[k], k == 20 || out[k] <= 1);
        }
        // Back to a wave, samples are signed: each within 2 of the tone's byte less 128.
        byte[] wave = fft.fft2Wave(out, RATE, out.length);
        for (int t = 0; t < wave.length; t++) {
            assertEquals((pcm[t] & 0xff) - 128, wave[t], 2);
        }

        // Even 50 samples give 64 bins.
        assertEquals(64, fft.makeFftData(tone(0, 0, 50), 50).length);
        // All-128 silence gives 0 in every bin, bin 0 included, so the 128 offset is taken off
        // before the transform.
        for (byte b : fft.makeFftData(tone(0, 0, 4096), 4096)) {
            assertEquals(0, b);
        }
    }
}
