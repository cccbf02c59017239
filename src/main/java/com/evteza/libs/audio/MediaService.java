/*
 * Runs music playback for the app as an Android service that is driven by event-bus messages, not
 * by binding: onCreate registers handleUIEvent for the music, foreground, background and BLE-stop
 * events and creates a fresh player. A MUSIC_START or MUSIC_LOCAL_FILE message rebuilds the
 * player, and then a MUSIC_FILE_READY message carrying a local path calls initMedia; the player
 * reports back through the XCallback methods. Once onStart marks the state PLAYING, onFFT
 * republishes each spectrum capture as MUSIC_FFT. At most every 100 ms it also packs position,
 * display mode, spectrum and waveform into a 130-byte BLE_BUFF_SEND packet. The player and
 * musicState are static, so they are shared across service instances and read by getPlayPosition.
 */
package com.evteza.libs.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;

/**
 * 处理声音，监听音乐播放事件
 */
public class MediaService extends Service implements UIEventListener, XCallback {
    /**
     * Values of musicState; PAUSED is the only state from which MUSIC_PLAY resumes a track.
     */
    public static final int MUSIC_STATE_NONE = 0;
    public static final int MUSIC_STATE_PLAYING = 1;
    public static final int MUSIC_STATE_PAUSED = 2;
    public static final int MUSIC_STATE_STOPED = 3;


    /**
     * Static, so it is shared by every instance of the service and by getPlayPosition.
     */
    private static XMediaPlayer mediaPlayer;
    private boolean inService = false;
    /**
     * Number of capture bytes kept per callback, and the spectrum size passed to initMedia;
     * MUSIC_START takes it from arg1 and MUSIC_LOCAL_FILE resets it to 64.
     */
    public int mFftSize = 64;
    /**
     * Latest spectrum and waveform bytes; onFFT and onPCM refresh only the first mFftSize entries.
     */
    public byte[] mMusicFFT = new byte[1024];
    public byte[] mMusicDomain = new byte[1024];
    /**
     * Display mode sent as byte 1 of each device packet; MUSIC_START arg2 or setMusicShowMode sets
     * it, and MUSIC_LOCAL_FILE keeps it.
     */
    public static int mMusicShowMode = 0;
    public static int musicState = MUSIC_STATE_NONE;
    final public String TAG = "MediaService";
    /**
     * Track announced with MUSIC_ONSTART; onStart writes the duration into it, so it must be set
     * before playback is prepared, which both start paths do.
     */
    Song lastSong = null;
    /**
     * Time of the last device packet, used by the 100 ms throttle in onFFT.
     */
    long lastMusicTime = 0L;
    /**
     * Packet sequence number; as a byte it wraps from 127 to -128.
     */
    byte sn = 0;

    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG, "===== onBind:");
        return null;
    }

    @Override
    public void onCreate() {
        XLog.d(TAG, "===== onCreate:");
        initListener();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG, "===== onStartCommand:");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG, "===== onDestroy:");
        // Releases the player and unregisters the listeners, so a destroyed instance stops
        // reacting to events.
        stopService();
        super.onDestroy();
    }


    public void initListener() {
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
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_SERVICE_STOP, this);

        // A player left in the static field by an earlier instance is stopped and released before
        // a fresh one replaces it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        musicState = MUSIC_STATE_NONE;
        mediaPlayer = new XMediaPlayer();
        mediaPlayer.setCallback(this);
    }

    /**
     * Only sets inService, which gates the foreground and background cases of handleUIEvent.
     */
    public void startService() {
        XLog.d(TAG, "START SERVICE:" + this.inService);
        this.inService = true;
        XLog.d(TAG, "SERVICE STATED");
    }

    public void stopService() {
        XLog.d(TAG, " STOP SERVICE");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        musicState = MUSIC_STATE_NONE;
        inService = false;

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
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_SERVICE_STOP, this);
    }


    @Override
    public void handleUIEvent(Message msg) {
        XLog.d(TAG, "RECV MSG:" + msg.what);
        switch (msg.what) {
            case EventDispatcherEnum.UI_EVENT_BACKGROUND:
                if (!inService) {
                    break;
                }

                break;

            case EventDispatcherEnum.UI_EVENT_FORGROUND:
                if (!inService) {
                    break;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.isPlaying();
                }
                break;

            case EventDispatcherEnum.MUSIC_PAUSE:
                // Pausing applies only to a player that is playing; the PAUSED state set here is
                // what MUSIC_PLAY later requires.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    XMediaPlayer.stoped = true;
                    musicState = MUSIC_STATE_PAUSED;
                }

                break;
            case EventDispatcherEnum.MUSIC_PLAY:
                // Resumes only a paused track; from NONE or STOPED, a new MUSIC_START or
                // MUSIC_LOCAL_FILE is needed instead.
                if (mediaPlayer != null && musicState == MUSIC_STATE_PAUSED) {
                    mediaPlayer.start();
                    XMediaPlayer.stoped = false;
                    musicState = MUSIC_STATE_PLAYING;
                }
                break;

            case EventDispatcherEnum.MUSIC_STOP:

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        XMediaPlayer.stoped = true;
                    }
                }
                // The state becomes STOPED even when there is no player or nothing was playing,
                // which also stops onFFT from sending packets.
                musicState = MUSIC_STATE_STOPED;
                break;

            case EventDispatcherEnum.MUSIC_START: {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                // A new player is made for each track because a released MediaPlayer cannot be
                // reused; its callback is attached before initMedia runs.
                mediaPlayer = new XMediaPlayer();
                mediaPlayer.reset();

                mediaPlayer.setCallback(this);
                // arg1 carries the FFT size, arg2 the display mode and obj the source path or URL.
                mFftSize = msg.arg1;
                musicState = MUSIC_STATE_NONE;
                mMusicShowMode = msg.arg2;
                final String url = (String) msg.obj;
                lastSong = new Song();
                lastSong.path = url;
                lastSong.song = "";
                XLog.d(TAG, "START MUSIC:" + url + "，SIZE:" + mFftSize + ", MODE:" + mMusicShowMode);

                // 远程文件先下载到本地再播放
                new Thread() {
                    @Override
                    public void run() {

                        // Runs on its own thread because the download blocks. A URL starting with
                        // http is first fetched to a local file; if that returns null, no
                        // MUSIC_FILE_READY is sent and the track never starts. Any other string is
                        // taken as a local path and forwarded unchanged.
                        if (url.startsWith("http")) {
                            String fpath = FileIOUtils.getMp3File(url);

                            if (fpath != null)
                                XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY, fpath);
                        } else
                            XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY, url);

                    }
                }.start();

                break;
            }

            case EventDispatcherEnum.MUSIC_FILE_READY:
                String fpath = (String) msg.obj;
                // Plays on the player created by onCreate, 11065 or 11077; none when 11078 cleared
                // it since, as a download started before it still sends 11071.
                if (mediaPlayer != null)
                    mediaPlayer.initMedia(fpath, mFftSize);
                break;

            case EventDispatcherEnum.MUSIC_MUTE:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // An arg1 of 1 mutes both channels, and any other value sets half volume;
                        // the message is ignored unless a track is playing.
                        boolean mute = msg.arg1 == 1;
                        XLog.d(TAG, "MUSIC_MUTE:" + mute);
                        if (mute) {
                            mediaPlayer.setVolume(0.0f, 0.0f);
                        } else {
                            mediaPlayer.setVolume(0.5f, 0.5f);
                        }
                    }
                }
                break;


            case EventDispatcherEnum.MUSIC_SEEK:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // arg1 is the target position in milliseconds, applied only while playing.
                        mediaPlayer.seekTo(msg.arg1);
                    }
                }
                break;

            case EventDispatcherEnum.MUSIC_LOCAL_FILE: {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                mediaPlayer = new XMediaPlayer();
                mediaPlayer.reset();

                mediaPlayer.setCallback(this);
                mFftSize = 64;
                musicState = MUSIC_STATE_NONE;
                // obj must be a Song whose path names a playable file; the path goes straight to
                // MUSIC_FILE_READY without the download thread.
                lastSong = (Song) msg.obj;
                XLog.d(TAG, "START MUSIC:" + lastSong.path + "，SIZE:" + mFftSize + ", MODE:" + mMusicShowMode);
                XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY, lastSong.path);
                break;
            }

            case EventDispatcherEnum.BLE_SERVICE_STOP:
                // Unlike stopService, this keeps the event listeners registered, so a later
                // MUSIC_START still builds a new player.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                musicState = MUSIC_STATE_NONE;
                inService = false;
                break;


            default:
                break;
        }
    }


    public static void setMusicShowMode(int mode) {
        mMusicShowMode = mode;
    }

    /**
     * Returns the position in milliseconds while playing, and 0 when there is no player, when it
     * is paused or stopped, or when the call throws.
     */
    static public int getPlayPosition() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    return mediaPlayer.getCurrentPosition();
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public void onPCM(byte[] data, int rate) {
        // Keeps at most mFftSize bytes: a 128-byte waveform capture with mFftSize 64 copies only
        // the first 64.
        System.arraycopy(data, 0, mMusicDomain, 0, data.length <= mFftSize ? data.length : mFftSize);
    }

    @Override
    public void onFFT(byte[] data, int rate) {

        // Captures that arrive while paused, while stopped or before onStart are dropped entirely.
        if (musicState != MUSIC_STATE_PLAYING) return;

        System.arraycopy(data, 0, mMusicFFT, 0, data.length <= mFftSize ? data.length : mFftSize);

        // A copy of this capture, as the same array object is refilled every call.
        XApp.sendEvent(EventDispatcherEnum.MUSIC_FFT, mMusicFFT.clone());

        long cTime = System.currentTimeMillis();
        // Throttles device packets to at most one per 100 ms, while MUSIC_FFT goes out for every
        // capture.
        if (cTime - lastMusicTime > 100) {
            lastMusicTime = cTime;
            // Layout of the 130 bytes: [0] play position, [1] display mode, [2..65] the first 64
            // spectrum bytes, [66..129] 64 waveform samples.
            byte[] devData = new byte[64 * 2 + 2];

            //play pos
            int playPos = 1;
            if (musicState == MUSIC_STATE_PLAYING) {
                // Position as a fraction of 256: 30000 ms into a 120000 ms track gives 0.25 * 256
                // = 64, and a ratio of 1.0 rounds to 256, which wraps to 0.
                float ratio = (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
                playPos = Math.round(ratio * 256) % 256;
            }
            devData[0] = (byte) playPos;
            devData[1] = (byte) mMusicShowMode;
            //fft2Wave wave
            System.arraycopy(mMusicFFT, 0, devData, 2, 64);
            //volume wave
            int avgStep = mFftSize / 64;

            // avgStep spreads the 64 waveform samples across mFftSize bytes: with mFftSize 128 the
            // step is 2, so indices 0, 2, ..., 126 are taken.
            for (int i = 0; i < 64; i++) {
                devData[64 + 2 + i] = mMusicDomain[i * avgStep];
            }
            // Byte 2, filled above with the first spectrum byte, is then replaced by the sequence
            // number.
            devData[2] = sn;
            sn++;
            XApp.sendEvent(EventDispatcherEnum.BLE_BUFF_SEND, 16, 0, devData);


        }

    }

    @Override
    public void onEnd() {
        XLog.d(TAG, "ON END");
        // STOPED is set before the end is announced, and it also makes onFFT drop any further
        // captures.
        musicState = MUSIC_STATE_STOPED;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONEND);
    }

    @Override
    public void onStart(int duration) {
        XLog.d(TAG, "ON START");
        // PLAYING enables onFFT packets; the duration reported by the player is stored in lastSong
        // before lastSong is broadcast.
        musicState = MUSIC_STATE_PLAYING;
        lastSong.duration = duration;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONSTART, lastSong);
    }
}
