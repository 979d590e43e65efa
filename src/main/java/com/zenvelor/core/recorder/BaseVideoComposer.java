package com.zenvelor.core.recorder;

/**
 * 视频合成器：把多个片段按顺序拼接为一个文件。
 */
public abstract class BaseVideoComposer {

    /**
     * 执行合成，失败时抛出异常。
     */
    public abstract boolean compose() throws Exception;
}
