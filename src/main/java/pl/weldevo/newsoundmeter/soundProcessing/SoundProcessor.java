/*
 * Turns a block of 16-bit samples into one sound level value and hands it to a callback.
 * analyseSamples optionally runs the samples through the A filter; calculateSPL then takes the
 * root mean square over the requested range, converts it to decibels and adds the offset set
 * through calibrate.
 */
package pl.weldevo.newsoundmeter.soundProcessing;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;

public class SoundProcessor {
    private OnSamplesProcessedCallback onSamplesProcessedCallback;
    private boolean aFilterStatus = false;
    private AFilter aFilter;
    private volatile int calibration;

    public SoundProcessor(OnSamplesProcessedCallback onSamplesProcessedCallback) {
        try {
            aFilter = AFilter.getAFilter(AudioSettings.SAMPLE_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.onSamplesProcessedCallback = onSamplesProcessedCallback;
    }

    public void setFiltration(boolean value) {
        aFilterStatus = value;
    }

    public void calibrate(int value) {
        calibration = value;
    }

    private double calculateSPL(short[] samples, int offset, int count) {
        double rms = 0;

        for (int i = offset; i < offset + count; i++) {
            // Each square is computed in int arithmetic; the largest, 32768 squared, is 1073741824
            // and still fits, and the running sum is held in a double.
            rms += samples[i] * samples[i];
        }

        // The level is 20 times log10 of the RMS, plus calibration; for example, an RMS of 1000
        // gives 60 dB before the offset.
        double SPL = 20 * Math.log10(Math.sqrt(rms / count));

        return SPL + calibration;
    }

    public void analyseSamples(short[] samples, int offset, int count) {
        short[] samplesFiltered;
        // When filtering is on, the whole array is filtered and offset and count are then applied
        // to the filtered result.
        if (aFilterStatus)
            samplesFiltered = aFilter.apply(samples);
        else
            samplesFiltered = samples;


        double SPL = calculateSPL(samplesFiltered, offset, count);
        this.onSamplesProcessedCallback.SPLProcessed(SPL);
    }
}
