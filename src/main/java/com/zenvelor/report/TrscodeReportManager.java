package com.zenvelor.report;

import android.util.Log;

import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.ImageRaw;
import com.zenvelor.report.bean.ReportError;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRaw;
import com.zenvelor.report.bean.VideoRawEditor;
import com.zenvelor.report.message.ErrorReport;
import com.zenvelor.report.message.RawReport;

/**
 * Collects the base, raw-source, preset and output information for one transcode and uploads it as
 * a single type 5 report.
 */
public class TrscodeReportManager implements IEditorReportManager {

    private BaseMsg baseMsg;
    private VideoRaw       raw;
    private VideoPreset preset;
    private VideoComposite composite;
    private boolean initialized = false;
    public TrscodeReportManager(){

    }

    /**
     * sdk初始化. @param sdk_version sdk 版本
     *
     */
    @Override
    public void init(String sdk_version) {
        // init takes effect only once the shared ReportDataManager holds a base message. Until
        // then, initialized stays false and report() logs and returns.
        if (ReportDataManager.getInstance().getBaseMsg() != null){
            // sdk_version is set on this new BaseMsg, not on the object returned by
            // ReportDataManager.
            baseMsg = new BaseMsg(ReportDataManager.getInstance().getBaseMsg());
            if (baseMsg != null) {
                baseMsg.sdk_version = sdk_version;
            }
            initialized = true;
        }
    }

    /**
     * 设置视频预设信息.
     *
     * @param width  视频的宽
     * @param height 视频的高
     * @param video_bitrate   视频的码率
     * @param audio_bitrate   音频的码率
     * @param frame_rate     视频的帧率
     * @param audio_sample_rate  音频的采样率
     * @param video_mime    视频的编码格式
     * @param audio_mime    音频的编码格式
     * @param code_type     当前的编码类型
     */
    @Override
    public void setVideoPreset(int width, int height, int video_bitrate, int audio_bitrate, int frame_rate,
                               int audio_sample_rate, String video_mime, String audio_mime, int code_type){
        // Each call replaces the earlier preset. Bitrates are kept as given, while setVideoRaw
        // divides them by 1000.
        preset = new VideoPreset();
        preset.resolution = width +"*"+height;
        preset.video_bitrate  = video_bitrate;
        preset.audio_bitrate  = audio_bitrate;
        preset.audio_simple_rate  = audio_sample_rate;
        preset.fps = frame_rate;
        preset.video_mime = video_mime;
        preset.audio_mime = audio_mime;
        preset.code_type = code_type;
    }

    /**
     * 设置视频预设信息.
     *
     * @param presetParamModel  预设参数对象
     **/
    @Override
    public void setVideoPreset(VideoPreset presetParamModel) {
        // Stored by reference; passing null clears the preset, and report() then refuses to send.
        this.preset = presetParamModel;
    }

    /**
     * 设置原始视频信息.
     *
     * @param width  视频的宽
     * @param height 视频的高
     * @param orient 视频的方向
     * @param duration     视频的持续时间，ms
     * @param url        视频的存储路径
     * @param video_bitrate   视频源文件的视频码率
     * @param audio_bitrate   视频源文件的音频码率
     * @param frame_rate     视频的帧率
     * @param audio_sample_rate  视频源文件的音频采样率
     * @param video_mime    视频的编码格式
     * @param audio_mime    音频的编码格式
     *
     * rawParams
     * resolution   视频宽高 720*1280
     * orient       视频方向
     * duration     视频时长
     * url          视频链接
     * video_bitrate    视频源文件视频码率
     * audio_bitrate    视频源文件音频码率
     * audio_sample_rate 视频源文件音频采样率
     * video_mime       视频格式 参考presetParams中的 video_mime
     * audio_mime       音频格式 参考presetParams中的 audio_mime
     */
    @Override
    public void setVideoRaw(int width, int height, int orient, long duration, String url,
                            int video_bitrate, int audio_bitrate, int frame_rate, int audio_sample_rate, String video_mime,
                            String audio_mime) {
        // Replaces any earlier raw info. Bitrates are integer-divided by 1000, e.g. 2,500,500
        // gives 2500, and MIME types become short names through ReportUtils.
        raw = new VideoRaw();
        raw.resolution = width + "*"+height;
        raw.orient = orient;
        raw.duration = duration;
        raw.url = url;
        raw.video_bitrate  = video_bitrate/1000;
        raw.audio_bitrate  = audio_bitrate/1000;
        raw.fps = frame_rate;
        raw.audio_sample_rate = audio_sample_rate;
        raw.video_mine = ReportUtils.getInterpretVideoMime(video_mime);
        raw.audio_mine = ReportUtils.getInterpretAudioMime(audio_mime);

    }

    /**
     * 设置原始视频信息.
     *
     * @param videoRaw  原始视频对象
     **/
    @Override
    public void setVideoRaw(VideoRaw videoRaw) {
        // A null argument is ignored and the previous raw info is kept, unlike
        // setVideoPreset(VideoPreset).
        if (videoRaw != null) {
            this.raw = videoRaw;
        }
    }

    /**
     * 添加视频信息.
     *
     * @param width  视频的宽
     * @param height 视频的高
     * @param orient 视频的方向
     * @param duration     视频原始的持续时间，裁剪前，ms
     * @param url        视频的存储路径
     * @param videoBitrate   视频源文件的视频码率
     * @param audioBitrate   视频源文件的音频码率
     * @param frameRate     视频的帧率
     * @param audioSampleRate  视频源文件的音频采样率
     * @param videoMime    视频的编码格式
     * @param audioMime    音频的编码格式
     * @param speed 视频的播放倍速
     * @param audioVolume 视频音量大小
     **/
    @Override
    public void addVideoRaw(int width, int height, int orient, long duration, String url, int videoBitrate,
                            int audioBitrate, int frameRate, int audioSampleRate, String videoMime,
                            String audioMime, double speed, int cropDuration, float audioVolume) {

    }

    @Override
    public void addImageRaw(int width, int height, int orient, String url) {

    }

    /**
     * 添加图片信息.
     *
     * @param rawImage  图片原始信息对象
     **/
    @Override
    public void addImageRaw(ImageRaw rawImage) {

    }

    /**
     * 添加视频信息.
     *
     * @param videoRaw 原始视频对象
     **/
    @Override
    public void addVideoRaw(VideoRawEditor videoRaw) {

    }

    /**
     * 视频可合成的动画，搞笑动画和gif字符串.
     *
     * @param edit 本地存储显示的视频和gif的序列化字符串
     * @param effect 本地存储显示的动画的序列化字符串
     **/
    @Override
    public void setActions(String edit, String effect) {

    }

    /**
     * 视频合成的音乐信息.
     *
     * @param musicUrl 音乐播放的网络链接
     * @param musicStartTime 音乐播放的开始时间
     **/
    @Override
    public void setMusics(String musicUrl, float musicStartTime) {

    }

    /**
     * 视频合并时原始视频和音乐的音量控制.
     *
     * @param rawVolume 原始视频的音量大小
     * @param musicVOlume 音乐的音量大小
     **/
    @Override
    public void setEditorVolume(float rawVolume, float musicVOlume) {

    }

    /**
     * 视频合并方向的控制.
     *
     * @param displayModel 视频合成的显示模式.
     **/
    @Override
    public void setEditorDisplayMode(int displayModel) {

    }

    /**
     * 视频合成的信息.
     *
     * @param compositeUrl 合成的视频的路径
     * @param elapsed_time 合成的视频耗时.ms
     **/
    @Override
    public void setVideoComposite(String compositeUrl, long elapsed_time) {
        // Reads the output file itself. A null url, or a file that cannot be opened, leaves
        // composite null, which makes report() stop.
        composite = ReportUtils.resolverVideo(compositeUrl);
        if (composite != null) {
            // Milliseconds become seconds, e.g. 3200 gives 3.2.
            composite.elapsed_time = elapsed_time/1000f;
        }
    }

    /**
     * 上报视频合成信息
     */
    @Override
    public void report() {
        // Nothing is sent unless init succeeded and the composite, preset and raw info are all
        // set; the first missing piece is logged.
        if(!initialized){
            Log.e("TrscodeReportManager", "report: 上报模块未初始化");
            return;
        }
        if(baseMsg == null){
            Log.e("TrscodeReportManager", "report: BaseMsg为null");
            return;
        }
        if(composite == null){
            Log.e("TrscodeReportManager", "report: VideoComposite为null，没有传入生成信息");
            return;
        }
        if(preset == null){
            Log.e("TrscodeReportManager", "report: VideoPreset为null，没有传入预设信息");
            return;
        }
        if(raw == null){
            Log.e("TrscodeReportManager", "report: 视频原始信息为null");
            return;
        }

        // The message type passed to send selects the transcode URL in ReportUploadThread.
        RawReport msg = new RawReport();
        msg.setMsg(baseMsg);
        msg.setVideoRaw(raw);
        msg.setVideoPreset(preset);
        msg.setComposite(composite);
        // 5: transcode report
        ReportUploadThread.getInstance().send(5,msg);
    }

    @Override
    public void reportError(int errorCode, String errorMsg) {
        // Unlike report(), this checks no state before sending; type 6 selects the transcode error
        // URL.
        ReportError error = new ReportError(errorCode,errorMsg);
        ErrorReport msg = new ErrorReport();

        msg.setMsg(baseMsg);
        msg.setError(error);
        // 6: transcode error report
        ReportUploadThread.getInstance().send(6, msg);
    }

    @Override
    public void release() {
        // The upload thread is shared, so this also drops reports queued by any other manager.
        ReportUploadThread.getInstance().release();
    }
}
