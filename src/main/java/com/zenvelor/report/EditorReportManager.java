/*
 * Collects report data for an editing session and sends it as one EditReport through
 * ReportUploadThread. The data covers a base message, the preset, the composite result, source
 * videos and images, and user actions. init must succeed first: it needs a BaseMsg from
 * ReportDataManager, and it creates the EditReport that setMusics, setEditorVolume,
 * setEditorDisplayMode and report write into. report sends only when the base message, composite
 * and preset are all set. Each setter replaces its value, while the add methods append. release
 * empties and drops the lists, so it should be the last call.
 */
package com.zenvelor.report;

import android.util.Log;

import com.zenvelor.report.bean.ActionBean;
import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.ImageRaw;
import com.zenvelor.report.bean.ReportError;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRaw;
import com.zenvelor.report.bean.VideoRawEditor;
import com.zenvelor.report.message.ErrorReport;
import com.zenvelor.report.message.EditReport;

import java.util.LinkedList;

/**
 * 上报数据接口
 */

public class EditorReportManager implements IEditorReportManager {

    private BaseMsg baseMsg;

    private EditReport editorReport;

    private LinkedList<VideoRawEditor> videoRaws = new LinkedList<>();

    private LinkedList<ImageRaw> imageRaws = new LinkedList<>();

    private VideoComposite videoComposite;

    private VideoPreset videoPreset;

    private LinkedList<ActionBean> actions = new LinkedList<>();

    private boolean hasWatermark = false;

    private boolean hasGifMask = false;

    /**
     * Set only by a successful init; report() checks it first.
     */
    private boolean initialized = false;

    public void init(String sdk_version) {
        // When ReportDataManager has no base message yet, nothing here is set and initialized
        // stays false, so report() only logs and returns.
        if (ReportDataManager.getInstance().getBaseMsg() != null) {
            // sdk_version is written to this newly built object, not to the one ReportDataManager
            // holds.
            baseMsg = new BaseMsg(ReportDataManager.getInstance().getBaseMsg());
            if (baseMsg != null) {
                baseMsg.sdk_version = sdk_version;
            }
            editorReport = new EditReport();

            initialized = true;
        }
    }

    public void setVideoPreset(int videoWidth, int videoHeight, int videoBitrate, int audioBitrate,
                               int fps, int audioSampleRate, String video_mime, String audio_mime, int code_type) {
        videoPreset = new VideoPreset();
        // Resolution is stored as a width*height string, e.g. 1280 and 720 give "1280*720".
        videoPreset.resolution = videoWidth + "*" + videoHeight;
        videoPreset.video_bitrate = videoBitrate;
        videoPreset.audio_bitrate = audioBitrate;
        videoPreset.audio_simple_rate = audioSampleRate;
        videoPreset.fps = fps;
        videoPreset.video_mime = video_mime;
        videoPreset.audio_mime = audio_mime;
        videoPreset.code_type = code_type;
    }

    public void setVideoPreset(VideoPreset videoPreset) {
        this.videoPreset = videoPreset;
    }

    /**
     * 同步设置视频生成信息
     *
     * @param path         视频目标路劲
     * @param compositMils 视频生成时间
     */
    public void setVideoComposite(String path, long compositMils) {
        videoComposite = ReportUtils.resolverVideo(path);
        // A file that cannot be opened leaves videoComposite null, which makes report() stop.
        if (videoComposite != null) {
            // The float cast keeps the fraction: 2500 becomes 2.5, not 2.
            videoComposite.elapsed_time = (float) compositMils / 1000;
        }
    }

    /**
     * @param width     原图宽
     * @param height    原图高
     * @param fileSize  原图大小
     * @param mime_type 原图格式
     */
    public void addImageRaw(int width, int height, int fileSize, String mime_type) {
        ImageRaw imageRaw = new ImageRaw(width + "*" + height, fileSize, mime_type);
        imageRaws.add(imageRaw);
    }

    public void addImageRaw(ImageRaw imageRaw) {
        // Null beans are ignored, and so is any call after release() has nulled the list.
        if (imageRaws != null && imageRaw != null)
            imageRaws.add(imageRaw);
    }

    public void setVideoRaw(VideoRaw raw) {
    }

    /**
     * @param duration      视频长度
     * @param orient        视频旋转角度
     * @param width         视频宽度
     * @param height        视频高度
     * @param video_bitrate 视频比特率
     * @param audio_bitrate 音频比特拎
     */
    public void setVideoRaw(int width, int height, int orient, long duration, String url,
                            int video_bitrate, int audio_bitrate, int fps, int audio_sample_rate
            , String videoMime, String audioMime) {
    }

    /**
     * @param duration      视频长度
     * @param orient        视频旋转角度
     * @param width         视频宽度
     * @param height        视频高度
     * @param video_bitrate 视频比特率
     * @param audio_bitrate 音频比特拎
     * @param videoMime     h264,h265
     * @param audioMime     mp3, aac
     * @param fps           帧率
     * @param crop_duration 裁剪时长
     */
    public void addVideoRaw(int width, int height, int orient, long duration, String url,
                            int video_bitrate, int audio_bitrate, int fps, int audio_simple_rate
            , String videoMime, String audioMime, double preset_speed, int preset_orient, float crop_duration) {
        VideoRawEditor videoRawEditor = new VideoRawEditor();
        videoRawEditor.resolution = width + "*" + height;
        videoRawEditor.video_bitrate = video_bitrate;
        videoRawEditor.audio_bitrate = audio_bitrate;
        // The mime strings are stored as ReportUtils converts them, not as passed in.
        videoRawEditor.video_mine = ReportUtils.getInterpretVideoMime(videoMime);
        videoRawEditor.audio_mine = ReportUtils.getInterpretAudioMime(audioMime);
        videoRawEditor.fps = fps;
        videoRawEditor.audio_sample_rate = audio_simple_rate;
        videoRawEditor.orient = orient;
        videoRawEditor.duration = duration;
        videoRawEditor.url = url;
        videoRawEditor.preset_speed = preset_speed;
        videoRawEditor.preset_orient = preset_orient;
        // Float division, so a crop_duration of 1500 is stored as 1.5.
        videoRawEditor.crop_duration = crop_duration / 1000;
        videoRaws.add(videoRawEditor);
    }

    public void addVideoRaw(VideoRawEditor videoRaw) {
        if (videoRaws != null && videoRaw != null) {
            videoRaws.add(videoRaw);
        }
    }

    /**
     * 记录操作过程，多次操作需单独记录此方法
     *
     * @param type   操作类型
     * @param action 操作
     */
    public void setActions(String type, String action) {

        // Only these exact type names raise the flags, which report() turns into 0/1 values.
        if ("WatermarkAction".equals(type)) {
            hasWatermark = true;
        }
        if ("GifMaskAction".equals(type)) {
            hasGifMask = true;
        }

        // Every call appends, so repeated actions are kept in order as separate entries.
        ActionBean actionBean = new ActionBean(type, action);
        actions.add(actionBean);
    }

    public void setMusics(String url, float scale) {
        // Writes straight into the EditReport built by init, so these three setters need init to
        // have succeeded.
        editorReport.setLabel(url);
        editorReport.setScale(scale);
    }

    public void setEditorVolume(float noiseVolume, float musicVolume) {
        editorReport.setOffset(noiseVolume);
        editorReport.setQuality(musicVolume);
    }

    public void setEditorDisplayMode(int mode) {
        editorReport.setLevel(mode);
    }

    public void report() {
        if (!initialized) {
            Log.e("EditorReportManager", "report: 上报模块未初始化");
            return;
        }

        if (baseMsg == null) {
            Log.e("EditorReportManager", "report: BaseMsg为null");
            return;
        }

        if (videoComposite == null) {
            Log.e("EditorReportManager", "report: VideoComposite为null，没有传入生成信息");
            return;
        }

        if (videoPreset == null) {
            Log.e("EditorReportManager", "report: VideoPreset为null，没有传入预设信息");
            return;
        }

        editorReport.setMsg(baseMsg);
        editorReport.setComposite(videoComposite);
        editorReport.setVideoPreset(videoPreset);
        editorReport.setImages(imageRaws);
        // Mode is the number of images added, e.g. two addImageRaw calls give 2.
        editorReport.setMode(imageRaws.size());
        editorReport.setRawEditors(videoRaws);
        editorReport.setActions(actions);
        // 0 when any WatermarkAction was recorded, otherwise 1; the GifMaskAction flag sets the
        // frame rate field the same way.
        editorReport.setBitrate(hasWatermark ? 0 : 1);
        editorReport.setFrameRate(hasGifMask ? 0 : 1);

        // Message type 3 marks edit reports; reportError uses 4, and RecorderReportManager uses 1
        // and 2.
        ReportUploadThread.getInstance().send(3, editorReport);
    }

    public void reportError(int error_code, String error_msg) {
        ReportError reportError = new ReportError(error_code, error_msg);
        ErrorReport errorReport = new ErrorReport();
        // baseMsg is whatever init set, which is null if init found no shared base message.
        errorReport.setMsg(baseMsg);
        errorReport.setError(reportError);
        ReportUploadThread.getInstance().send(4, errorReport);
    }

    public void release() {
        // The lists become null after this, so only the bean overloads of addImageRaw and
        // addVideoRaw still return quietly.
        editorReport = null;
        videoRaws.clear();
        videoRaws = null;
        imageRaws.clear();
        imageRaws = null;
        actions.clear();
        actions = null;
    }
}
