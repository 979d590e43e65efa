/*
 * Binds ffmpeg-backed generators for frames, recording, frame grabbing and video composing to
 * names in EntityGeneratorProtocol. Code that looks up these names finds these implementations
 * only after register has run. The composer is registered under its NAME constant, and the other
 * three under literal strings.
 */
package com.zenvelor.codec;

import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;
import com.zenvelor.codec.ffmpeg.FFmpegVideoComposer;
import com.zenvelor.codec.ffmpeg.Frame;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IUnProguard;

/**
 * 注册ffmpeg编解码库的生成器：帧、录制编码器、抽帧器与视频合成器。
 * 录制与编辑的CodecManager按这些名称取得ffmpeg实现。
 */
public class FFMpegCodecGeneratorRegister implements IUnProguard {

    public static void register() {
        // An exception is printed and swallowed, so a failure part way through keeps the names
        // already registered and leaves out the rest.
        try {
            EntityGeneratorProtocol.registerGenerator("FFmpegFrame", new Frame.EntityGenerator());
            EntityGeneratorProtocol.registerGenerator("FFmpegRecorder", new FFmpegRecorder.EntityGenerator());
            EntityGeneratorProtocol.registerGenerator("FFmpegGrabber", new FFmpegGrabber.EntityGenerator());
            EntityGeneratorProtocol.registerGenerator(FFmpegVideoComposer.NAME, new FFmpegVideoComposer.EntityGenerator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
