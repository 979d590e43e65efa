package com.zenvelor.action;

/**
 * 关键帧插值器：由Keyframe在构造后设置keyframes，getValue给出任一时刻的值。
 */
public abstract class BaseInterpolator {

    public Keyframe keyframes;

    /**
     * @param time 关键帧时间轴上的时间（毫秒）
     * @return 该时刻的value_size个值
     */
    public abstract double[] getValue(long time);
}
