/*
 * Drives the sound meter activity under Robolectric through its permission request, recording,
 * level display, A-weighting switch, calibration buttons and pause and resume. Every AudioRecord
 * reads from a fake microphone. Mic fills each buffer and notes which recorder last read, on which
 * thread and how often. awaitRecording polls those notes, and notifyAndRead fires the recorder's
 * notification, then idles the processing looper and the main looper so the level text is current.
 * setUp installs the microphone before building the activity; tearDown takes the activity down,
 * waits for the last reading thread to end and only then removes the microphone.
 */
package pl.weldevo.newsoundmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterTest {

    /** The microphone: a tone of amplitude and frequency (0 Hz: constant), the same in each block. */
    static class Mic implements ShadowAudioRecord.AudioRecordSourceProvider {
        /**
         * Volatile because tests change these on the test thread while the recording thread reads
         * them.
         */
        volatile double amplitude = 1000, frequency;
        /**
         * The recorder, thread and read count of the latest recorder to read, written by the
         * reading thread and polled by awaitRecording and tearDown.
         */
        volatile AudioRecord record;
        volatile Thread thread;
        volatile int reads;
        volatile int error;

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    for (int i = offset; i < offset + size; i++) {
                        // The phase depends only on the buffer index, so blocks at the same offset
                        // are identical; at 100 Hz and amplitude 10000 the RMS is 10000/√2 ≈ 7071,
                        // about 77 dB.
                        buffer[i] = (short) Math.round(frequency == 0 ? amplitude
                                : amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
                    }
                    try {
                        Thread.sleep(2); // a real read blocks until the samples are there
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // A different recorder, as after resume, restarts the count and notes the
                    // thread now reading.
                    if (record != audioRecord) {
                        reads = 0;
                        thread = Thread.currentThread();
                        record = audioRecord;
                    }
                    reads++;
                    // A non-zero error replaces the sample count on every read, which is how the
                    // read-error test fails the recording.
                    return error != 0 ? error : size;
                }
            };
        }
    }

    private final Mic mic = new Mic();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(mic);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The activity is taken down before the join so the reading thread can end; the 5 s cap
        // fails a stuck thread instead of hanging the run.
        controller.pause().stop().destroy();
        if (mic.thread != null) {
            mic.thread.join(5000);
            assertFalse(mic.thread.isAlive());
        }
        ShadowAudioRecord.clearSource();
    }

    private void grant() {
        // Checks that only RECORD_AUDIO was asked for, grants it in the shadow application so
        // later permission checks pass, then delivers the granted result.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Waits for a recorder other than previous to have filled a block. */
    private AudioRecord awaitRecording(AudioRecord previous) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s; two reads of the new recorder mean at least one
        // full block arrived after the switch.
        for (int i = 0; i < 500 && (mic.record == null || mic.record == previous || mic.reads < 2); i++) {
            Thread.sleep(10);
        }
        assertTrue("no recording", mic.record != null && mic.record != previous && mic.reads >= 2);
        return mic.record;
    }

    /** The recorder's periodic notification, then the processing and the main thread run. */
    private String notifyAndRead(AudioRecord record) {
        // Calls AudioRecord's private static postEventFromNative by reflection, with the recorder
        // wrapped in a WeakReference, to deliver the notification without hardware.
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        Looper processing = null;
        // Keeps the last live thread named SoundProcessingThread; dead ones left by earlier
        // recordings are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("SoundProcessingThread") && looper.getThread().isAlive()) {
                processing = looper;
            }
        }
        assertNotNull(processing);
        // The processing looper runs first so that whatever it posts to the main looper is queued
        // when that one idles.
        shadowOf(processing).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return text(R.id.sound_level);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private double dB(String shown) {
        // "62.0 dB" gives 62.0; a decimal comma from the locale is turned into a point first.
        return Double.parseDouble(shown.replace(" dB", "").replace(',', '.'));
    }

    @Test
    public void refusedPermissionToastsAndCloses() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.no_audio_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(mic.record);
    }

    @Test
    public void grantedRecordsAndShowsTheLevel() throws InterruptedException {
        grant();
        // A constant 1000 shows 60.0 dB, and later 100 shows 40.0 dB: 20·log10 of the amplitude.
        assertEquals("60.0 dB", notifyAndRead(awaitRecording(null)));
    }

    @Test
    public void switchTurnsAWeightingOnAndOff() throws InterruptedException {
        mic.amplitude = 10000;
        mic.frequency = 100;
        grant();
        AudioRecord record = awaitRecording(null);
        double flat = dB(notifyAndRead(record));
        assertEquals(77.0, flat, 0.1);

        activity.findViewById(R.id.a_filter_switch).performClick();
        // A-weighting lowers a 100 Hz tone by about 19.1 dB; the second click must restore the
        // flat level almost exactly.
        assertEquals(flat - 19.1, dB(notifyAndRead(record)), 0.5);

        activity.findViewById(R.id.a_filter_switch).performClick();
        assertEquals(flat, dB(notifyAndRead(record)), 0.05);
    }

    @Test
    public void calibrationButtonsMoveTheOffset() throws InterruptedException {
        assertEquals("+0 dB", text(R.id.calibration_offset));
        grant();
        AudioRecord record = awaitRecording(null);

        activity.findViewById(R.id.calibration_plus).performClick();
        activity.findViewById(R.id.calibration_plus).performClick();
        assertEquals("+2 dB", text(R.id.calibration_offset));
        // Two plus clicks: 60 + 2 = 62.
        assertEquals("62.0 dB", notifyAndRead(record));

        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.calibration_minus).performClick();
        }
        // Three minus clicks from +2 pass zero to reach -1, and 60 - 1 = 59.
        assertEquals("-1 dB", text(R.id.calibration_offset));
        assertEquals("59.0 dB", notifyAndRead(record));
    }

    @Test
    public void pauseStopsRecordingAndResumeStartsAgain() throws InterruptedException {
        grant();
        AudioRecord first = awaitRecording(null);
        Thread firstThread = mic.thread;
        assertEquals("60.0 dB", notifyAndRead(first));

        // Pausing must end the reading thread; resuming makes a new recorder on a new thread that
        // picks up the lowered amplitude.
        controller.pause();
        firstThread.join(5000);
        assertFalse(firstThread.isAlive());

        mic.amplitude = 100;
        controller.resume();
        AudioRecord second = awaitRecording(first);
        assertNotSame(firstThread, mic.thread);
        assertEquals("40.0 dB", notifyAndRead(second));
    }

    @Test
    public void readErrorEndsTheRecording() throws InterruptedException {
        // Set before granting so the very first read fails; the test then waits up to 5 s for the
        // thread to appear and 2 s for it to end.
        mic.error = AudioRecord.ERROR_INVALID_OPERATION;
        grant();
        for (int i = 0; i < 500 && mic.thread == null; i++) {
            Thread.sleep(10);
        }
        mic.thread.join(2000);
        assertFalse(mic.thread.isAlive());
    }
}
