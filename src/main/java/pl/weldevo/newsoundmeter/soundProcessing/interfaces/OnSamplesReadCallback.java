package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

/**
 * Receives each block of recorded samples.
 */
public interface OnSamplesReadCallback {
    void samplesRead(short[] samples, int offset, int count);
}
