/*
 * Declares the music grabber, the source-audio flag, the mix mode and frame-pair mixing for the
 * export muxer.
 */
package com.zenvelor.core.recorder;

import com.zenvelor.core.IGrabber;

/**
 * 编辑导出用的编码混合器：除写入音视频外，还可混入配乐。
 */
public interface IEditorMuxerApi {

    void setMusicMixIGrabber(IGrabber grabber);

    int mixAudioWithBaseFrame(BaseFrame recordFrame, BaseFrame musicFrame);

    void setSourceHasAudioStream(boolean hasAudio);

    void setAudioMixMode(int mixMode);
}
