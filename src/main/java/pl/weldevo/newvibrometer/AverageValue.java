/*
 * Keeps the values in a ring of ten slots, and once it is full each put overwrites the oldest.
 */
package pl.weldevo.newvibrometer;

/**
 * Mean of the last ten values put, 0 before any.
 */
public class AverageValue {
    private static final int SIZE = 10;
    private final float[] values = new float[SIZE];
    private int count;
    private int next;

    public void putValue(float value) {
        values[next] = value;
        next = (next + 1) % SIZE;
        if (count < SIZE) {
            count++;
        }
    }

    public float getAverage() {
        float sum = 0;
        // Slots fill from 0 in order, so the first count slots are exactly the kept values.
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return count == 0 ? 0 : sum / count;
    }
}
