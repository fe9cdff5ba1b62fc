package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

/**
 * Receives the level of each processed block, in dB.
 */
public interface OnSamplesProcessedCallback {
    void SPLProcessed(double spl);
}
