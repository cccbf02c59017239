package com.evteza.libs.audio.fftlib;

/**
 * Spectrum of 8-bit PCM: bin k of an N-sample buffer holds the frequency k * sampleRate / N.
 */
public class FftFactory {
    public enum Level {
        /** Plain magnitudes, not smoothed. */
        Original
    }

    private final Level level;

    public FftFactory(Level level) {
        this.level = level;
    }

    /**
     * Magnitudes of the real FFT of the unsigned 8-bit samples (128 is silence), scaled to
     * 0..127: N/2 values for the largest power of two N within size, and at least 64.
     */
    public byte[] makeFftData(byte[] pcm8bit, int size) {
        int n = 128;
        while (n * 2 <= size) {
            n *= 2;
        }
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n && i < size; i++) {
            re[i] = (pcm8bit[i] & 0xff) - 128;
        }
        fft(re, im);
        byte[] out = new byte[n / 2];
        for (int k = 0; k < n / 2; k++) {
            double amp = Math.hypot(re[k], im[k]) * (k == 0 ? 1 : 2) / n;
            out[k] = (byte) Math.min(127, Math.round(amp));
        }
        return out;
    }

    /**
     * A wave of len samples made back from the magnitudes, each bin taken as a cosine of zero
     * phase, in signed 8-bit.
     */
    public byte[] fft2Wave(byte[] fft, int sampleRate, int len) {
        int n = fft.length * 2;
        double[] re = new double[n];
        double[] im = new double[n];
        re[0] = fft[0];
        for (int k = 1; k < fft.length; k++) {
            re[k] = re[n - k] = fft[k] / 2.0;
        }
        fft(re, im);
        byte[] wave = new byte[Math.min(len, n)];
        for (int t = 0; t < wave.length; t++) {
            wave[t] = (byte) Math.max(-128, Math.min(127, Math.round(re[t])));
        }
        return wave;
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double cr = Math.cos(ang * k), ci = Math.sin(ang * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }
}
