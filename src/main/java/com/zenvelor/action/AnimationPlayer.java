/*
 * Samples keyframe animation values for named JSON tracks at the current render time. loadTrack
 * turns the array under a key into a KeyframeTrack of Keyframes. sample looks the track up by that
 * key, converts the render clock into time relative to the start offset, picks the covering
 * keyframe and returns its interpolated values, so several keys such as position and rotation can
 * run side by side.
 */
package com.zenvelor.action;

import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.RenderContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义动画播放器，按json key解析关键帧轨道
 * 此播放器支持多key值并行渲染，可以一次性渲染位置、旋转角度等多个维度的关键帧动画
 */

public class AnimationPlayer {
    private JSONObject json;
    /**
     * Keyed by the JSON key given to loadTrack; loading the same key again replaces its track.
     */
    private HashMap<String, KeyframeTrack> tracks = new HashMap<>();
    private long startOffset = 0;

    /**
     * 构造
     */
    public AnimationPlayer(JSONObject json) throws Exception {
        this.json = json;
    }

    /**
     * 释放资源的方法
     */
    public void release(){
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    /**
     * 设置需要解析关键帧动画的字段的json key，并解析该key对应的关键帧轨道
     */
    public void loadTrack(String action) throws Exception {
        if (TextUtils.isEmpty(action)) {
            throw new CodeMessageException(131851, "入参JsonName为空");
        }
        // Elements must come in ascending, non-overlapping time order, or
        // KeyframeTrack.addKeyframe throws.
        JSONArray keyFrameArray = json.getJSONArray(action);

        KeyframeTrack track = new KeyframeTrack();
        JSONObject clipJson;
        for (int i = 0; i < keyFrameArray.length(); i ++) {
            clipJson = keyFrameArray.getJSONObject(i);
            track.addKeyframe(new Keyframe(clipJson));
        }

        tracks.put(action, track);
    }

    /**
     * 根据渲染上下文的时钟计算动画时间，取对应关键帧的值
     * 存在关键帧循环时对时间取模；前后帧间隔超出关键帧范围时对齐到首尾
     */
    public double[] sample(String action, RenderContext rc) {
        KeyframeTrack track = tracks.get(action);
        if (track != null) {
            long dur = getAnimationTime(rc);
            long currT = rc.getTimestamp();
            long lastT = rc.getLastTimestamp();
            long nextT = rc.getNextTimestamp();
            Log.e("onPlaying", "key: " + dur);
            Keyframe keyframe = track.getKeyframeAt(dur);
            if (keyframe != null) {
                // 关键帧循环修正
                long cycle = keyframe.getCycleLength();
                if (cycle != -1) {
                    dur = dur % cycle;
                }
                // 前后补帧补头尾
                if (lastT != 0) {
                    // ff is the gap since the previous frame; if stepping back by it would land
                    // before the keyframe's start, dur snaps to the start so the first value is
                    // shown.
                    long ff = currT - lastT;
                    if (ff > 0 && dur - ff < keyframe.getStartTime()) {
                        // 前补帧到开头
                        dur = keyframe.getStartTime();
                    }
                }
                if (nextT != 0) {
                    // Example without a cycle: end 1000, dur 980 and a next frame 33 later give
                    // 1013 > 1000, so dur becomes 1000 and the final value is shown.
                    long bf = nextT - currT;
                    if (bf > 0 && dur + bf > keyframe.getEndTime()) {
                        // 后补帧到结尾
                        dur = keyframe.getEndTime();
                    }
                }
                return keyframe.getValue(dur);
            }
        }
        // null when the key was never loaded or no keyframe covers the time, for example before
        // the track's first key.
        return null;
    }

    /**
     * 设定播放器开始绝对时间戳，默认是从0开始
     * @param bTime 起始
     */
    public void setStartTime(long bTime) {
        // Only the first nonzero value sticks; later calls are ignored once the offset is set.
        if (startOffset == 0) {
            startOffset = bTime;
        }
    }

    /**
     * @return 相对播放器起始时间的动画时间
     */
    private long getAnimationTime(RenderContext rc) {
        return rc.getRenderAbsoluteDur() - startOffset;
    }
}
