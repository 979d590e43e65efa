/*
 * Decides whether a media file can be edited, based on the codec backend EditorCodecManager
 * currently reports. With MediaCodec every file is accepted without being opened. With FFmpeg the
 * file is opened with Android's MediaExtractor, and each track's MIME type is compared against the
 * small video and audio whitelists below.
 */
package com.zenvelor.editor;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

public class EditorUtils {

    /**
     * Compared by exact string equality, so a type with extra parameters or different case does
     * not match.
     */
    private static final String[] videoMimeTypes = new String[] {"video/avc", "video/mp4v-es"};

    private static final String[] audioMimeTypes = new String[] {"audio/mp4a-latm", "audio/mpeg"};

    /**
     * 是否支持解码
     * @param filepath 文件路径
     * @return true 支持，false 不支持
     */
    public static boolean isSupportCodec(String filepath) {
        boolean ret = false;
        // Any other codec type leaves ret false, so the file is reported as unsupported.
        if (EditorCodecManager.getCurrentCodecType() == EditorCodecManager.CodecType.MEDIACODEC) {
            //TODO 检测能否解码    目前暂时认为支持
            ret = true;
        } else if (EditorCodecManager.getCurrentCodecType() == EditorCodecManager.CodecType.FFMPEG){
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                mediaExtractor.setDataSource(filepath);
            } catch (IOException e) {
                e.printStackTrace();
                mediaExtractor.release();
                return false;
            }
            // Both flags start true, so a file with no audio track, or no video track, is not
            // rejected for that kind. Each track of a kind resets its flag, so with two video
            // tracks only the last one decides.
            boolean vFormatSupport = true;
            boolean aFormatSupport = true;
            for(int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                String mime = mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")){
                    vFormatSupport = false;
                    for(String temp : videoMimeTypes) {
                        if(temp.equals(mime)) {
                            vFormatSupport = true;
                        }
                    }
                }
                if(mime.startsWith("audio/")){
                    aFormatSupport = false;
                    for(String temp : audioMimeTypes) {
                        if(temp.equals(mime)) {
                            aFormatSupport = true;
                        }
                    }
                }
            }
            // Once the file is opened, the extractor is released only after every track format has been read.
            ret = aFormatSupport && vFormatSupport;
            mediaExtractor.release();
        }
        return ret;
    }
}
