/*
 * Callback contract for the editor that covers the playback lifecycle and position, the start,
 * progress, result and cancel of an export, coded errors, an audio track start and a parsed JSON
 * configuration.
 */
package com.zenvelor.editor;

import org.json.JSONObject;

/**
 * 编辑器对外回调，全部在主线程上调用。
 */
public interface IEditorListener {

    void onPlayPrepared();

    void onPlayStarted();

    void onPlaying(long position);

    void onPlayFinished();

    void onPlayStopped();

    void onPlayPaused();

    void onPlayResumed();

    void onExportStarted();

    void onExporting(int percentage);

    /**
     * result中success表示是否成功，成功时videoSavePath为导出文件。
     */
    void onExportStopped(JSONObject result);

    void onExportCanceled();

    void onError(int code, String msg);

    void onAudioTrackStarted();

    void onJsonParsed(JSONObject json);
}
