/*
 * Measures sound. onCreate builds the SoundProcessor and wires the A-weighting switch and the
 * calibration buttons to it. It also starts a HandlerThread whose Handler is handed to each
 * RecordThread. Recording starts from onResume once RECORD_AUDIO is held, or from the permission
 * result; onPause stops it and drops the thread. Blocks reach samplesRead on the processing thread
 * and go to the processor, and levels come back through SPLProcessed and are posted to the UI
 * thread. onDestroy quits the HandlerThread, so the handler is only usable between onCreate and
 * onDestroy.
 */
package pl.weldevo.newsoundmeter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import pl.weldevo.newsoundmeter.soundProcessing.RecordThread;
import pl.weldevo.newsoundmeter.soundProcessing.SoundProcessor;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;

/**
 * Sound meter: records the microphone, and shows the level of each block in dB, with the
 * A-weighting switch and the calibration offset.
 */
public class MainActivity extends AppCompatActivity implements OnSamplesReadCallback, OnSamplesProcessedCallback {

    private SoundProcessor soundProcessor;
    private HandlerThread processingThread;
    private Handler processingHandler;
    private RecordThread recordThread;
    private TextView levelTextView;
    private TextView offsetTextView;
    /**
     * The offset shown in the label; it has no bounds and starts at 0 on every onCreate, since
     * nothing saves it.
     */
    private int calibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_soundmeter);
        levelTextView = (TextView) findViewById(R.id.sound_level);
        offsetTextView = (TextView) findViewById(R.id.calibration_offset);
        soundProcessor = new SoundProcessor(this);
        // The thread is started before getLooper is called, as getLooper returns null for a thread
        // that is not running.
        processingThread = new HandlerThread("SoundProcessingThread");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());

        ((Switch) findViewById(R.id.a_filter_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundProcessor.setFiltration(isChecked);
            }
        });
        findViewById(R.id.calibration_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCalibration(calibration - 1);
            }
        });
        findViewById(R.id.calibration_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCalibration(calibration + 1);
            }
        });
        // Pushes the starting offset to the processor and fills the label, which the buttons only
        // change afterwards.
        setCalibration(0);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1 is not checked in the result, and a refusal there ends the
            // activity.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    private void setCalibration(int value) {
        calibration = value;
        soundProcessor.calibrate(value);
        offsetTextView.setText(getString(R.string.offset_db, value));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request comes with empty results and counts as a refusal, so the activity
        // closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Toast.makeText(this, R.string.no_audio_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch without the permission nothing starts here, and the grant result starts
        // recording instead. If both paths run, the null check in startRecording keeps a second
        // RecordThread from starting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    /**
     * A thread starts once, so each start takes a new RecordThread.
     */
    private void startRecording() {
        if (recordThread == null) {
            recordThread = new RecordThread(this, processingHandler);
            recordThread.startRecording();
        }
    }

    @Override
    protected void onPause() {
        if (recordThread != null) {
            // Stopped before super.onPause, and set to null so the next onResume builds a fresh
            // one.
            recordThread.stopRecording();
            recordThread = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any block still queued for processing.
        processingThread.quit();
        super.onDestroy();
    }

    /**
     * Runs on the processing thread.
     */
    @Override
    public void samplesRead(short[] samples, int offset, int count) {
        soundProcessor.analyseSamples(samples, offset, count);
    }

    @Override
    public void SPLProcessed(final double spl) {
        // The level view may only be changed on the UI thread; spl is final so the Runnable can
        // capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                levelTextView.setText(getString(R.string.level_db, spl));
            }
        });
    }
}
