/*
 * Wraps the platform MediaPlayer so that one object prepares a file, reports start, completion and
 * error through an XCallback, and attaches a Visualizer to its own audio session. initMedia sets
 * the listeners and starts asynchronous preparation. onPrepared then starts playback and calls
 * onStart; 100 ms later, on the main handler, it builds an XVisualizer that forwards raw waveforms
 * and a reduced spectrum to the same callback. The static stoped flag and capSize are shared by
 * every instance, and the capSize set in initMedia decides both the capture size and how many
 * spectrum values are produced.
 */
package com.evteza.libs.audio;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import com.evteza.libs.XLog;
import com.evteza.libs.utils.HandlerUtils;

import java.io.IOException;

public class XMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private XCallback callback;
    public static String tag = "NATIVE_PLAYER";
    XMediaPlayer player;
    /**
     * Static and shared by every instance; written here on init, prepare, completion and error,
     * and by callers on pause, resume and stop.
     */
    public static boolean stoped = true;
    private XVisualizer visualizer;
    /**
     * Spectrum points produced per capture; the Visualizer capture size is twice this, so 64 gives
     * 128.
     */
    public static int capSize = 64;

    /**
     * The visualizer is disabled, detached and released first, so no capture reaches the callback
     * after the platform player is released, and its native effect goes with it.
     */
    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.callback = null;
            visualizer.release();
            visualizer = null;
        }
        if (callback != null) {
            callback = null;
        }
        super.release();
    }

    public void initMedia(String filename, int size) {
        // Listeners are set before the null check, so a null filename leaves the player idle with
        // no data source, and onPrepared never runs.
        capSize = size;
        stoped = true;
        setOnErrorListener(this);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        player = this;
        if (filename == null) {
            XLog.d(tag, "GET REMOTE MP3 FAILED");
            return;
        }
        XLog.d(tag, "initMedia" + filename);
        try {
            setDataSource(filename);
            // Returns at once; onPrepared or onError follows later.
            prepareAsync();
        } catch (IOException e) {
            XLog.d(tag, "READ DS FAILED:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setCallback(XCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        XLog.d(tag, "onPrepared");
        start();
        stoped = false;
        if (callback != null) {
            int duration = mp.getDuration();
            callback.onStart(duration);
        }
        // The Visualizer is attached 100 ms later on the main thread, after playback on this
        // session has started.
        HandlerUtils.getMainHandler().postDelayed(() -> setVisualizer(), 100);
    }

    private void setVisualizer() {
        try {
            // A second prepare releases the previous visualizer before one is created for the
            // current session.
            if (visualizer != null) visualizer.release();
            visualizer = new XVisualizer(getAudioSessionId());
            visualizer.setEnabled(false);
            visualizer.setCaptureSize(capSize * 2);

            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);//缩放模式
            // Captures at half the maximum rate, with both waveform and FFT delivered to the
            // XVisualizer itself, which forwards them.
            visualizer.setDataCaptureListener(visualizer, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);//采集参数须在启用前设置
            visualizer.Tag = "Player";
            // The callback is copied at this point, so a later setCallback does not reach this
            // visualizer; release clears it.
            visualizer.callback = this.callback;
            visualizer.player = this;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w("Test", "XVisualizer>>" + e.toString());
        }
    }

    /**
     * 当播放完成需要处理的事件
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stoped = true;
        XLog.d(tag, "onCompletion");
        if (this.callback != null)
            callback.onEnd();
    }

    @Override
    public void pause() {
        XLog.d(tag, "pause");
        super.pause();
    }

    /**
     * 当播放错误需要处理的事件
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stoped = true;
        // Returning false makes the platform call onCompletion next, so the callback's onEnd also
        // runs after an error.
        return false;
    }

    /**
     * A Visualizer that is its own capture listener and passes data to the callback set on it; a
     * null callback drops the captures.
     */
    public static class XVisualizer extends Visualizer implements Visualizer.OnDataCaptureListener {
        public String Tag = "NATIVE_PLAYER";
        public XCallback callback;
        public XMediaPlayer player;

        public XVisualizer(int audioSession) throws RuntimeException, UnsupportedOperationException {
            super(audioSession);
        }

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            if (callback != null)
                callback.onPCM(bytes, samplingRate);
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // model[0] takes the magnitude of bytes[1]. Each later slot is the magnitude of one
            // real/imaginary pair from index 2 on. With capSize 64 that fills model[1..63] from
            // 126 bytes. Input must hold at least capSize * 2 bytes. A magnitude above 127 (up to
            // 181) is held at 127, so it never wraps negative.
            byte[] model = new byte[capSize + 1];

            model[0] = (byte) Math.min(127, Math.abs(bytes[1]));
            // model[capSize] is never written and stays 0.
            for (int i = 2, j = 1; i < capSize * 2; ) {
                model[j] = (byte) Math.min(127, Math.hypot(bytes[i], bytes[i + 1]));
                i += 2;
                j++;
                model[j - 1] = (byte) Math.abs(model[j - 1]);

            }
            if (callback != null)
                callback.onFFT(model, samplingRate);
        }
    }


}
