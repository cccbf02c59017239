/*
 * Receives waveform and spectrum captures, plus start and end notices, from a player or recorder.
 */
package com.evteza.libs.audio;

public interface XCallback {

    void onPCM(byte[] data, int rate);

    void onFFT(byte[] data, int rate);

    void onEnd();

    void onStart(int duration);
}
