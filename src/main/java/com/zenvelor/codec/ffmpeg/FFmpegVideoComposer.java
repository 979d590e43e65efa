/*
 * Concatenates several video files into one output file with a rotation applied, behind
 * BaseVideoComposer. The constructor stores the inputs and turns the rotation into text,
 * EntityGenerator builds an instance from a generic argument array, and compose hands everything
 * to FFmpegClip.stitchVideosWithRotate.
 */
package com.zenvelor.codec.ffmpeg;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.recorder.BaseVideoComposer;

/**
 * 基于ffmpeg 的视频合成器。
 * Description : 使用ffmpeg进行拼接视频实现
 */

public class FFmpegVideoComposer extends BaseVideoComposer {
    public static final String NAME = "FFmpegVideoComposer";
    private String mOutPath;
    private String mRotation;
    private String[] mVideoArrays;
    public FFmpegVideoComposer(String[] videoArrays,String outPath, int rotation) {
        this.mVideoArrays = videoArrays;
        this.mOutPath = outPath;
        // Stored as decimal text, for example 90 becomes "90", the form the stitch call takes.
        this.mRotation = rotation+"";
    }

    public static class EntityGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            ENTITY entity = null;
            // A null array or one with fewer than three entries yields null rather than throwing;
            // args[2] must be an Integer, which is unboxed to int.
            if (args != null && args.length >= 3) {
                entity = (ENTITY) new FFmpegVideoComposer(
                        (String[]) args[0],
                        (String) args[1],
                        (Integer)args[2]
                );
            }
            return entity;
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] obj) throws Exception {
            return null;
        }
    }
    @Override
    public boolean compose() {
        FFmpegClip.stitchVideosWithRotate(mVideoArrays,
                mOutPath,mRotation);
        // Reports true once the stitch call returns, so only an exception from that call reaches
        // the caller as a failure.
        return true;
    }

}
