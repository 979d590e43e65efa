/*
 * Reads an audio action's volume from its JSON under "volume" (1 when absent), clamps it to 0–1
 * and exposes it through getVolume; the render life-cycle hooks are empty, so it draws nothing.
 */
package com.zenvelor.timeline;

import com.zenvelor.action.BaseAction;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONObject;

/**
 * 音频动效（audio_actions）：在其时间范围内的音量，"volume"为0到1，默认1。不参与画面渲染。
 */
public class VolumeAction extends BaseAction {

    private final float volume;

    public VolumeAction(JSONObject inputJson) throws Exception {
        super(inputJson);
        float value = JsonUtil.getParameterFromJson(inputJson, "volume", 1.0f);
        // Out-of-range input is clamped rather than rejected: 1.5 becomes 1, -0.2 becomes 0.
        volume = Math.max(0f, Math.min(1f, value));
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void onInitialized() {
    }

    @Override
    public void onRender(RenderContext context) {
    }

    @Override
    public void onReleased() {
    }
}
