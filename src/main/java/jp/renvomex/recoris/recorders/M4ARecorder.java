/*
 * Records microphone audio to an MPEG-4 file with AAC encoding through MediaRecorder and tracks it
 * in a Recording that the delegate is told about. startRecording sets up a fresh recorder, starts
 * it, sets the volatile recording flag, turns on Bluetooth SCO and starts a checking thread. Every
 * 500 ms that thread adds to the recording's duration, updates its modified date and reports
 * progress, and it stops the recording once the file reaches the size limit. stopRecording is
 * synchronized and can be reached from both the caller and that thread; the recording flag makes a
 * second stop return false.
 */
package jp.renvomex.recoris.recorders;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.renvomex.recoris.BuildConfig;
import jp.renvomex.recoris.MainApplication;
import jp.renvomex.recoris.managers.RecorderDelegate;
import jp.renvomex.recoris.models.Recording;
import jp.renvomex.recoris.utilities.Constants;

public class M4ARecorder {

    private static final String TAG = M4ARecorder.class.getSimpleName();

    /**
     * The tick period serves as both the sleep interval of the checking loop and the amount added
     * to the duration on each tick.
     */
    private static final long RECORDER_CHECKING_CYCLE = 500;

    private static final int RECORDER_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int RECORDER_AUDIO_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    private static final int RECORDER_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;

    private static final int RECORDER_AUDIO_CHANNELS = 1; // Mono
    private static final int RECORDER_SAMPLING_RATE = 48000; // Hz
    private static final int RECORDER_ENCODING_BIT_RATE = 256000;

    private MediaRecorder mMediaRecorder;
    private Recording mCurrentRecording = null;
    /**
     * Written by the calling thread and read by the checking thread, so volatile makes a cleared
     * flag visible to the loop.
     */
    private volatile boolean mIsRecording = false;

    private Thread mCheckingThread;

    private RecorderDelegate delegate;

    /**
     * Creates a MediaRecorder here, but startRecording releases it and makes a fresh one each
     * time, because a released recorder cannot be reused.
     */
    public M4ARecorder(RecorderDelegate delegate) {
        mMediaRecorder = new MediaRecorder();

        this.delegate = delegate;

        createParentFolder();
    }

    private void createParentFolder() {

        File file = new File(Constants.Companion.getKParentPath());
        if (!file.exists()) {
            // mkdirs also creates any missing intermediate folders on the parent path.
            file.mkdirs();
        }
    }

    private void startChecking() {
        // The loop runs only while mIsRecording is true, so it must be started after the flag is
        // set.
        mCheckingThread = new Thread(() -> {
            while (mIsRecording) {
                long currentTime = System.currentTimeMillis();

                // Update recording info
                mCurrentRecording.updateDuration(RECORDER_CHECKING_CYCLE);
                mCurrentRecording.updateModifiedDate();

                // Notify
                delegate.onRecordedRecording(mCurrentRecording);

                // Stop once the file reaches the size limit
                if (mCurrentRecording.fileSize() >= BuildConfig.FileSize) {
                   // stopRecording clears the flag and interrupts this very thread, and the break
                   // leaves the loop without sleeping again.
                   M4ARecorder.this.stopRecording();
                   break;
                }

                // Subtracting the time spent in the loop body keeps ticks about 500 ms apart: a 40
                // ms body sleeps 460 ms, and a 600 ms body gives -100, which is clamped to 0.
                long diff = System.currentTimeMillis() - currentTime;
                long nextTime = RECORDER_CHECKING_CYCLE - diff;
                try {
                    Thread.sleep(Math.max(0, nextTime));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        mCheckingThread.start();
    }

    private void stopChecking() {
        // The flag is cleared before the interrupt so the woken loop exits instead of sleeping
        // again.
        mIsRecording = false;

        mCheckingThread.interrupt();
        mCheckingThread = null;
    }

    /**
     * Returns false with no side effects for a user or recording id of zero or below, or while a
     * recording is already running.
     */
    public boolean startRecording(int userId, int recordingId) {
        // Checking
        if (userId <= 0) {
            Log.e(TAG, "You can't start recording. Because you don't have a user Id.");
            return false;
        }
        if (recordingId <= 0) {
            Log.e(TAG, "You can't start recording. Because you don't have a recording Id.");
            return false;
        }
        if (mIsRecording) {
            Log.e(TAG, "You can't start recording. Because It's recording audio.");
            return false;
        }

        // Init.
        mCurrentRecording = new Recording(userId, recordingId);

        // The old instance is null after a failed start or a completed stop, so it is released
        // only when one remains.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setAudioSamplingRate(RECORDER_SAMPLING_RATE);
        mMediaRecorder.setAudioEncodingBitRate(RECORDER_ENCODING_BIT_RATE);
        // MediaRecorder requires the audio source before the output format, and the format before
        // the encoder and output file, or it throws IllegalStateException.
        mMediaRecorder.setAudioSource(RECORDER_AUDIO_SOURCE);
        mMediaRecorder.setAudioChannels(RECORDER_AUDIO_CHANNELS);

        mMediaRecorder.setOutputFormat(RECORDER_AUDIO_FORMAT);
        mMediaRecorder.setAudioEncoder(RECORDER_AUDIO_ENCODER);

        mMediaRecorder.setOutputFile(mCurrentRecording.getFilePath());

        try {

            mMediaRecorder.prepare();
            mMediaRecorder.start();

            // The flag is set only after start succeeds and before startChecking, whose loop would
            // otherwise end at once.
            mIsRecording = true;

            startBluetooth();
            startChecking();
            Log.e(TAG, "Started recording");

            delegate.onStartedRecording(mCurrentRecording);

            return true;

        } catch (IllegalStateException | IOException e) {
            Log.e(TAG, "Error when start recording. " + e.getLocalizedMessage());
            // The failed recorder is released and nulled, so the next start builds a new one and
            // the flag stays false.
            mMediaRecorder.release();
            mMediaRecorder = null;
            return false;
        }
    }

    /**
     * Synchronized because the size-limit check on the checking thread can call this while the
     * user also stops.
     */
    public synchronized boolean stopRecording() {
        // Validations
        if (!mIsRecording) {
            Log.e(TAG, "Can't stop recording. Because It isn't recording audio.");
            return false;
        }

        try {
            // Update recording modified date
            mCurrentRecording.updateModifiedDate();

            // stop() throws if no valid data was recorded. In that case the catch frees the
            // recorder and ends the checking, then returns false.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;

            mIsRecording = false;

            stopChecking();

            stopBluetooth();

            Log.e(TAG, "Stopped recording.");
            delegate.onStoppedRecording(mCurrentRecording);

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Can't stop recording.");
            // If stop() threw, the flag is still true, so the recorder, the checking thread and
            // SCO are torn down here; the delegate gets no stop callback and false is returned.
            if (mIsRecording) {
                mMediaRecorder.release();
                mMediaRecorder = null;
                stopChecking();
                stopBluetooth();
            }
        }

        return false;
    }

    /**
     * Routes audio through Bluetooth SCO so a connected headset microphone can be used; any
     * exception is only logged, so recording goes on.
     */
    public static void startBluetooth() {
        try {
            AudioManager am = MainApplication.getAudioManager();
            am.setBluetoothScoOn(true);
            am.startBluetoothSco();
        }
        catch (Exception e) {
            Log.e(TAG, "startBluetooth " + e.getLocalizedMessage());
        }
    }

    public static void stopBluetooth() {
        try {
            AudioManager am = MainApplication.getAudioManager();
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        } catch (Exception e) {
            Log.e(TAG, "stopBluetooth " + e.getLocalizedMessage());
        }
    }
}
