package pl.weldevo.newsoundmeter.soundProcessing;

/**
 * A-weighting filter of IEC 61672, turned into a digital filter for one sample rate by the bilinear
 * transform: three second-order sections, scaled to 0 dB at 1 kHz. The state runs on from one
 * block to the next, as the blocks are one recording.
 */
public class AFilter {
    // Pole frequencies of the analog A-weighting, in Hz
    private static final double F1 = 20.598997;
    private static final double F2 = 107.65265;
    private static final double F3 = 737.86223;
    private static final double F4 = 12194.217;
    private static final double REFERENCE_FREQUENCY = 1000;

    // Per section: b0, b1, b2, a1, a2
    private final double[][] sections;
    private final double[][] state;
    private final double gain;

    private AFilter(int sampleRate) {
        double p1 = pole(F1, sampleRate);
        double p2 = pole(F2, sampleRate);
        double p3 = pole(F3, sampleRate);
        double p4 = pole(F4, sampleRate);
        // The four zeros at s = 0 land on z = 1, and the two zeros at infinity on z = -1.
        sections = new double[][]{
                {1, -2, 1, -2 * p1, p1 * p1},
                {1, -2, 1, -2 * p4, p4 * p4},
                {1, 2, 1, -(p2 + p3), p2 * p3}};
        state = new double[sections.length][2];
        gain = 1 / magnitude(2 * Math.PI * REFERENCE_FREQUENCY / sampleRate);
    }

    /**
     * Throws IllegalArgumentException for a rate whose Nyquist frequency is not above 1 kHz, where
     * the filter can't be scaled.
     */
    public static AFilter getAFilter(int sampleRate) {
        if (sampleRate <= 2 * REFERENCE_FREQUENCY) {
            throw new IllegalArgumentException("Sample rate " + sampleRate + " Hz is too low for A-weighting");
        }
        return new AFilter(sampleRate);
    }

    private static double pole(double frequency, int sampleRate) {
        double omega = 2 * Math.PI * frequency;
        return (2.0 * sampleRate - omega) / (2.0 * sampleRate + omega);
    }

    /**
     * Gain of the unscaled filter at the angular frequency w (radians per sample).
     */
    private double magnitude(double w) {
        double result = 1;
        for (double[] s : sections) {
            double numRe = s[0] + s[1] * Math.cos(w) + s[2] * Math.cos(2 * w);
            double numIm = -s[1] * Math.sin(w) - s[2] * Math.sin(2 * w);
            double denRe = 1 + s[3] * Math.cos(w) + s[4] * Math.cos(2 * w);
            double denIm = -s[3] * Math.sin(w) - s[4] * Math.sin(2 * w);
            result *= Math.hypot(numRe, numIm) / Math.hypot(denRe, denIm);
        }
        return result;
    }

    /**
     * Returns the filtered copy of the samples, clipped to the 16-bit range.
     */
    public short[] apply(short[] samples) {
        short[] filtered = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            double value = samples[i] * gain;
            for (int j = 0; j < sections.length; j++) {
                double[] s = sections[j];
                double[] z = state[j];
                double out = s[0] * value + z[0];
                z[0] = s[1] * value - s[3] * out + z[1];
                z[1] = s[2] * value - s[4] * out;
                value = out;
            }
            filtered[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
        return filtered;
    }
}
