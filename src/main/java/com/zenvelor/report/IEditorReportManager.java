package com.zenvelor.report;

import com.zenvelor.report.bean.ImageRaw;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRaw;
import com.zenvelor.report.bean.VideoRawEditor;

/**
 * The implementation expects init to succeed before any setter that touches the report body.
 */
public interface IEditorReportManager {

    /**
     * 初始化
     */
    void init(String sdk_version);

    /**
     * 预设
     */
    void setVideoPreset(int videoWidth, int videoHeight, int videoBitrate, int audioBitrate,
                        int fps, int audioSampleRate, String video_mime, String audio_mime, int code_type);

    /**
     * 预设
     */
    void setVideoPreset(VideoPreset videoPreset);

    /**
     * 设置生成路径及时间
     * @param path
     * @param composite_time
     */
    void setVideoComposite(String path, long composite_time);
    /**
     * 视频图片素材
     * @param width
     * @param height
     * @param fileSize
     * @param mime_type
     */
    void addImageRaw(int width, int height, int fileSize, String mime_type);

    /**
     * The implementation ignores a null argument.
     */
    void addImageRaw(ImageRaw imageRaw);

    /**
     * 视频素材
     */
    void setVideoRaw(VideoRaw videoRaw);
    /**
     * Adds a prepared entry; the implementation ignores null.
     */
    void addVideoRaw(VideoRawEditor videoRaw);
    /**
     * 添加视频素材
     * @param duration 视频长度
     * @param orient 视频旋转角度
     * @param width 视频宽度
     * @param height 视频高度
     * @param video_bitrate 视频比特率
     * @param audio_bitrate 音频比特拎
     */
    void setVideoRaw(int width, int height, int orient, long duration, String url,
                     int video_bitrate, int audio_bitrate, int fps, int audio_sample_rate
            , String videoMime, String audioMime);
    /**
     * The implementation divides crop_duration by 1000 and passes both mime strings through
     * ReportUtils.
     */
    void addVideoRaw(int width, int height, int orient, long duration, String url,
                     int video_bitrate, int audio_bitrate, int fps, int audio_sample_rate
            , String videoMime, String audioMime, double preset_speed, int preset_orient, float crop_duration);

    /**
     * 操作
     * @param type 操作类型
     * @param action 操作
     */
    void setActions(String type, String action);

    //添加背音、伴音使用
    void setMusics(String musicUrl, float musicDuration);
    //设置音量
    void setEditorVolume(float musicVolume, float audioVolume);
    //设置显示模式
    void setEditorDisplayMode(int mode);
    //上报
    void report();
    //错误上报
    void reportError(int error_code, String error_msg);

    //释放资源
    void release();

}
