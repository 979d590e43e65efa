/*
 * Registers four entity generators with EntityGeneratorProtocol, under the keys "grabber_codec",
 * "grabber_frame", "editor_muxer" and "grabber". The static getters look these generators up by
 * key, so register() has to run first. On each call, a generator reads the global currentCodecType
 * and builds either an FFmpeg-backed or a MediaCodec-backed entity by name, falling back to FFmpeg
 * on older SDKs. checkGeneratorAvailable turns a null entity into a CodeMessageException. A change
 * of codec type affects only entities created after it.
 */
package com.zenvelor.editor;

import android.os.Build;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.IUnProguard;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.IEditorMuxerApi;
import com.zenvelor.core.util.LogUtils;

/**
 * Editor相关编解码实体注册
 */
public class EditorCodecManager {

    /**
     * The getGrabber, getFrame and getRecorder getters below look up the generators that this call
     * registers.
     */
    public static void register(){
        CodecGeneratorRegister.register();
    }

    /**
     * 当前编解码方式 ffmpeg或mediacodec
     * 默认ffmpeg
     */
    private static CodecType currentCodecType = CodecType.FFMPEG;

    /**
     * 设置当前编解码类型，系统版本低于LOLLIPOP时MediaCodec回退为ffmpeg
     * @param type CodecType ffmpeg\android平台自带
     */
    public static void setCurrentCodecType(CodecType type) {
        // A MEDIACODEC request below SDK 21 is stored as FFMPEG; for example, SDK 19 with
        // MEDIACODEC logs codecType=FFMPEG. Any other combination is stored as given.
        if (type == CodecType.MEDIACODEC && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            currentCodecType = CodecType.FFMPEG;
        } else {
            currentCodecType = type;
        }
        LogUtils.d("EditorCodecManager", "set codecType=" + currentCodecType);
    }

    /**
     * 当前编解码格式类型
     * 默认ffmpeg
     * @return CodecType
     */
    public static CodecType getCurrentCodecType() {
        return currentCodecType;
    }

    /**
     * 获取视频帧解码器
     * @param filepath 解码文件路径
     * @return IGrabber 视频帧解码器
     */
    public static IGrabber getGrabber(String filepath) throws Exception {
        // A one-element argument array holding the path, passed positionally to whichever grabber
        // the generator chooses.
        return EntityGeneratorProtocol.getGenerator("grabber").generateEntity(new Object[]{filepath});
    }

    /**
     * 获取视频帧解码器
     * @param filepath 解码文件路径
     * @param videoWidth 视频宽
     * @param videoHeight 视频高
     * @param enableVideo 解码视频
     * @param enableAudio 解码音频
     * @return IGrabber 视频帧解码器
     */
    public static IGrabber getGrabber(String filepath, int videoWidth, int videoHeight,
                                      boolean enableVideo, boolean enableAudio) throws Exception {
        // Argument order is path, width, height, video flag, audio flag; implementations receive
        // the array as is, so this order matters.
        return EntityGeneratorProtocol.getGenerator("grabber").generateEntity(new Object[]{filepath, videoWidth, videoHeight, enableVideo, enableAudio});
    }

    public static BaseFrame getFrame() throws Exception {
        // A single null element means there is no source frame, so createMediaFrame's instanceof
        // check skips the copy and an empty frame is returned.
        return EntityGeneratorProtocol.getGenerator("grabber_frame").generateEntity(new Object[]{null});
    }

    /**
     * 获取帧,用于存放视频帧对象
     * @param baseFrame 复制传入的{@link BaseFrame}
     * @return BaseFrame 帧
     */
    public static BaseFrame getFrame(BaseFrame baseFrame) throws Exception{
        // The source frame goes in slot 0, where createMediaFrame picks it up for copyFrame and
        // the FFmpeg path receives it inside the array.
        return EntityGeneratorProtocol.getGenerator("grabber_frame").generateEntity(new Object[]{baseFrame});
    }

    /**
     * 获取录制器
     * @param outputFile 输出文件路径
     * @param imageWidth 视频宽
     * @param imageHeight 视频高
     * @param audioChannels 音频通道数
     * @param frameRate 帧率
     * @param videoBitrate 视频比特率
     * @param videoQuality 视频质量
     * @param videoCodec 录制视频编码方式
     * @param audioCodec 录制音频编码方式
     * @param sampleAudioRateInHz 录制音频采样率
     * @param hasVideo 是否包含视频轨道
     * @param hasAudio 是否包含音频轨道
     * @return IEditorMuxerApi 混合器接口
     */
    public static IEditorMuxerApi getRecorder(String outputFile, int imageWidth, int imageHeight,
        int audioChannels, int frameRate, int videoBitrate, int videoQuality,
        int videoCodec, int audioCodec, int sampleAudioRateInHz,
        boolean hasVideo, boolean hasAudio)
        throws Exception {
        // A 17-slot positional array: slots 0, 1, 12, 13 and 14 are null, slot 2 is the output
        // file, slots 3–11 hold width through sample rate in parameter order, and slots 15 and 16
        // are hasVideo and hasAudio.
        Object[] record = new Object[]{null, null, outputFile,
                imageWidth, imageHeight, audioChannels, frameRate, videoBitrate, videoQuality,
                videoCodec, audioCodec, sampleAudioRateInHz, null, null, null, hasVideo, hasAudio};
        return EntityGeneratorProtocol.getGenerator("editor_muxer").generateEntity(record);
    }

    /**
     * Throws when no entity was produced. In MEDIACODEC mode it also rejects SDK levels below 21,
     * even when an entity exists.
     */
    private static void checkGeneratorAvailable(Object target, String msg) throws CodeMessageException {
        if (target == null) {
            throw new CodeMessageException(8455168, "未找到" + msg + "注册信息，请检查是否调用了对应类型注册器");
        }
        if (currentCodecType == CodecType.MEDIACODEC) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new CodeMessageException(8455168, "Android OS 小于 LOLLIPOP（21），不支持硬解码");
            }
        }
    }


    /**
     * 混合器接口FFmpeg或MediaCodec生成器接口
     */
    private static class IMuxerEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] message) throws Exception {
            // currentCodecType is read on every call, so a setCurrentCodecType call changes the
            // implementation used by the next recorder created.
            IEditorMuxerApi target = null;
            switch (currentCodecType) {
                case MEDIACODEC:
                    target = createMediaRecorder(message);
                    break;
                case FFMPEG:
                default:
                    target = createFFmpegRecorder(message);
                    break;
            }
            return (ENTITY) target;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {

            // invokeStaticMethod returns null in this generator, as in the other three generators
            // here.
            return null;
        }

        private IEditorMuxerApi createMediaRecorder(Object[] message) throws Exception {
            IEditorMuxerApi result = null;
            // The MediaCodec recorder needs only SDK 18, lower than the grabber and frame
            // threshold of 21. Below 18 it falls back to FFmpeg, but a failure is still reported
            // under the MediaRecorder name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = EntityGeneratorProtocol.generateEntity("MediaRecorder", message);
            } else {
                result = createFFmpegRecorder(message);
            }
            checkGeneratorAvailable(result, "MediaRecorder");
            return result;
        }

        private IEditorMuxerApi createFFmpegRecorder(Object[] message) throws Exception {
            IEditorMuxerApi result = null;
            result = EntityGeneratorProtocol.generateEntity("FFmpegRecorder", message);
            checkGeneratorAvailable(result, "FFmpegRecorder");
            return result;
        }
    }

    /**
     * 视频帧解码器生成器接口FFmpeg或MediaCodec生成器接口
     */
    private static class IGrabberEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] message) throws Exception {
            IGrabber target = null;
            switch (currentCodecType) {
                case MEDIACODEC:
                    target = createMediaGrabber(message);
                    break;
                case FFMPEG:
                default:
                    target = createFFmpegGrabber(message);
                    break;
            }
            return (ENTITY) target;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }

        private IGrabber createMediaGrabber(Object[] message) throws Exception {
            IGrabber result = null;
            // The MediaCodec grabber requires SDK 21; below that the FFmpeg grabber is created
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = EntityGeneratorProtocol.generateEntity("MediaGrabber", message);
            } else {
                result = createFFmpegGrabber(message);
            }
            checkGeneratorAvailable(result, "MediaGrabber");
            return result;
        }

        private IGrabber createFFmpegGrabber(Object[] message) throws Exception {
            IGrabber result = null;
            result = EntityGeneratorProtocol.generateEntity("FFmpegGrabber", message);
            checkGeneratorAvailable(result, "FFmpegGrabber");
            return result;
        }
    }

    /**
     * 视频帧生成器接口FFmpeg或MediaCodec生成器接口
     */
    private static class FrameEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] message) throws Exception {
            BaseFrame target = null;
            switch (currentCodecType) {
                case MEDIACODEC:
                    target = createMediaFrame(message);
                    break;
                case FFMPEG:
                default:
                    target = createFFmpegFrame(message);
                    break;
            }
            return (ENTITY) target;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }

        private BaseFrame createMediaFrame(Object[] message) throws Exception {
            BaseFrame result = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The MediaFrame is built with no arguments and then filled from message[0] only
                // when that slot holds a BaseFrame, so a null or missing slot yields an empty
                // frame.
                result = EntityGeneratorProtocol.generateEntity("MediaFrame", null);
                if (result != null && message != null && message.length >= 1 && message[0] instanceof BaseFrame) {
                    result.copyFrame((BaseFrame) message[0], true);
                }
            } else {
                result = createFFmpegFrame(message);
            }
            checkGeneratorAvailable(result, "MediaFrame");
            return result;
        }

        private BaseFrame createFFmpegFrame(Object[] message) throws Exception {
            // Unlike MediaFrame, the FFmpeg frame receives the argument array directly.
            BaseFrame target = EntityGeneratorProtocol.generateEntity("FFmpegFrame", message);
            checkGeneratorAvailable(target, "FFmpegFrame");
            return target;
        }
    }

    /**
     * 返回当前是否使用MediaCodec
     */
    private static class MediaCodecEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {
        /**
         * Answers whether MEDIACODEC is the current type, as a Boolean, rather than building an
         * entity.
         */
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] message) {
            Boolean result = false;
            switch (currentCodecType) {
                case MEDIACODEC:
                    result = true;
                    break;
                default:
                    break;
            }
            return (ENTITY) result;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) {
            return null;
        }
    }

    /**
     * 注册各类实体生成器
     */
    static class CodecGeneratorRegister implements IUnProguard {

        /**
         * Registration runs in this order and stops at the first exception, which is printed and
         * swallowed; for example, if the "grabber_frame" registration throws, "editor_muxer" and
         * "grabber" are never registered.
         */
        static void register() {
            try {
                EntityGeneratorProtocol.registerGenerator("grabber_codec", new MediaCodecEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("grabber_frame", new FrameEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("editor_muxer", new IMuxerEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("grabber",new IGrabberEntityGenerator());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 编解码枚举
     */
    public enum CodecType {
        /**
         * FFMPEG is the initial value of currentCodecType.
         */
        MEDIACODEC, FFMPEG
    }
}
