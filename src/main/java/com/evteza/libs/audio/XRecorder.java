/*
 * Captures live microphone audio and turns it into the same display data that the player produces.
 * startRecord opens an 8-bit 44.1 kHz AudioRecord and starts a thread that reads buffer-sized
 * blocks. For each block the thread builds a 64-point amplitude wave and a 64-value spectrum and
 * hands them to this object's own onPCM and onFFT. Those publish MUSIC_FFT for each block and a
 * 130-byte BLE_BUFF_SEND packet at most every 100 ms. stopRecord only clears the static
 * inRecording flag; the thread notices it, then stops and releases its recorder.
 */
package com.evteza.libs.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.audio.fftlib.FftFactory;
import com.evteza.libs.event.EventDispatcherEnum;

public class XRecorder implements XCallback {


    public static final String TAG = "RECORDER";

    private static final int SAMPLE_RATE = 44100;

    /**
     * Minimum buffer size reported by the platform, and also the size of each read block.
     */
    private int bufferSize = 0;

    /**
     * volatile so that the reading thread sees a recorder replaced by a later startRecord and
     * exits.
     */
    private volatile AudioRecord mAudioRecord;
    /**
     * Static and shared by every recorder; it keeps the read loop running and lets onFFT publish.
     */
    public static boolean inRecording = false;

    private XCallback callback;
    public int mFftSize = 64;
    public byte[] mMusicFFT = new byte[1024];
    public byte[] mMusicDomain = new byte[1024];
    public static int mMusicShowMode = 0;
    long lastMusicTime = 0L;
    byte sn = 0;

    private XMediaPlayer.XVisualizer visualizer;

    public void setMusicShowMode(int mode) {
        mMusicShowMode = mode;
    }


    public void stopRecord() {
        XLog.d(TAG, "stopRecord");
        // The recorder is not touched here; the reading thread releases it once it sees the flag
        // cleared.
        inRecording = false;
    }

    /**
     * Synchronized with the thread's cleanup block, so a finishing thread cannot clear a recorder
     * that was just assigned here.
     */
    public synchronized void startRecord() {
        XLog.d(TAG, "START RECORD");

        //创建AudioRecorder对象
        callback = this;

        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_8BIT);

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_8BIT, bufferSize);

        mAudioRecord.startRecording();
        // The flag must be true before the thread starts, or its loop exits at once.
        inRecording = true;
        Thread t = new AudioRecordThread();
        t.start();
    }

    @Override
    public void onPCM(byte[] data, int rate) {
        System.arraycopy(data, 0, mMusicDomain, 0, data.length <= mFftSize ? data.length : mFftSize);
    }

    @Override
    public void onFFT(byte[] data, int rate) {

        // Blocks still in flight after stopRecord are not published.
        if (!inRecording) return;

        System.arraycopy(data, 0, mMusicFFT, 0, data.length <= mFftSize ? data.length : mFftSize);

        // A copy of this capture, as the next one refills mMusicFFT.
        XApp.sendEvent(EventDispatcherEnum.MUSIC_FFT, mMusicFFT.clone());

        long cTime = System.currentTimeMillis();
        if (cTime - lastMusicTime > 100) {
            lastMusicTime = cTime;
            byte[] devData = new byte[64 * 2 + 2];

            //play pos
            int playPos = 1;
            // Live input has no track position, so byte 0 is fixed at 1; the rest matches the
            // player's 130-byte packet, with byte 2 replaced by the sequence number.
            devData[0] = (byte) playPos;
            devData[1] = (byte) mMusicShowMode;
            //fft2Wave wave
            System.arraycopy(mMusicFFT, 0, devData, 2, 64);
            //volume wave
            int avgStep = mFftSize / 64;

            // With mFftSize 64, avgStep is 1, so all 64 amplitude points go into bytes 66 to 129.
            for (int i = 0; i < 64; i++) {
                devData[64 + 2 + i] = mMusicDomain[i * avgStep];
            }
            devData[2] = sn;
            sn++;
            XApp.sendEvent(EventDispatcherEnum.BLE_BUFF_SEND, 16, 0, devData);


        }

    }

    /**
     * Live capture has no track start or end, so both notices are ignored.
     */
    @Override
    public void onEnd() {
    }

    @Override
    public void onStart(int duration) {
    }

    private class AudioRecordThread extends Thread {
        // This session's recorder: a start after a stop gives the next thread a new one.
        private final AudioRecord record = mAudioRecord;

        @Override
        public void run() {
            XLog.d(TAG, "AudioRecordThread start");

            // Each read asks for one full buffer.
            int blockDataSize = bufferSize;
            byte[] byteDatas = new byte[blockDataSize];
            int iSize = 0;

            FftFactory fft = new FftFactory(FftFactory.Level.Original);

            try {
                XLog.d(TAG, "" + inRecording);
                // Exits when inRecording is cleared, a later start replaced the recorder, or the
                // recorder leaves the recording state.
                while (inRecording && record == mAudioRecord && record.getRecordingState()
                        == AudioRecord.RECORDSTATE_RECORDING) {
                    iSize = record.read(byteDatas, 0, blockDataSize);
                    // A zero or negative read result is skipped, and the loop checks its exit
                    // conditions again.
                    if (iSize <= 0) continue;

                    final int waveSize = 64;
                    byte[] byteWaveAmp = new byte[waveSize];
                    // Samples 64 evenly spaced bytes: an iSize of 3528 gives stride 55 and indices
                    // 0, 55, ..., 3465; a block under 64 bytes gives stride 0, so every point
                    // repeats byte 0.
                    int stride = iSize / waveSize;
                    int minValue = 127;
                    //从音频流转换波形
                    for (int i = 0; i < waveSize; i++) {
                        // The absolute value of -128 is 128, which casts back to -128, so that one
                        // case is clamped to 127.
                        byte amplitude = (byte) (Math.abs(byteDatas[i * stride]));
                        byteWaveAmp[i] = amplitude < 0 ? 127 : amplitude;
                        if (byteWaveAmp[i] < minValue) {
                            minValue = byteWaveAmp[i];
                        }
                    }

                    // Subtracting the minimum makes the quietest point 0: amplitudes 10 to 90
                    // become 0 to 80.
                    for (int i = 0; i < waveSize; i++) {
                        byteWaveAmp[i] -= minValue;
                    }
                    callback.onPCM(byteWaveAmp, SAMPLE_RATE);

                    //fft
                    byte[] byteFFT = fft.makeFftData(byteDatas, iSize);

                    byte[] byteFFTSmall = new byte[waveSize];
                    //从全量频率中取出64频率
                    for (int k = 0; k < waveSize; k++) {
                        // Keeps only the first 64 values of the full spectrum.
                        byteFFTSmall[k] = byteFFT[k];
                    }
                    callback.onFFT(byteFFTSmall, SAMPLE_RATE);

                    //fft2Wave
                    fft.fft2Wave(byteFFT, SAMPLE_RATE, byteFFT.length);

                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Reached however the loop ends, so this session's recorder is always stopped and
                // released; the field is cleared only while it still holds it.
                XLog.d(TAG, "end");
                record.stop();
                record.release();
                synchronized (XRecorder.this) {
                    if (mAudioRecord == record) mAudioRecord = null;
                }
            }
        }
    }


}
