/*
 * Holds one time slot of audio frames, keyed by source id, with the number of sources expected and
 * a ready flag that ExportAudioSequencer sets once that count is met. drainFrames hands the frames
 * to the caller and empties the pack; clear passes each stored frame to FrameReleaser instead.
 */
package com.zenvelor.editor.export;

import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.timeline.EmptyAudioFrame;
import com.zenvelor.timeline.FrameReleaser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FramePack {
    //是否准备完毕
    protected volatile boolean ready = false;
    //期望收到的帧数
    protected volatile int expectNum = 0;
    //编号和数据的对应
    protected final LinkedHashMap<String, BaseFrame> frames = new LinkedHashMap<>();
    //时间戳
    protected long timestamp = 0;

    public FramePack(int expectNum, long timestamp) {
        this.expectNum = expectNum;
        this.timestamp = timestamp;
    }

    public void addFrame(String id, BaseFrame frame) {
        // Keyed by id, so a second frame for the same id replaces the first without changing the
        // count.
        frames.put(id, frame);
    }

    /**
     * Null frames are skipped, and real frames come out in insertion order. An EmptyAudioFrame is
     * returned only when no real frame exists; the last one seen is used. Example: {A: empty, B:
     * real} gives [B], and a pack with no frames gives a list holding a single null.
     */
    public ArrayList<BaseFrame> drainFrames() {
        ArrayList<BaseFrame> frameArrayList = new ArrayList<>();
        BaseFrame emptyVFrame = null;
        for (Map.Entry<String, BaseFrame> entry : frames.entrySet()) {
            BaseFrame resultFrame = entry.getValue();
            if (resultFrame == null) {
                continue;
            }
            if (resultFrame instanceof EmptyAudioFrame) {
                emptyVFrame = (EmptyAudioFrame) resultFrame;
            } else {
                frameArrayList.add(resultFrame);
            }
        }
        if (frameArrayList.size() == 0) {
            frameArrayList.add(emptyVFrame);
        }
        frames.clear();
        return frameArrayList;
    }

    /**
     * Releases whatever is still stored, so a pack that has been drained releases nothing here.
     */
    public void clear() {
        for (Map.Entry<String, BaseFrame> entry : frames.entrySet()) {
            FrameReleaser.getInstance().release(entry.getValue());
        }
    }
}
