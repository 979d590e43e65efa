/*
 * Per-stage holder reused across renders, keeping running timestamps beside the frames produced
 * this time.
 */
package com.zenvelor.core.struct;

import com.zenvelor.core.recorder.BaseFrame;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 一个分层在一次渲染中产出的画面帧与音频帧，以及分层的时间信息。
 */
public class FrameSegment {
    public String stageName;
    public String stageId;
    public BaseFrame videoFrame;
    /**
     * Final and thread-safe, so clear empties the queue in place and anyone holding the reference
     * keeps seeing the same queue.
     */
    public final ConcurrentLinkedQueue<BaseFrame> audioQueue = new ConcurrentLinkedQueue<>();
    public long lastVideoTimeStamp;
    public long lastAudioTimeStamp;
    public long lastGap;
    public long stageAbsoluteStartPoint;
    public long stageAbsoluteLength;
    public long frameAbsoluteTimestamp;

    /**
     * 清空本次的帧引用，时间信息保留。帧本身由调用方释放。
     */
    public void clear() {
        videoFrame = null;
        audioQueue.clear();
    }

    /**
     * 回到初始状态，分层的起止信息保留。
     */
    public void reset() {
        clear();
        lastVideoTimeStamp = 0;
        lastAudioTimeStamp = 0;
        lastGap = 0;
        // stageName, stageId, stageAbsoluteStartPoint and stageAbsoluteLength are left as they
        // were.
        frameAbsoluteTimestamp = 0;
    }
}
