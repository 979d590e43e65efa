/*
 * Chains keyframe segments in time order and finds the one covering a given time. addKeyframe
 * requires each segment to start no earlier than the previous one ends and records the overall
 * range. getKeyframeAt wraps time by the cycle length, handles times outside the range, and reuses
 * the last found index before scanning with findIndex.
 */
package com.zenvelor.action;

import com.zenvelor.core.other.CodeMessageException;

import java.util.LinkedList;

/**
 * 关键帧轨道，将两个相邻的关键帧进行连接
 * 用于计算指定时间点的属性值
 */
public class KeyframeTrack {

    private final LinkedList<Keyframe> keyframes = new LinkedList<>();

    // 记录上一次取值的关键帧索引号，避免每次都重头检查关键帧是否包含当前时间戳，减少遍历次数
    private int lastIndex = -1;

    // 整段轨道时间范围
    private long trackStart = -1;
    private long trackEnd = -1;
    /**
     * Taken from the most recently added keyframe, so the last segment's cycle applies to the
     * whole track.
     */
    private long cycleLength = -1;

    public void addKeyframe(Keyframe keyframe) throws Exception {
        if (trackEnd >= 0) {
            if (keyframe.getStartTime() < trackEnd) {
                throw new CodeMessageException(131850,"两个关键帧添加顺序存在异常，必须保证先添加的关键帧时间总体小于后添加的关键帧时间。");
            }
        } else {
            trackStart = keyframe.getStartTime();
        }
        trackEnd = keyframe.getEndTime();
        cycleLength = keyframe.getCycleLength();
        keyframes.add(keyframe);
    }

    public Keyframe getKeyframeAt(long dur) {
        if (cycleLength != -1) {
            dur = dur % cycleLength;
        }

        // dur小于轨道起始直接返回空
        if (dur < trackStart) {
            return null;
        }
        // dur大于等于轨道截至，直接取最后一个关键帧
        if (dur >= trackEnd) {
            // Times at or past the track end always return the last segment.
            return keyframes.getLast();
        }

        // 检查当前索引处的关键帧是否包含dur
        if (lastIndex >= 0 && lastIndex <= keyframes.size() - 1
                && dur >= keyframes.get(lastIndex).getStartTime()
                && dur < keyframes.get(lastIndex).getEndTime()) {
            // do nothing
        } else {
            // findIndex runs only when the cached segment does not contain dur.
            lastIndex = findIndex(dur);
        }

        if (lastIndex >= 0 && lastIndex <= keyframes.size() - 1) {
            return keyframes.get(lastIndex);
        }
        return null;
    }

    private int findIndex(long dur) {
        long start, end;
        Keyframe keyframe;
        for (int i = 0; i < keyframes.size(); i++){
            keyframe = keyframes.get(i);
            start = keyframe.getStartTime();
            end = keyframe.getEndTime();

            long realDur = dur;
            if (cycleLength != -1) {
                realDur = dur % cycleLength;
            }
            if (realDur >= start && realDur < end) {
                return i;
            }
            if (i > 0) {
                // 防止duration略小于start的情况
                if (realDur >= keyframes.get(i - 1).getEndTime()
                        && realDur < start) {
                    // Times in a gap between segments map to the earlier one; with segments [0,
                    // 1000) and [1200, 2000), 1100 returns index 0.
                    return i-1;
                }
            }
        }
        return -1;
    }
}
