package pl.weldevo.newsoundmeter.soundProcessing;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;

/**
 * Reads microphone PCM in blocks of PERIODIC_READ_SAMPLE_NUMBER into one shared buffer, and hands
 * that buffer to onSamplesReadCallback on processingHandler's thread.
 */
public class RecordThread extends Thread {
    private static final String SOUND_RECORD_THREAD_NAME = "SoundRecordThread";
    /**
     * This one array is filled by every read and passed to the callback as is, so the callback
     * sees whatever the record loop has written by then.
     */
    private short[] mSamples = new short[AudioSettings.PERIODIC_READ_SAMPLE_NUMBER];
    private OnSamplesReadCallback onSamplesReadCallback;
    private Handler processingHandler;
    private volatile boolean recording = false;

    public RecordThread(OnSamplesReadCallback onSamplesReadCallback, Handler processingHandler) {
        super(SOUND_RECORD_THREAD_NAME);
        this.onSamplesReadCallback = onSamplesReadCallback;
        this.processingHandler = processingHandler;
    }

    /**
     * Thread.start() may run only once, so a second call on the same object throws
     * IllegalThreadStateException.
     */
    public void startRecording() {
        recording = true;
        start();
    }

    /**
     * Clearing the flag ends the read loop after the current block; the interrupt ends the wait
     * for initialization.
     */
    public void stopRecording() {
        recording = false;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // A buffer of SAMPLE_RATE * 10 bytes holds 441000 / 2 = 220500 16-bit mono samples, which
        // is 5 seconds of audio.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                AudioSettings.SAMPLE_RATE,
                AudioSettings.RECORDER_CHANNELS,
                AudioSettings.RECORDER_AUDIO_ENCODING,
                AudioSettings.SAMPLE_RATE * 10);
        // The notification period equals the read block size, so each callback covers one filled
        // block.
        audioRecord.setPositionNotificationPeriod(AudioSettings.PERIODIC_READ_SAMPLE_NUMBER);
        audioRecord.setRecordPositionUpdateListener(onRecordPositionUpdateListener, processingHandler);

        // An interrupt during this wait releases the recorder and returns before recording starts.
        while (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                audioRecord.release();
                return; //Return directly to the run method to stop the method execution
            }
        }

        //Start recording
        audioRecord.startRecording();

        while (recording) {
            int sampleRead = 0;
            // samples to read
            int samplesLeft = AudioSettings.PERIODIC_READ_SAMPLE_NUMBER;

            // read may return fewer samples than asked for, so the block is filled in pieces until
            // all 5512 are written. A negative count is an error code, which ends the recording.
            while (sampleRead < AudioSettings.PERIODIC_READ_SAMPLE_NUMBER) {
                // try to read
                int read = audioRecord.read(mSamples, sampleRead, samplesLeft);
                if (read < 0) {
                    recording = false;
                    break;
                }
                sampleRead += read;
                // update samples left
                samplesLeft = AudioSettings.PERIODIC_READ_SAMPLE_NUMBER - sampleRead;
            }
        }

        //Stop recording
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            audioRecord.stop();
        audioRecord.release();
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
    }

    AudioRecord.OnRecordPositionUpdateListener onRecordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // call samples processing from processingHandler's thread
            onSamplesReadCallback.samplesRead(mSamples, 0, AudioSettings.PERIODIC_READ_SAMPLE_NUMBER);
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }
    };
}
