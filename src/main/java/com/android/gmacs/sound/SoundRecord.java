package com.android.gmacs.sound;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.utils.GLog;

import java.io.File;

/**
 * Records one voice message at a time (AMR, at most MAX_SECONDS). A recording shorter than one
 * second, or one stopped without sending, is thrown away; otherwise the listener gets the file.
 */
public class SoundRecord {

    public static final int MAX_SECONDS = 60;
    private static final String TAG = "SoundRecord";

    public interface RecordListener {
        /**
         * A recording to send: its file and length in seconds.
         */
        void onRecordFinished(String path, int seconds);

        /**
         * The recording was dropped: too short (tooShort) or cancelled.
         */
        void onRecordDropped(boolean tooShort);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private RecordListener listener;
    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            stopRecord(true);
        }
    };

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * Seconds recorded so far.
     */
    public int getRecordSeconds() {
        return isRecording() ? (int) ((SystemClock.elapsedRealtime() - startTime) / 1000) : 0;
    }

    public boolean startRecord() {
        if (isRecording()) {
            return true;
        }
        File dir = FileUtil.getCacheDir(UIKitEnvi.appContext, "WChat/audio");
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + ".amr");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            GLog.e(TAG, "start: " + e);
            mediaRecorder.release();
            return false;
        }
        recorder = mediaRecorder;
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(maxDurationReached, MAX_SECONDS * 1000L);
        return true;
    }

    /**
     * Ends the recording; send false throws it away.
     */
    public void stopRecord(boolean send) {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return;
        }
        handler.removeCallbacks(maxDurationReached);
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        recorder = null;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            GLog.e(TAG, "stop: " + e);
        }
        mediaRecorder.release();
        if (send && seconds >= 1) {
            if (listener != null) {
                listener.onRecordFinished(file.getAbsolutePath(), Math.min(seconds, MAX_SECONDS));
            }
        } else {
            file.delete();
            if (listener != null) {
                listener.onRecordDropped(send);
            }
        }
    }
}
