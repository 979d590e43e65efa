/*
 * Chooses which recorder family (FFMPEG, SIMPLE, SOFT or HARD) is used and creates its frames,
 * muxers and composers through EntityGeneratorProtocol. register installs four generators under
 * the keys recorder_codec, recorder_frame, recorder_muxer and recorder_composer, and the static
 * getters look those keys up. Each generator reads the shared static codecType at call time to
 * pick a concrete class by name, so changing the type affects only objects created afterwards.
 * HARD falls back to FFmpeg classes below API 18, and a missing implementation mostly surfaces as
 * CodeMessageException 8454912.
 */
package com.zenvelor.recorder;

import android.os.Build;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IUnProguard;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.recorder.BaseVideoComposer;
import com.zenvelor.core.recorder.IRecorderMuxerApi;
import com.zenvelor.core.util.LogUtils;

public class RecorderCodecManager {

    /**
     * Read by every generator on each call; stays FFMPEG until setCurrentCodecType changes it.
     */
    private static CodecType codecType = CodecType.FFMPEG;
    /**
     * Becomes true once register returns, even if a registration inside it threw, since those
     * exceptions are caught and printed.
     */
    private static boolean registered = false;

    /**
     * Must run before getFrame, getRecorder, getComposer or getCurrentAudioType, which look up the
     * generators it installs.
     */
    public static void register() {
        CodecGeneratorRegister.register();
        registered = true;
    }

    public static boolean isRegisted() {
        return registered;
    }

    /**
     * 设置当前的编解码类型
     */
    public static CodecType setCurrentCodecType(CodecType type) {
        // HARD below API 18 (JELLY_BEAN_MR2) is stored as FFMPEG, so the returned value, not the
        // argument, is the type in effect. For example, HARD on API 17 returns FFMPEG.
        if (type == CodecType.HARD && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codecType = CodecType.FFMPEG;
        } else {
            codecType = type;
        }
        LogUtils.d("RecorderCodecManager", "set codecType = " + codecType);
        return codecType;
    }

    /**
     * 获取当前的 编解码类型
     */
    public static CodecType getCurrentCodecType() {
        return codecType;
    }

    /**
     * 获取当前的 Muxer 名称
     */
    public static String getCurrentMuxerName() {
        // Maps the stored type to a generator class name. setCurrentCodecType has already turned
        // an unsupported HARD into FFMPEG.
        switch (codecType) {
            case HARD:
                return "HardRecorder";
            case SOFT:
                return "SoftRecorder";
            case SIMPLE:
                return "SimpleRecorder";
            case FFMPEG:
            default:
                return "FFmpegRecorder";
        }
    }

    /**
     * 获取当前的 Frame 名称
     */
    public static String getCurrentFrameName() {
        switch (codecType) {
            case HARD:
                return "HardCodecFrame";
            case SOFT:
                return "SoftCodecFrame";
            case SIMPLE:
                return "OSSimpleFrame";
            case FFMPEG:
            default:
                return "FFmpegFrame";
        }
    }

    /**
     * 创建一个 Frame
     */
    public static BaseFrame getFrame() throws Exception {
        // A one-element array holding null gives generators a params.length of 1 with no source
        // frame, so nothing is copied.
        return EntityGeneratorProtocol.getGenerator("recorder_frame").generateEntity(new Object[] { null });
    }

    /**
     * 创建一个 Frame
     */
    public static BaseFrame getFrame(BaseFrame data) throws Exception {
        // When data is a BaseFrame, the new frame is filled from it by copyFrame(data, true).
        return EntityGeneratorProtocol.getGenerator("recorder_frame").generateEntity(new Object[] { data });
    }

    /**
     * 获取支持的音频类型
     */
    public static int getCurrentAudioType() throws Exception {
        // Routed to MuxerEntityGenerator.invokeStaticMethod. The int cast unboxes the result, so a
        // null result throws NullPointerException.
        return (int) EntityGeneratorProtocol.getGenerator("recorder_muxer").invokeStaticMethod("getSupportAudioType", null);
    }

    /**
     * 创建一个合成器
     */
    public static BaseVideoComposer getComposer(String[] srcPaths, String outputPath, int orientation) throws Exception {
        // The slot order srcPaths, outputPath, orientation is passed unchanged to the composer
        // class.
        Object[] params = new Object[] { srcPaths, outputPath, orientation };
        return EntityGeneratorProtocol.getGenerator("recorder_composer").generateEntity(params);
    }

    /**
     * 创建一个复用编码器
     */
    public static IRecorderMuxerApi getRecorder(BaseRecorder.InfoEvents infoEvents,
                                                BaseRecorder.ErrorEvents errorEvents,
                                                String videoPath,
                                                int outputWidth,
                                                int outputHeight,
                                                int audioChannels,
                                                int frameRate,
                                                int videoBitrate,
                                                int videoQuality,
                                                int videoCodec,
                                                int audioCodec,
                                                int sampleAudioRateInHz,
                                                int deviceOrient,
                                                int maxDuration,
                                                int colorFormat
                                                ) throws Exception {
        // Slot positions are the contract with each recorder generator.
        // SimpleRecorderEntityGenerator reads them by index (slot 2 is the path, 12 is
        // deviceOrient, 13 is maxDuration), so inserting or reordering entries here changes what
        // recorders receive.
        Object[] params = new Object[] {
                infoEvents,
                errorEvents,
                videoPath,
                outputWidth,
                outputHeight,
                audioChannels,
                frameRate,
                videoBitrate,
                videoQuality,
                videoCodec,
                audioCodec,
                sampleAudioRateInHz,
                deviceOrient,
                maxDuration,
                colorFormat
        };
        return EntityGeneratorProtocol.getGenerator("recorder_muxer").generateEntity(params);
    }

    /**
     * 判断是否可用，否则抛出异常
     */
    private static void checkAvailable(Object instance, String clsName) throws CodeMessageException {
        if (instance == null) {
            throw new CodeMessageException(8454912, "未找到" + clsName + "注册信息，请检查是否调用了对应类型注册器");
        }
        if (codecType == CodecType.HARD && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new CodeMessageException(8454912, "Android OS 小于 JELLY_BEAN（18），不支持硬编码");
        }
    }

    /**
     * 实体生成器，获取系统版本号生成对应的 Generator，并对其生成的实例进行判空验证
     */
    private static class FrameEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            BaseFrame entity;
            // SIMPLE yields null without an availability check, so getFrame returns null in that
            // mode. Every other branch throws if its class is missing.
            switch (codecType) {
                case FFMPEG:
                    entity = ffmpegFrame(params);
                    break;
                case SOFT:
                    entity = softFrame(params);
                    break;
                case HARD:
                    entity = hardFrame(params);
                    break;
                case SIMPLE:
                    entity = null;
                    break;
                default:
                    entity = ffmpegFrame(params);
                    break;
            }
            return (ENTITY) entity;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            return null;
        }

        private BaseFrame hardFrame(Object[] params) throws Exception {
            BaseFrame frame;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                frame = EntityGeneratorProtocol.generateEntity("HardCodecFrame", null);
                // Copying happens only when the first slot holds a BaseFrame; the null placeholder
                // from getFrame() skips it.
                if (frame != null && params != null && params.length >= 1 && params[0] instanceof BaseFrame) {
                    frame.copyFrame((BaseFrame) params[0], true);
                }
            } else {
                // Below API 18 an FFmpeg frame is used instead, still checked under the
                // HardCodecFrame label.
                frame = ffmpegFrame(params);
            }
            checkAvailable(frame, "HardCodecFrame");
            return frame;
        }

        private BaseFrame ffmpegFrame(Object[] params) throws Exception {
            BaseFrame frame = EntityGeneratorProtocol.generateEntity("FFmpegFrame", null);
            if (frame != null && params != null && params.length >= 1 && params[0] instanceof BaseFrame) {
                frame.copyFrame((BaseFrame) params[0], true);
            }
            checkAvailable(frame, "FFmpegFrame");
            return frame;
        }

        private BaseFrame softFrame(Object[] params) throws Exception {
            BaseFrame frame = EntityGeneratorProtocol.generateEntity("SoftCodecFrame", null);
            if (frame != null && params != null && params.length >= 1 && params[0] instanceof BaseFrame) {
                frame.copyFrame((BaseFrame) params[0], true);
            }
            checkAvailable(frame, "SoftCodecFrame");
            return frame;
        }
    }

    private static class ComposerEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            BaseVideoComposer entity;
            // Only FFMPEG and HARD have composers; SOFT and SIMPLE throw 8454912.
            switch (codecType) {
                case FFMPEG:
                    entity = ffmpegComposer(params);
                    break;
                case SOFT:
                    throw new CodeMessageException(8454912, "SOFT 类型不提供Composer合成器");
                case HARD:
                    entity = hardComposer(params);
                    break;
                case SIMPLE:
                    throw new CodeMessageException(8454912, "SIMPLE 类型不提供Composer合成器");
                default:
                    entity = ffmpegComposer(params);
                    break;
            }
            return (ENTITY) entity;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            return null;
        }

        private BaseVideoComposer ffmpegComposer(Object[] params) throws Exception {
            // The params from getComposer go to FFmpegVideoComposer untouched.
            BaseVideoComposer composer = EntityGeneratorProtocol.generateEntity("FFmpegVideoComposer", params);
            checkAvailable(composer, "FFmpegVideoComposer");
            return composer;
        }

        private BaseVideoComposer hardComposer(Object[] params) throws Exception {
            BaseVideoComposer composer;
            // Same API 18 fallback as hardFrame, still checked under the HardVideoComposer label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                composer = EntityGeneratorProtocol.generateEntity("HardVideoComposer", params);
            } else {
                composer = ffmpegComposer(params);
            }
            checkAvailable(composer, "HardVideoComposer");
            return composer;
        }

    }

    private static class MuxerEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            IRecorderMuxerApi entity;
            switch (codecType) {
                case FFMPEG:
                    entity = ffmpegMuxer(params);
                    break;
                case SOFT:
                    entity = softMuxer(params);
                    break;
                case HARD:
                    entity = hardMuxer(params);
                    break;
                case SIMPLE:
                    entity = simpleMuxer(params);
                    break;
                default:
                    entity = ffmpegMuxer(params);
                    break;
            }
            return (ENTITY) entity;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            // Handles only getSupportAudioType and returns null for any other name. It fetches the
            // generator registered under the implementation's class name (HardRecorder only from
            // API 18, otherwise FFmpegRecorder), fails with 8454912 if none exists, and forwards
            // the call with null params.
            if ("getSupportAudioType".equals(methodName)) {
                String prefix = "FFmpegRecorder";
                EntityGeneratorProtocol.EntityGenerator generator;
                switch (codecType) {
                    case FFMPEG:
                        generator = EntityGeneratorProtocol.getGenerator("FFmpegRecorder");
                        break;
                    case SOFT:
                        generator = EntityGeneratorProtocol.getGenerator("SoftRecorder");
                        break;
                    case HARD:
                        prefix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "HardRecorder" : prefix;
                        generator = EntityGeneratorProtocol.getGenerator(prefix);
                        break;
                    case SIMPLE:
                        generator = EntityGeneratorProtocol.getGenerator("SimpleRecorder");
                        break;
                    default:
                        generator = EntityGeneratorProtocol.getGenerator("FFmpegRecorder");
                        break;
                }
                // The error text names the enum constant, e.g. HARD, rather than a class.
                checkAvailable(generator, String.valueOf(codecType));
                return (RESULT) generator.invokeStaticMethod("getSupportAudioType", null);
            }
            return null;
        }

        private IRecorderMuxerApi ffmpegMuxer(Object[] params) throws Exception {
            // The params go unchanged to the named class, so the slot layout set by getRecorder
            // must match its constructor.
            IRecorderMuxerApi muxer = EntityGeneratorProtocol.generateEntity("FFmpegRecorder", params);
            checkAvailable(muxer, "FFmpegRecorder");
            return muxer;
        }

        private IRecorderMuxerApi softMuxer(Object[] params) throws Exception {
            IRecorderMuxerApi muxer = EntityGeneratorProtocol.generateEntity("SoftRecorder", params);
            checkAvailable(muxer, "SoftRecorder");
            return muxer;
        }

        private IRecorderMuxerApi hardMuxer(Object[] params) throws Exception {
            IRecorderMuxerApi muxer;
            // Below API 18 the FFmpeg recorder is built from the same params, still checked under
            // the HardRecorder label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                muxer = EntityGeneratorProtocol.generateEntity("HardRecorder", params);
            } else {
                muxer = ffmpegMuxer(params);
            }
            checkAvailable(muxer, "HardRecorder");
            return muxer;
        }

        private IRecorderMuxerApi simpleMuxer(Object[] params) throws Exception {
            IRecorderMuxerApi muxer = EntityGeneratorProtocol.generateEntity("SimpleRecorder", params);
            checkAvailable(muxer, "SimpleRecorder");
            return muxer;
        }
    }

    private static class MediaCodecEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) {
            // Tells callers whether hardware codecs are selected: true only for HARD, while every
            // other type falls through the switch and stays false.
            Boolean entity = false;
            switch (codecType) {
                case HARD:
                    entity = true;
                    break;
            }
            return (ENTITY) entity;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) {
            return null;
        }
    }

    /**
     * A failing registration is printed and swallowed; generators registered before it stay in
     * place, and the later ones are skipped.
     */
    static class CodecGeneratorRegister implements IUnProguard {

        /**
         * 注册实例的生成器
         */
        static void register() {
            try {
                EntityGeneratorProtocol.registerGenerator("recorder_codec", new MediaCodecEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("recorder_frame", new FrameEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("recorder_muxer", new MuxerEntityGenerator());
                EntityGeneratorProtocol.registerGenerator("recorder_composer", new ComposerEntityGenerator());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FFMPEG is the default and the substitute for HARD below API 18.
     */
    public enum CodecType {
        FFMPEG, SIMPLE, SOFT, HARD
    }
}
