/*
 * Registers the SimpleRecorder entity generator, then selects the SIMPLE codec type on
 * RecorderCodecManager. It registers that manager first if it is not yet registered.
 */
package com.zenvelor.mediarecorder;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IUnProguard;
import com.zenvelor.recorder.RecorderCodecManager;

/**
 * 注册系统MediaRecorder录制器（"SimpleRecorder"），并让录制使用它：相机画面由MediaRecorder
 * 直接编码，不经过帧回调。
 */
public class SimpleRecorderGeneratorRegister implements IUnProguard {

    public static void register() {
        // A failed generator registration is only printed, so the codec manager is still set up
        // and switched to SIMPLE.
        try {
            EntityGeneratorProtocol.registerGenerator("SimpleRecorder", new SimpleRecorder.SimpleRecorderEntityGenerator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!RecorderCodecManager.isRegisted()) {
            RecorderCodecManager.register();
        }
        RecorderCodecManager.setCurrentCodecType(RecorderCodecManager.CodecType.SIMPLE);
    }
}
