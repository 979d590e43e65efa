package com.zenvelor.recorder.video;

import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.util.Log;

import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.util.VideoFileUtil;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ClipComposer feeds queued video frames and audio samples into a recorder to produce a Clip.
 * <p/>
 * Frames are taken from the frame queue and audio samples (short[] or byte[]) from the audio queue
 * on a background thread. Once a stop is requested and both queues are empty, the clip is finished
 * and the listener is notified.
 */
public class ClipComposer {
    /**
     * Upper bound in ms on how long CleanupTask waits for the loop and busy flags before tearing
     * down anyway.
     */
    private static final int MAX_CLEANUP_WAIT_TIME = 5000; // 5000 ms
    public final ConcurrentLinkedQueue<AudioSample> audioQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<QueuedFrame> frameQueue = new ConcurrentLinkedQueue<>();
    public String tag;
    public BaseRecorder recorder;
    public String outputPath;
    public byte[] scratchA;
    public byte[] scratchB;
    public Clip clip;
    public long composeTime;
    public long totalDuration;
    public String lastPath;
    private volatile boolean stopRequested = false;
    private volatile boolean finishOnStop = true;
    private volatile boolean released = false;
    private volatile boolean workerRunning = false;
    private boolean audioBusy = false;
    private boolean frameBusy = false;

    private ClipFinishListener listener;

    /**
     * Callback invoked when a clip has been composed
     */
    public interface ClipFinishListener {
        void onClipFinished(Clip finishedClip);
    }

    public ClipComposer(ClipFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Clears any earlier stop request and submits a new ProcessingLoop; each call starts another
     * loop.
     */
    public void start() {
        stopRequested = false;
        ThreadPoolHelper.getThreadPool().execute(new ProcessingLoop());
    }

    /**
     * With true, the loop drains both queues and finishClip stops the recorder and notifies. With
     * false, the recorder stops here at once, and finishClip then does nothing, so the listener is
     * never called.
     */
    public void stop(boolean finishOnStop) {
        stopRequested = true;
        this.finishOnStop = finishOnStop;
        if (!finishOnStop) {
            recorder.stopRecording();
        }
    }

    /**
     * released ends the loop at its next check; CleanupTask then waits for it before tearing down.
     */
    public void release() {
        released = true;
        ThreadPoolHelper.getThreadPool().execute(new CleanupTask());
    }

    /**
     * Runs on the loop thread once stop is requested and both queues are empty. Does nothing
     * without a clip or when finishOnStop is false.
     */
    private void finishClip() {
        if (clip != null && finishOnStop) {
            recorder.stopRecording();
            // After this, CleanupTask finds recorder null and skips its release.
            recorder = null;
            clip.path = outputPath;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            File file = new File(clip.path);
            // A missing or empty output leaves the state unchanged and the listener is not called.
            if (!file.exists() || file.length() == 0) { // file is not exist or file.length is 0
                releaseQuietly(mmr);
                return;
            }
            try {
                mmr.setDataSource(clip.path);
                // A duration already set is kept; only zero is filled from the file metadata,
                // which is in ms.
                if (clip.duration == 0) { // clip.duration == 0 set durationTime as mmr result
                    clip.duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    composeTime = clip.duration;
                }
                // composeTime takes the file duration whenever it parses, whichever branch ran
                // above.
                composeTime = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                releaseQuietly(mmr);
            }
            releaseQuietly(mmr);
            clip.state = Clip.STATE_COMPOSED;
            Log.e("ailey-l", "clip finish mmr duration=" + clip.duration + " curComposeTime=" + composeTime);

            // listener is null once CleanupTask has run.
            if (listener != null) {
                listener.onClipFinished(clip);
            }
        }
    }

    /**
     * MediaMetadataRetriever.release declares IOException from API 29 on; a failed release is
     * ignored here as before.
     */
    private static void releaseQuietly(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background loop that drains the frame and audio queues into the recorder until it is stopped or released
     */
    private class ProcessingLoop implements Runnable {
        @Override
        public void run() {
            // CleanupTask polls this flag to know when the loop has exited.
            workerRunning = true;
            QueuedFrame qf;
            AudioSample as;
            // On Android, 1 is slightly below the default priority of 0.
            Process.setThreadPriority(1);
            while (!released) {
                // Stop takes effect only after both queues are drained, so everything queued
                // before stop is still written.
                if (frameQueue.isEmpty() && audioQueue.isEmpty() && stopRequested) {
                    finishClip();
                    break;
                }

                qf = frameQueue.poll();
                if (qf != null) {
                    // Frames behind the recorder's timestamp are skipped, so recorded timestamps
                    // never go back. For example, after 1000 a frame stamped 990 is skipped.
                    if (recorder != null && recorder.getTimeStamp() <= qf.timestamp && !released
                            && qf.frame.hasVideoFrame()) {
                        composeTime = qf.timestamp;
                        recorder.setTimeStamp(qf.timestamp);
                        recorder.recordVideoFrame(qf.frame);
                    }
                    // Released whether or not it was recorded.
                    qf.frame.release();
                }

                as = audioQueue.poll();
                // At most one frame and one sample are handled per pass, so the two queues drain
                // side by side.
                if (as != null && recorder != null) {
                    if (as.shortSamples != null) {
                        recorder.recordAudioSample(as.shortSamples, 1, as.sampleCount);
                    } else if (as.byteSamples != null) {
                        recorder.recordAudioSample(as.byteSamples, 1, as.sampleCount);
                    }
                }

                if (qf != null || as != null) {
                    continue; // have data, try poll next frame
                }

                // If data queue is empty, sleep 10ms and to acquire data again
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            workerRunning = false;
        }
    }

    /**
     * Cleanup tasks, including a wait for previous work to finish, deleting the output file, releasing the recorder
     * and unused frames, and recycling the clip's first/last frame
     */
    private class CleanupTask implements Runnable {
        @Override
        public void run() {
            // Counts sleep time, not wall time: 100 sleeps of 50 ms reach the 5000 ms cap.
            int totalIdleTime = 0;
            // Wait up to 5000ms for ProcessingLoop, AudioBusy and FrameBusy to end
            while (workerRunning || audioBusy || frameBusy) {
                if (totalIdleTime >= MAX_CLEANUP_WAIT_TIME) {
                    // Waited longer than 5s, stop waiting
                    break;
                }
                totalIdleTime += 50;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached when the wait ends, whether the workers finished or the cap was hit.
            VideoFileUtil.cleanupFileAsync(outputPath);
            try {
                // Already null if finishClip stopped it.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // clear framesQueue
            try {
                QueuedFrame poll;
                do {
                    poll = frameQueue.poll();
                    if (poll != null) {
                        // Drained frames are released the same way the loop releases frames it
                        // polls.
                        poll.frame.release();
                    }
                } while (poll != null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // clear audioQueue
            try {
                audioQueue.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // recycle first/last frame
            try {
                // Exceptions here are caught so the fields below are still cleared.
                if (clip.firstFrame != null) {
                    clip.firstFrame.recycle();
                }
                if (clip.lastFrame != null) {
                    clip.lastFrame.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            clip = null;
            listener = null;
            scratchA = null;
            scratchB = null;
        }
    }
}
