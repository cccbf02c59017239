/*
 * Extends MediaPlayer with the same prepare-and-play flow as MyPlayer. Its frames come from a
 * nested Visualizer subclass that is its own capture listener and calls the XCallback directly,
 * with no readiness gate. onPrepared starts playback, reports the duration and then attaches the
 * Visualizer. The static stoped flag tracks whether the most recently prepared player is running.
 * sendMusicStart builds the same Bluetooth start message from the player field that initMedia
 * sets.
 */
package com.evteza.lights.music;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import com.evteza.libs.XLog;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.ddp.ExtHeader;
import com.evteza.libs.ddp.P2P;

import java.io.IOException;
import java.util.Arrays;

public class XMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public static String TAG = "MUSIC";
    /**
     * Static and shared by all instances and by XVisualizer; initMedia sets it.
     */
    public static int capSize = 64;
    XMediaPlayer player;
    /**
     * Static across instances: true after initMedia, completion or error, and false once a player
     * is prepared and started.
     */
    public static boolean stoped = true;

    /**
     * Registered as its own capture listener. Its callback is assigned only after enabling, so
     * frames that arrive before then are skipped.
     */
    public static class XVisualizer extends Visualizer implements Visualizer.OnDataCaptureListener {
        public String Tag = "MUSIC";
        public XCallback callback;
        public XMediaPlayer player;

        /**
         * Passes the audio session id to Visualizer, which can throw if the effect cannot be
         * created.
         */
        public XVisualizer(int sessionId) throws RuntimeException, UnsupportedOperationException {
            super(sessionId);
        }

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // Forwards each waveform frame unchanged.
            if (callback != null) callback.onPCM(bytes, samplingRate);
        }


        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // Same packing as MyPlayer: model[0] is |bytes[1]|, then the pair magnitudes go in
            // model[1..capSize-1]. A magnitude above 127 is held at 127 so it never wraps negative.
            byte[] model = new byte[XMediaPlayer.capSize + 1];
            model[0] = (byte) Math.min(127, Math.abs(bytes[1]));
            int i = 1, j = 2;
            // capSize here is XMediaPlayer.capSize, read on each frame, so a later initMedia
            // changes the loop bound.
            while (j < capSize * 2) {
                model[i] = (byte) Math.min(127, Math.hypot(bytes[j], bytes[j + 1]));
                j += 2;
                i++;
                model[i - 1] = (byte) Math.abs(model[i - 1]);
            }
            // Logs every packed frame.
            XLog.d(TAG, Arrays.toString(model));
            if (callback != null) callback.onFFT(model, samplingRate);
        }
    }

    private XCallback callback;

    @Override
    public void release() {
        // Disabling the visualizer and clearing its callback stops frames reaching the old
        // callback before the player goes; releasing it frees its native effect.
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

    /**
     * Unlike in MyPlayer, the listeners and player are set before the null check. A null path
     * returns without preparing, so no callbacks follow.
     */
    public void initMedia(String path, int capSize) {
        XMediaPlayer.capSize = capSize;
        // Resets the shared flag until this player is prepared.
        stoped = true;
        setOnErrorListener(this);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        player = this;
        if (path == null) {
            XLog.d(TAG, "GET REMOTE MP3 FAILED");
            return;
        }
        XLog.d(TAG, "initMedia" + path);
        try {
            setDataSource(path);
            // onPrepared runs once preparation finishes.
            prepareAsync();
        } catch (IOException e) {
            XLog.d(TAG, "READ DS FAILED:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setCallback(XCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        XLog.d(TAG, "onPrepared");
        // Playback starts before the Visualizer exists, so the first frames arrive only after
        // setVisualizer below.
        start();
        stoped = false;
        if (callback != null) {
            int duration = mp.getDuration();
            callback.onStart(duration);
        }
        setVisualizer();
    }

    public void sendMusicStart() {
        P2P.SimpleMessage.Builder builder = P2P.SimpleMessage.newBuilder();
        // initMedia must run first, since it sets player to this object.
        builder.setI1(player.getDuration());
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
        // The 20 header bytes come first, followed by the serialized message, as in MyPlayer.
        byte[] result = new byte[data.length + 20];
        System.arraycopy(bytes, 0, result, 0, 20);
        System.arraycopy(data, 0, result, 20, data.length);
        BleUtils.getInstance().sendDdpData(result);
    }

    /**
     * At most one per player: setVisualizer releases any previous one, and release clears it.
     */
    private XVisualizer visualizer;

    private void setVisualizer() {
        try {
            // Releasing the old Visualizer first keeps at most one native effect on this session.
            if (visualizer != null) visualizer.release();
            visualizer = new XVisualizer(getAudioSessionId());
            visualizer.setEnabled(false);
            // Capture size and scaling change while the Visualizer is disabled, and only then is
            // it enabled; the capture size is twice capSize.
            visualizer.setCaptureSize(capSize * 2);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            visualizer.setDataCaptureListener(visualizer, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);
            visualizer.Tag = "Player";
            // The callback is copied at this moment, so a later setCallback does not reach this
            // Visualizer.
            visualizer.callback = callback;
            visualizer.player = this;
        } catch (Throwable ex) {
            // The failure is printed and logged, and playback continues without frames.
            ex.printStackTrace();
            Log.w("Test", "XVisualizer>>" + ex.toString());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stoped = true;
        XLog.d(TAG, "onCompletion");
        if (callback != null) {
            callback.onEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer also call onCompletion, so an error ends as
        // callback.onEnd.
        stoped = true;
        return false;
    }
}
