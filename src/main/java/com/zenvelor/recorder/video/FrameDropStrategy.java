package com.zenvelor.recorder.video;

import com.zenvelor.core.util.LogUtils;

/**
 * Controls the video frame drop strategy while recording.
 * <p/>
 * The frame dropping strategy is controlled by comparing the consumption speed of VideoFrame with the input speed.
 * There are 6 levels:
 * level 0: passes all;
 * level 1: discards 1 of frames every 5 frames;
 * level 2: discards 1 of frames every 4 frames;
 * level 3: discards 1 of frames every 3 frames;
 * level 4: discards 1 of frames every 2 frames;
 * level 5: discards 2 of frames every 3 frames.
 */
public class FrameDropStrategy {
    /**
     * Zero means no frame since reset; the first frame only starts the window and is never
     * measured.
     */
    private long windowStart;
    private int frameCounter = 0;
    private int windowFrames = 0;
    private int enqueuedFrames; // record video frame enqueue count

    private float dequeueSpeed;
    private float inputSpeed;
    private int dropLevel = 0;

    /**
     * queueSize is the latest size from recordQueueSize; lastQueueSize is its value at the last
     * window reset.
     */
    private int lastQueueSize = 0;
    private int queueSize = 0;

    /**
     * Turns dropping off and makes the next shouldDrop start a fresh window.
     */
    protected void reset() {
        lastQueueSize = 0;
        queueSize = 0;
        frameCounter = 0;
        windowFrames = 0;
        enqueuedFrames = 0;

        windowStart = 0;
        inputSpeed = 0;
        dequeueSpeed = 0;
        dropLevel = 0;
    }

    /**
     * Control frame drop by the level of frame drop strategy
     *
     * @return need drop current frame
     */
    protected boolean shouldDrop() {
        // frameCounter runs across windows and drives the drop pattern; windowFrames counts only
        // the current window.
        frameCounter++;
        windowFrames++;
        if (windowStart == 0) {
            windowStart = System.currentTimeMillis();
        } else {
            updateStrategy();
        }
        return decideDrop();
    }

    // update strategy
    private void updateStrategy() {
        long now = System.currentTimeMillis();
        long diff = now - windowStart;

        // The level is re-evaluated at most once per 2000 ms window.
        if (diff >= 2000) {
            LogUtils.d("RecorderStrategy", "update drop video frame strtegy");

            if (queueSize <= 10) {
                // queue holds 10 frames or fewer
                // reset video drop strategy
                resetWindow();
                dropLevel = 0;
                return;
            }

            // input speed from frames seen in this window, dequeue speed from the change of the queue size
            inputSpeed = windowFrames * 1000 / diff;
            // Frames consumed equal frames enqueued plus backlog shrink. For example, 60 enqueued
            // with the size going from 20 to 40 over 2000 ms gives (60+20-40)*1000/2000 = 20. Both
            // speeds use integer division, so they are whole frames per second.
            dequeueSpeed = (enqueuedFrames + lastQueueSize - queueSize) * 1000 / diff;
            LogUtils.d("RecorderStrategy", "Video Frame Input Speed Speed: " + inputSpeed +
                    ",Video Frame DeQueue Speed: " + dequeueSpeed);

            if (inputSpeed == 0 || (inputSpeed <= dequeueSpeed)) {
                // Input speed is 0 or not above dequeue speed, reset drop video strategy to level 0
                resetWindow();
                dropLevel = 0;
                return;
            }

            // Share of the input the consumer keeps up with; for example, 20/30 ≈ 0.67 falls in
            // the 0.6–0.7 band.
            float rate = dequeueSpeed / inputSpeed;
            if (rate > 0.8) {
                dropLevel = 0;
            } else if (rate > 0.7) {
                // Each band picks the strongest level that still leaves at least 10 fps; for
                // example, 30 fps at level 3 keeps 30*0.667 ≈ 20. If no level qualifies, or rate
                // is 0.2 or less, dropLevel keeps its previous value.
                if (inputSpeed * 0.75 >= 10) {
                    dropLevel = 2;
                } else if (inputSpeed * 0.8 >= 10) {
                    dropLevel = 1;
                }
            } else if (rate > 0.6) {
                if (inputSpeed * 0.667 >= 10) {
                    dropLevel = 3;
                } else if (inputSpeed * 0.75 >= 10) {
                    dropLevel = 2;
                } else if (inputSpeed * 0.8 >= 10) {
                    dropLevel = 1;
                }
            } else if (rate > 0.5) {
                if (inputSpeed * 0.5 >= 10) {
                    dropLevel = 4;
                } else if (inputSpeed * 0.667 >= 10) {
                    dropLevel = 3;
                } else if (inputSpeed * 0.75 >= 10) {
                    dropLevel = 2;
                } else if (inputSpeed * 0.8 >= 10) {
                    dropLevel = 1;
                }
            } else if (rate > 0.2) {
                if (inputSpeed * 0.4 >= 10) {
                    dropLevel = 5;
                } else if (inputSpeed * 0.5 >= 10) {
                    dropLevel = 4;
                } else if (inputSpeed * 0.667 >= 10) {
                    dropLevel = 3;
                } else if (inputSpeed * 0.75 >= 10) {
                    dropLevel = 2;
                } else if (inputSpeed * 0.8 >= 10) {
                    dropLevel = 1;
                }
            }

            LogUtils.e("RecorderStrategy", "rate: " + rate);
            resetWindow();
        }
    }

    private void resetWindow() {
        windowStart = System.currentTimeMillis();
        enqueuedFrames = 0;
        windowFrames = 0;
        lastQueueSize = queueSize;
    }

    /**
     * The pattern uses frameCounter, which no window reset clears, so it continues across level
     * changes.
     */
    private boolean decideDrop() {
        if (dropLevel == 0) {
            return false;
        }

        boolean shouldDrop = false;
        if (dropLevel == 1 && frameCounter % 5 == 0) {
            shouldDrop = true;
        } else if (dropLevel == 2 && frameCounter % 4 == 0) {
            shouldDrop = true;
        } else if (dropLevel == 3 && frameCounter % 3 == 0) {
            shouldDrop = true;
        } else if (dropLevel == 4 && frameCounter % 2 == 0) {
            shouldDrop = true;
        } else if (dropLevel == 5 && frameCounter % 3 != 0) {
            shouldDrop = true;
        }

        LogUtils.d("RecorderStrategy", "drop video frame strtegy : " + dropLevel);
        LogUtils.d("RecorderStrategy", "is drop this video frame : " + shouldDrop);
        return shouldDrop;
    }

    /**
     * Call on each enqueue with the current size; this feeds the dequeue speed estimate.
     */
    protected void recordQueueSize(int currentSize) {
        enqueuedFrames++;
        queueSize = currentSize;
    }
}
