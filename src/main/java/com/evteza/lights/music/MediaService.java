/*
 * Runs music playback as an Android service that is driven by app events rather than by binding.
 * Registering in onCreate and unregistering in onDestroy ties the listener set to the service's
 * lifetime. A start request resolves the track on a worker thread and comes back as a file-ready
 * event, which builds a MyPlayer. That player calls back through XCallback with start, end,
 * waveform and FFT frames. While playing, each FFT frame is rebroadcast as an app event. At most
 * once per 100 ms it is also packed with progress, show mode and waveform samples into a 130-byte
 * Bluetooth frame.
 */
package com.evteza.lights.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.lights.utils.FileIOUtils;

public class MediaService extends Service implements UIEventListener, XCallback {
    /**
     * State codes kept in musicState; onFFT forwards frames only in the playing state.
     */
    public static final int MUSIC_STATE_NONE = 0;
    public static final int MUSIC_STATE_PLAYING = 1;
    public static final int MUSIC_STATE_PAUSED = 2;
    public static final int MUSIC_STATE_STOPED = 3;
    /**
     * Static so setMusicShowMode can change it without an instance; its low byte goes into byte 1
     * of each Bluetooth frame.
     */
    public static int mMusicShowMode = 0;
    /**
     * Upper bound on the bytes copied from each waveform and FFT frame. It is set from arg1 of a
     * start event or reset to 64 for local files, and it is passed to the player as its capture
     * size.
     */
    public int mFftSize = 64;
    /**
     * Latest FFT magnitudes and waveform bytes. Each frame rewrites only the first mFftSize bytes,
     * so the rest keep zeros or older data.
     */
    public byte[] mMusicFFT = new byte[1024];
    public byte[] mMusicDomain = new byte[1024];
    public final String TAG = "MUSIC";
    /**
     * Static like player, so getPlayPosition and any instance see the same state.
     */
    public static int musicState = 0;
    /**
     * Static and shared. Every path in this class that replaces or drops it releases the previous
     * player first, so only one player holds native resources.
     */
    static MyPlayer player;
    /**
     * Track reported in the start event. onStart fills in its duration, so it must be set before a
     * player finishes preparing.
     */
    Song lastSong = null;
    /**
     * Time of the last Bluetooth frame, used by the 100 ms throttle in onFFT.
     */
    long lastMusicTime = 0;
    byte sn = 0;
    BleUtils bles;

    @Override
    public void onCreate() {
        XLog.d(TAG, "===== onCreate:");
        // Registers the event listeners before the platform's onCreate runs; this calls the
        // class's own no-argument startService, not Context.startService.
        startService();
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG, "===== onBind:");
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG, "===== onStartCommand:");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG, "===== onDestroy:");
        // Releases the player and unregisters the listeners, so events after destruction do not
        // reach this instance.
        stopService();
        super.onDestroy();
    }

    public void startService() {
        // Subscribes to playback commands, file-ready results, foreground and background changes,
        // and event 11063. Events with no case in handleUIEvent are only logged.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_START, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_STOP, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_PAUSE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_PLAY, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_FILE_READY, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_MUTE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_SEEK, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_LOCAL_FILE, this);
        XApp.self().getEventController().addUIEventListener(11063, this);
        musicState = MUSIC_STATE_NONE;
        // Kept for onFFT, which sends each throttled frame through it.
        bles = BleUtils.getInstance();
    }

    public void stopService() {
        XLog.d(TAG, " STOP SERVICE");
        // Releasing stops the sound and frees the native player together with its visualizer.
        if (player != null) {
            player.release();
            player = null;
        }
        musicState = MUSIC_STATE_NONE;
        // Removes exactly the twelve registrations made in startService.
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_START, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_STOP, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_PAUSE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_PLAY, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_FILE_READY, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_MUTE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_SEEK, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_LOCAL_FILE, this);
        XApp.self().getEventController().removeUIEventListener(11063, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        XLog.d(TAG, "RECV MSG:" + msg.what);
        switch (msg.what) {
            case EventDispatcherEnum.MUSIC_START:
                // msg.obj carries the path, arg1 the FFT size and arg2 the show mode. The old
                // player is dropped at once, so nothing plays while the file resolves.
                String path = (String) msg.obj;
                mFftSize = msg.arg1;
                musicState = MUSIC_STATE_NONE;
                mMusicShowMode = msg.arg2;
                if (player != null) {
                    player.release();
                    player = null;
                }
                // A fresh Song with an empty name records the path so onStart can report it.
                lastSong = new Song();
                lastSong.path = path;
                lastSong.song = "";
                XLog.d(TAG, "START MUSIC:" + path + "，SIZE:" + mFftSize + ", MODE:" + mMusicShowMode);
                // resolve the mp3 off the main thread, playback starts on event 11071
                new Thread() {
                    @Override
                    public void run() {
                        // A null result sends no event, so playback never starts for that request.
                        String result = FileIOUtils.getMp3File(path);
                        if (result != null) {
                            XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY, result);
                        }
                    }
                }.start();
                break;
            case EventDispatcherEnum.MUSIC_PAUSE:
                // Pausing is ignored unless audio is playing. MyPlayer.pause also releases its
                // visualizer, so FFT frames stop.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    musicState = MUSIC_STATE_PAUSED;
                }
                break;
            case EventDispatcherEnum.MUSIC_PLAY:
                // Resumes only from the paused state, not after a stop or an end, and
                // MyPlayer.start rebuilds the visualizer. If start throws, musicState stays
                // paused.
                if (player != null && musicState == MUSIC_STATE_PAUSED) {
                    try {
                        player.start();
                        musicState = MUSIC_STATE_PLAYING;
                    } catch (Exception ex) {

                    }
                }
                break;
            // Event 11063 shares the stop path: the player is released and the state returns to
            // idle.
            case 11063:
            case EventDispatcherEnum.MUSIC_STOP:
                if (player != null) {
                    player.release();
                    player = null;
                }
                musicState = MUSIC_STATE_NONE;
                break;
            case EventDispatcherEnum.MUSIC_SEEK:// 音频快进或拖拽
                // arg1 is the target position in milliseconds, as MediaPlayer.seekTo takes it;
                // seeks while paused are ignored.
                if (player != null && player.isPlaying()) {
                    player.seekTo(msg.arg1);
                }
                break;
            case EventDispatcherEnum.MUSIC_MUTE:
                if (player != null && player.isPlaying()) {
                    // An arg1 of 1 mutes by setting both channels to zero; any other value
                    // restores full volume.
                    boolean isMute = msg.arg1 == 1;
                    XLog.d(TAG, "MUSIC_MUTE:" + isMute);
                    if (isMute) {
                        player.setVolume(0, 0);
                    } else {
                        player.setVolume(1.0f, 1.0f);
                    }
                }
                break;
            case EventDispatcherEnum.MUSIC_LOCAL_FILE:
                if (player != null) {
                    player.release();
                    player = null;
                }
                // A local file skips path resolution because msg.obj is already a Song. The FFT
                // size goes back to 64, while the show mode keeps its value.
                player = new MyPlayer();
                player.setCallback(this);
                mFftSize = 64;
                musicState = MUSIC_STATE_NONE;
                lastSong = (Song) msg.obj;
                XLog.d(TAG, "START MUSIC:" + lastSong.path + "，SIZE:" + mFftSize + ", MODE:" + mMusicShowMode);
                player.initMedia(lastSong.path, mFftSize);
                break;
            case EventDispatcherEnum.MUSIC_FILE_READY:
                // Builds the player for a resolved file with the FFT size from the last start
                // request. initMedia calls prepareAsync, so playback begins in
                // MyPlayer.onPrepared.
                String url = (String) msg.obj;
                if (player != null) {
                    player.release();
                    player = null;
                }
                player = new MyPlayer();
                player.setCallback(this);
                player.initMedia(url, mFftSize);
                break;
        }
    }

    public static void setMusicShowMode(int mode) {
        MediaService.mMusicShowMode = mode;
    }

    /**
     * Returns 0 when there is no player, when it is paused, or when the call throws, so callers
     * never see an exception.
     */
    public static int getPlayPosition() {
        int result = 0;
        try {
            if (player != null && player.isPlaying()) {
                result = player.getCurrentPosition();
            }
        } catch (Exception ex) {

        }
        return result;
    }

    @Override
    public void onPCM(byte[] pcm, int samplingRate) {
        // Copies at most mFftSize bytes; a 128-byte waveform with mFftSize 64 keeps only its first
        // 64 samples.
        System.arraycopy(pcm, 0, mMusicDomain,
                0, pcm.length > mFftSize ? mFftSize : pcm.length);
    }

    @Override
    public void onFFT(byte[] fft, int samplingRate) {
        // Frames after a pause or an end are dropped here, which stops both the app event and the
        // Bluetooth frame.
        if (musicState != MUSIC_STATE_PLAYING) return;
        // MyPlayer sends 65 bytes for capSize 64, so with mFftSize 64 the copy takes min(65, 64) =
        // 64 bytes.
        System.arraycopy(fft, 0, mMusicFFT,
                0, fft.length > mFftSize ? mFftSize : fft.length);
        // Listeners get a copy of this frame, as the next one refills the shared mMusicFFT.
        XApp.sendEvent(11078, mMusicFFT.clone());
        long now = System.currentTimeMillis();
        // More than 100 ms must pass, so Bluetooth frames go out at most about ten times a second,
        // however fast the visualizer runs.
        if (now - lastMusicTime > 100) {
            lastMusicTime = now;
            // progress, show mode, 64 FFT bytes, 64 PCM samples
            byte[] msg = new byte[130];
            if (musicState == MUSIC_STATE_PLAYING) {
                float cur = player.getCurrentPosition();
                float tot = player.getDuration();
                // Scales progress to 0..255. At 30 s of 120 s, 0.25 × 256 = 64; at the very end,
                // 256 % 256 wraps to 0. The cast keeps the low eight bits.
                msg[0] = (byte) (Math.round(cur / tot * 256) % 256);
            } else {
                msg[0] = 1;
            }
            msg[1] = (byte) mMusicShowMode;
            // Bytes 2..65 hold the first 64 FFT values.
            System.arraycopy(mMusicFFT, 0, msg, 2, 64);
            // Picks 64 evenly spaced waveform bytes. mFftSize 128 gives step 2 and indexes 0, 2,
            // ..., 126, while mFftSize 64 gives step 1. A size below 64 gives step 0, so all 64
            // slots repeat sample 0.
            int avgStep = mFftSize / 64;
            for (int i = 0; i < 64; i++) {
                msg[2 + 64 + i] = mMusicDomain[i * avgStep];
            }
            bles.sendBinData(msg, 16);
        }
    }


    @Override
    public void onEnd() {
        XLog.d(TAG, "ON END");
        // Marks the stop so later onFFT calls return early, then tells the app the track finished.
        musicState = MUSIC_STATE_STOPED;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONEND);
    }

    @Override
    public void onStart(int duration) {
        XLog.d(TAG, "ON START");
        // Sets the playing state before the event so onFFT starts forwarding frames; lastSong gets
        // the duration in milliseconds from MediaPlayer.getDuration.
        musicState = MUSIC_STATE_PLAYING;
        lastSong.duration = duration;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONSTART, lastSong);
    }
}
