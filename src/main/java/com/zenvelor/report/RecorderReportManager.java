/*
 * Collects report data for a recording session and sends it as one CompositeReport through
 * ReportUploadThread. The data covers a base message, the recording preset, the composite result
 * and a list of recorded sections. init creates the section list only when ReportDataManager
 * already has a base message; until then the section methods do nothing. Sections can be appended,
 * completed in place by index, or removed. report sends only if every part is set and at least one
 * section exists.
 */
package com.zenvelor.report;

import android.util.Log;

import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.ReportError;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPresetRecord;
import com.zenvelor.report.bean.VideoSection;
import com.zenvelor.report.message.CompositeReport;
import com.zenvelor.report.message.ErrorReport;

import java.util.LinkedList;
import java.util.List;

public class RecorderReportManager {

    private BaseMsg baseMsg;

    private VideoComposite composite;

    private VideoPresetRecord presetRecord;

    private LinkedList<VideoSection> sections;

    /**
     * Set only by a successful init.
     */
    private boolean initialized = false;

    public void init(String sdk_version) {
        if (ReportDataManager.getInstance().getBaseMsg() != null) {
            baseMsg = new BaseMsg(ReportDataManager.getInstance().getBaseMsg());
            if (baseMsg != null) {
                baseMsg.sdk_version = sdk_version;
            }
            sections = new LinkedList<>();

            initialized = true;
        }
    }

    /**
     * @param min_time              最小适配视频时长
     * @param max_time              视频刻度时长
     * @param record_device_rotate  当前手机旋转角度
     * @param videoWidth            视频宽度
     * @param videoHeight           视频高度
     * @param code_type             编码类型
     * @param videoBitrate          视频编码率
     * @param audioBitrate          音频编码率
     * @param fps                   帧率
     * @param audio_simple_rate     音频采样率
     * @param video_mime            视频编码模式 h264 h265
     * @param audio_mime            音频编码格式 mp3 aac
     */
    public void setVideoPreset(long min_time, long max_time, int record_device_rotate, int videoWidth, int videoHeight, int code_type, int videoBitrate, int audioBitrate,
                               int fps, int audio_simple_rate, String video_mime, String audio_mime) {
        presetRecord = new VideoPresetRecord();
        // Long division truncates: 15500 becomes 15 and 999 becomes 0.
        presetRecord.min_time = min_time / 1000;
        presetRecord.max_time = max_time / 1000;
        presetRecord.record_device_rotate = record_device_rotate;
        presetRecord.resolution = videoWidth + "*" + videoHeight;
        presetRecord.code_type = code_type;
        presetRecord.video_bitrate = videoBitrate;
        presetRecord.audio_bitrate = audioBitrate;
        presetRecord.fps = fps;
        presetRecord.audio_simple_rate = audio_simple_rate;
        presetRecord.video_mime = video_mime;
        presetRecord.audio_mime = audio_mime;
    }

    public void setVideoPreset(VideoPresetRecord videoPresetRecord) {
        // A null record is ignored, keeping any preset set before.
        if (videoPresetRecord != null)
            this.presetRecord = videoPresetRecord;
    }

    /**
     * 添加片段
     *
     * @param speed        速度
     * @param camera_side  摄像头方向
     * @param duration     片段时长
     * @param actions      片段操作
     * @param url          片段地址
     */
    public void addVideoSectionClip(float duration, float speed, int camera_side, String url, List<String> actions) {
        if (sections == null) return;
        VideoSection section = new VideoSection();
        section.duration = duration;
        section.speed = speed;
        section.url = url;
        section.camera_side = camera_side;
        section.actions = actions;
        sections.add(section);
    }

    public void addVideoSectionClip(int index, VideoSection item) {
        if (sections == null) return;
        // An index at or past the end adds item itself as a new section, so the field copies below
        // assign the object to itself. add(index) throws IndexOutOfBoundsException when index is
        // greater than the size, so only index == size appends.
        if (index >= sections.size()) {
            VideoSection videoSection = item;
            videoSection.speed = item.speed;
            videoSection.camera_side = item.camera_side;
            videoSection.composite_start_time = item.composite_start_time;
            videoSection.actions = item.actions;
            sections.add(index, videoSection);
        } else {
            // An existing index keeps the stored section's speed, side, start time and actions and
            // takes url, composite_end_time and duration from item. For example, calling twice
            // with index 0 on an empty list appends once and then completes that entry.
            VideoSection videoSection = sections.get(index);
            videoSection.url = item.url;
            videoSection.composite_end_time = item.composite_end_time;
            videoSection.duration = item.duration;
        }
    }

    public void deleteVideoSectionClip() {
        // Removes the last section; the list must not be empty, since remove(-1) throws
        // IndexOutOfBoundsException.
        if (sections != null)
            sections.remove(sections.size() - 1);
    }

    public void deleteVideoSectionClip(int index) {
        // Indexes at or past the end are ignored.
        if (sections != null && index < sections.size()) {
            sections.remove(index);
        }
    }


    /**
     * 同步设置视频生成信息
     *
     * @param path         视频目标路劲
     * @param compositMils 视频生成时间
     */
    public void setVideoComposite(String path, long compositMils) {
        composite = ReportUtils.resolverVideo(path);
        // A file that cannot be opened leaves composite null, which makes report() stop.
        if (composite != null) {
            // The float cast keeps the fraction, e.g. 2500 becomes 2.5.
            composite.elapsed_time = (float) compositMils / 1000;
        }
    }

    public void report() {
        if (!initialized) {
            Log.e("RecorderReportManager", "report: 上报模块未初始化");
            return;
        }

        if (baseMsg == null) {
            Log.e("RecorderReportManager", "report: BaseMsg为null");
            return;
        }

        if (composite == null) {
            Log.e("RecorderReportManager", "report: VideoComposite为null，没有传入生成信息");
            return;
        }

        if (presetRecord == null) {
            Log.e("RecorderReportManager", "report: VideoPresetRecord为null，没有传入预设信息");
            return;
        }

        // Unlike the editor report, this one also needs at least one section.
        if (sections.size() == 0) {
            Log.e("RecorderReportManager", "report: 没有视频录制片段信息");
            return;
        }

        CompositeReport report = new CompositeReport();
        report.setMsg(baseMsg);
        report.setComposite(composite);
        report.setVideoPreset(presetRecord);
        report.setSections(sections);
        // Message type 1 is the composite report; reportError sends type 2.
        ReportUploadThread.getInstance().send(1, report);
    }

    public void reportError(int error_code, String error_msg) {
        ReportError reportError = new ReportError(error_code, error_msg);
        ErrorReport errorReport = new ErrorReport();
        errorReport.setMsg(baseMsg);
        errorReport.setError(reportError);
        ReportUploadThread.getInstance().send(2, errorReport);
    }

    public void release() {
        // Releases the upload thread from ReportUploadThread.getInstance(), the same accessor
        // EditorReportManager sends through; this manager's own fields are left as they are.
        ReportUploadThread.getInstance().release();
    }

}
