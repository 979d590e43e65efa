/*
 * Registers the Timeline and VideoStage entity generators under those names.
 */
package com.zenvelor.timeline;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IUnProguard;

/**
 * 注册时间轴与分层的生成器："Timeline"与视频分层"VideoStage"（配置中stage的name）。
 */
public class TimelineGeneratorRegister implements IUnProguard {

    public static void register() {
        // Both calls share one try block, so if the first throws, the second is skipped and the
        // exception is only printed.
        try {
            EntityGeneratorProtocol.registerGenerator("Timeline", new Timeline.TimelineGenerator());
            EntityGeneratorProtocol.registerGenerator("VideoStage", new VideoStage.VideoStageGenerator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
