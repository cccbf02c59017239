/*
 * Receives a player's waveform and FFT frames, its start with duration, and its end.
 */
package com.evteza.lights.music;

public interface XCallback {
    void onPCM(byte[] pcm, int samplingRate);

    void onFFT(byte[] fft, int samplingRate);

    void onEnd();

    void onStart(int duration);
}
