/*
 * Extends MediaPlayer to play one track and feed spectrum and waveform frames to an XCallback.
 * initMedia sets the source and prepares asynchronously. onPrepared then starts playback, which
 * attaches a Visualizer to the player's audio session, reports the duration and sends a start
 * message over Bluetooth. Capture callbacks are dropped until 200 ms after that message, when a
 * main-thread post sets controllerReady. Pause and release tear the Visualizer down and start
 * builds a new one, so frames flow only while playing.
 */
package com.evteza.lights.music;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.evteza.libs.XLog;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.ddp.ExtHeader;
import com.evteza.libs.ddp.P2P;

import java.io.IOException;

public class MyPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public static String TAG = "MUSIC";

    /**
     * Static, so the latest initMedia call sets the bin count for every instance; the Visualizer
     * captures twice this many bytes.
     */
    public static int capSize = 64;
    Visualizer visualizer;
    private XCallback callback;


    public void setCallback(XCallback callback) {
        this.callback = callback;
    }

    @Override
    public void release() {
        if (isPlaying()) {
            stop();
        }
        // Frees the Visualizer and clears controllerReady before the player itself is released.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        controllerReady = false;
        super.release();
    }

    @Override
    public void pause() {
        XLog.d(TAG, "pause");
        // Releasing the Visualizer on pause stops capture callbacks; start creates a new one.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        super.pause();
    }

    @Override
    public void start() {
        XLog.d(TAG, "start");
        // The Visualizer is created on the same audio session id before playback resumes.
        setVisualizer();
        super.start();
    }

    public void setVisualizer() {
        try {
            visualizer = new Visualizer(getAudioSessionId());
            // Android only accepts setCaptureSize while the Visualizer is disabled, so it is
            // disabled, configured and then enabled. For capSize 64 the capture size is 128, and
            // both waveform and FFT are requested at half the maximum rate.
            visualizer.setEnabled(false);
            visualizer.setCaptureSize(capSize * 2);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            visualizer.setDataCaptureListener(dataListener, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void sendMusicStart() {
        // Packs the duration in milliseconds, 64 and an empty string into a SimpleMessage.
        P2P.SimpleMessage.Builder builder = P2P.SimpleMessage.newBuilder();
        builder.setI1(this.getDuration());
        builder.setI2(64);
        builder.setS1("");
        P2P.SimpleMessage sm = builder.build();
        byte[] data = sm.toByteArray();
        ExtHeader header = new ExtHeader();
        header.flag = 240;
        header.mt = 2611;
        header.from = 4;
        header.osn = 0x01;
        header.rcode = 0;
        header.sn = 0;
        byte[] bytes = header.getBytes();
        // The first 20 header bytes come first, followed by the serialized message.
        byte[] result = new byte[data.length + 20];
        System.arraycopy(bytes, 0, result, 0, 20);
        System.arraycopy(data, 0, result, 20, data.length);
        BleUtils.getInstance().sendDdpData(result);
        // Capture frames stay gated until 200 ms after this send; the post runs on the main
        // looper.
        HandlerUtils.getMainHandler().postDelayed(this::setControllerReady, 200);

    }

    /**
     * Gate read by both capture callbacks. It is false after initMedia and release, and only the
     * delayed post sets it true.
     */
    private boolean controllerReady = false;

    public void setControllerReady() {
        controllerReady = true;
    }

    public void initMedia(String path, int capSize) {
        // Cleared first, so frames wait for this track's start message.
        controllerReady = false;
        // With a null path nothing is prepared, so onPrepared and the callbacks never run.
        if (path == null) {
            XLog.d(TAG, "GET REMOTE MP3 FAILED");
            return;
        }
        XLog.d(TAG, "initMedia" + path);
        // This also sets capSize for every other MyPlayer instance.
        MyPlayer.capSize = capSize;
        try {
            setDataSource(path);
            setOnErrorListener(this);
            setOnPreparedListener(this);
            setOnCompletionListener(this);
            // onPrepared runs when preparation finishes. Exceptions from setDataSource other than
            // IOException propagate to the caller.
            prepareAsync();
        } catch (IOException e) {
            XLog.d(TAG, "READ DS FAILED:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        XLog.d(TAG, "onCompletion");
        if (callback != null) {
            callback.onEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        XLog.d(TAG, "onError");
        // Returning false makes MediaPlayer call onCompletion next, so an error reaches the
        // callback as onEnd.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        XLog.d(TAG, "onPrepared");
        // Order matters here: start builds the Visualizer, onStart reports the duration, and only
        // then does sendMusicStart arm the frame gate.
        start();
        if (callback != null) {
            int duration = mp.getDuration();
            callback.onStart(duration);
        }

        sendMusicStart();
    }

    private Visualizer.OnDataCaptureListener dataListener = new Visualizer.OnDataCaptureListener() {
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] pcm, int samplingRate) {
            // Once the gate opens, waveform bytes pass through unchanged.
            if (!controllerReady) return;
            if (callback != null) callback.onPCM(pcm, samplingRate);
        }

        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            if (!controllerReady) return;
            // fft[0] is the real DC term and fft[1] the real Nyquist term, then real/imaginary
            // pairs follow. model[0] gets |fft[1]|. With capSize 64 the pairs fill model[1..63] and
            // model[64] stays 0. A magnitude above 127 is held at 127, so it never wraps negative.
            byte[] model = new byte[MyPlayer.capSize + 1];
            model[0] = (byte) Math.min(127, Math.abs(fft[1]));
            int i = 1, j = 2;
            while (j < MyPlayer.capSize * 2) {
                model[i] = (byte) Math.min(127, Math.hypot(fft[j], fft[j + 1]));
                j += 2;
                i++;
                model[i - 1] = (byte) Math.abs(model[i - 1]);
            }
            if (callback != null) callback.onFFT(model, samplingRate);
        }
    };
}
