/*
 * Checks AFilter against IEC 61672 A-weighting at 1000 Hz and 100 Hz, and its lowest sample rate.
 * gain filters a one-second 44100 Hz sine of amplitude 10000 and compares output to input energy
 * in decibels.
 */
package pl.weldevo.newsoundmeter.soundProcessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AFilterTest {

    /** Level change in dB of a one-second tone, measured over its second half. */
    private static double gain(double frequency) {
        short[] tone = new short[44100];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        short[] copy = tone.clone();
        short[] filtered = AFilter.getAFilter(44100).apply(tone);
        assertArrayEquals(copy, tone);
        double in = 0, out = 0;
        // Only the second half counts, leaving the filter time to settle after its start.
        for (int i = tone.length / 2; i < tone.length; i++) {
            in += tone[i] * tone[i];
            out += filtered[i] * filtered[i];
        }
        return 10 * Math.log10(out / in);
    }

    @Test
    public void weightsTonesAsIec61672() {
        assertEquals(0, gain(1000), 0.5);
        assertEquals(-19.1, gain(100), 0.5);
    }

    @Test
    public void refusesRatesWithoutRoomForOneKiloHertz() {
        // At 2000 Hz, 1000 Hz is exactly half the rate and is refused; 2001 is accepted.
        assertThrows(IllegalArgumentException.class, () -> AFilter.getAFilter(2000));
        assertNotNull(AFilter.getAFilter(2001));
    }
}
