package pl.weldevo.newsoundmeter.soundProcessing;

import android.media.AudioFormat;

public class AudioSettings {
    /**
     * At 44100 Hz, PERIODIC_READ_SAMPLE_NUMBER is 44100 / 8 = 5512 samples, about 125 ms; the
     * integer division drops the half sample.
     */
    public final static int SAMPLE_RATE = 44100;
    public final static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    // every 125 ms should call onPeriodicNotification
    public final static int PERIODIC_READ_SAMPLE_NUMBER = SAMPLE_RATE / AudioSettings.SPL_SAMPLING_FREQUENCY;

    // frequency of sampling SPL in Hz
    public final static int SPL_SAMPLING_FREQUENCY = 8;
}
