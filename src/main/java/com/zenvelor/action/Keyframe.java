/*
 * Parses one keyframe segment from JSON and samples it through an interpolator. The constructor
 * validates value_size, the optional cycle length, strictly ascending keys and a flat values array
 * of keys times value_size numbers. It then builds the interpolator named in the JSON, or a linear
 * one when none is named, and hands it this object so it can read keys and values. getValue wraps
 * the time by the cycle length before delegating, and the start and end times taken from the first
 * and last key are what KeyframeTrack uses to order and find segments.
 */
package com.zenvelor.action;

import android.text.TextUtils;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Keyframe {
    private int valueSize;
    /**
     * -1 means no cycle; any other value must be positive.
     */
    private long cycleLength;
    private long startTime = -1;
    private long endTime = -1;

    private long[] keys;
    private double[][] values;

    private double[] firstValue;
    private double[] lastValue;

    private BaseInterpolator interpolator;

    public Keyframe(JSONObject json) throws Exception {
        // value的数量
        valueSize = (int) JsonUtil.getParameterFromJson(json, "value_size", 1);
        if (valueSize <= 0) {
            throw new CodeMessageException(131841, "value_size不合法");
        }

        // 关键帧动画单周期时长
        cycleLength = JsonUtil.getParameterFromJson(json, "anim_cycle_length", (long)-1);
        if (cycleLength <= 0 && cycleLength != -1) {
            throw new CodeMessageException(131841, "anim_cycle_length不合法");
        }

        // 插值器
        JSONObject interpolatorJson = null;
        String interpolatorName = null;

        // 关键帧时间戳解析
        JSONArray keysArray;
        try {
            keysArray = json.getJSONArray("keys");
        } catch (Exception e) {
            throw new CodeMessageException(131842, "关键帧的keys为空");
        }
        if (keysArray.length() < 2) {
            throw new CodeMessageException(131843, "keys长度小于2");
        }
        keys = new long[keysArray.length()];
        long key;
        for (int i = 0; i < keysArray.length(); i++) {
            try {
                key = keysArray.getLong(i);
            } catch (Exception e) {
                throw new CodeMessageException(131844, "关键帧的keys内容不合法");
            }
            // endTime starts at -1 and then holds the previous key, so keys must be non-negative
            // and strictly increasing; [0, 0, 500] fails at the second key.
            if (key <= endTime) {
                throw new CodeMessageException(131845, "关键帧的keys的值不是升序排列的");
            }
            keys[i] = key;
            endTime = key;
        }
        startTime = keys[0];

        // 关键帧的value解析
        JSONArray valuesArray;
        try {
            valuesArray = json.getJSONArray("values");
        } catch (Exception e) {
            throw new CodeMessageException(131846, "关键帧的value为空");
        }
        // For keys [0, 500, 1000] and value_size 2 there must be 6 values; row i takes values i*2
        // and i*2+1.
        if (valuesArray.length() != keysArray.length() * valueSize) {
            throw new CodeMessageException(131847, "values长度必须为keys长度乘以value_size");
        }
        try {
            values = new double[keysArray.length()][valueSize];
            for (int i = 0; i < keysArray.length(); i ++) {
                for (int j = 0; j < valueSize; j ++) {
                    values[i][j] = valuesArray.getDouble(i * valueSize + j);
                }
            }
        } catch (Exception e) {
            throw new CodeMessageException(131848, "关键帧的values内容不合法");
        }

        // 记录第一个和最后一个值
        firstValue = values[0];
        // These rows are the same arrays held in values, not copies.
        lastValue = values[keysArray.length() - 1];

        // 插值器工厂，解析和构造插值器参数
        try {
            if (JsonUtil.hasParameter(json, "interpolator")) {
                interpolatorJson = json.getJSONObject("interpolator");
                if (JsonUtil.hasParameter(interpolatorJson, "name")) {
                    interpolatorName = interpolatorJson.getString("name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing interpolator object or an empty name falls back to a LinearInterpolator
        // config.
        if (interpolatorJson == null || TextUtils.isEmpty(interpolatorName)) {
            interpolatorName = "LinearInterpolator";
            interpolatorJson = new JSONObject();
            interpolatorJson.put("name", "LinearInterpolator");
        }
        interpolator = (BaseInterpolator) EntityGeneratorProtocol.generateEntity(interpolatorName, interpolatorJson);
        if (interpolator == null) {
            throw new CodeMessageException(131849, "插值器生成失败：" + interpolatorJson.toString());
        }
        // Gives the interpolator access to this keyframe's keys, values and first and last values.
        interpolator.keyframes = this;
    }

    public double[] getValue(long time) {
        if (interpolator != null) {
            // With a cycle of 1000, time 2300 is sampled at 300.
            long t = cycleLength != -1 ? time % cycleLength : time;

            return interpolator.getValue(t);
        }
        // Not reached for a constructed object, since the constructor throws when no interpolator
        // is built.
        return null;
    }

    public int getValueSize() {
        return valueSize;
    }

    public long getCycleLength() {
        return cycleLength;
    }

    public long[] getKeys() {
        return keys;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double[][] getValues() {
        return values;
    }

    public double[] getFirstValue() {
        return firstValue;
    }

    public double[] getLastValue() {
        return lastValue;
    }

}
