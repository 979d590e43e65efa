/*
 * Audio capture contract: a permission check, lifecycle calls that may throw, and an AudioInfo for
 * the format.
 */
package com.zenvelor.core;

import com.zenvelor.core.struct.AudioInfo;

/**
 * 音频采集接口。
 */
public interface IAudio {

    boolean checkAudioPermission();

    void initialize() throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void release() throws Exception;

    AudioInfo getAudioInfo();
}
