/*
 * Maps a time to a value vector by linear interpolation between the keyframes held by the base
 * class; times at or outside the ends return a copy of the end value, and the generator builds
 * instances with no arguments.
 */
package com.zenvelor.action;

import com.zenvelor.core.EntityGeneratorProtocol;

/**
 * 线性插值：第一个关键帧之前取第一个值，最后一个之后取最后一个值，中间按时间比例插值。
 */
public class LinearInterpolator extends BaseInterpolator {

    @Override
    public double[] getValue(long time) {
        long[] keys = keyframes.getKeys();
        double[][] values = keyframes.getValues();
        if (time <= keys[0]) {
            return keyframes.getFirstValue().clone();
        }
        if (time >= keys[keys.length - 1]) {
            return keyframes.getLastValue().clone();
        }
        int index = 0;
        // Stops at keys.length - 2 so index + 1 stays valid; e.g. keys {0, 100, 300} at time 200
        // gives index 1 and ratio (200 - 100) / 200 = 0.5.
        while (index < keys.length - 2 && time >= keys[index + 1]) {
            index++;
        }
        double ratio = (double) (time - keys[index]) / (keys[index + 1] - keys[index]);
        double[] from = values[index];
        double[] to = values[index + 1];
        double[] result = new double[from.length];
        for (int i = 0; i < from.length; i++) {
            result[i] = from[i] + (to[i] - from[i]) * ratio;
        }
        return result;
    }

    public static class LinearInterpolatorGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            return (ENTITY) new LinearInterpolator();
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String name, Object[] params) throws Exception {
            return null;
        }
    }
}
