/*
 * Shares one video compression job per source path among all callers. startCompress records a
 * listener list for the path and, only for the first caller, submits a job to a single-thread
 * executor; later callers for that path join the list. The job runs compressVideo while holding
 * the class monitor, then waits on that monitor until the wrapping listener marks it finished on
 * success or on a counted error, so exports run one after another. The wrapper passes results to
 * every listener in listenerMap and clears the editors, futures and listener entries for the path.
 * cancelCompress removes one listener and, when none remain, cancels the job and stops and
 * releases its editor.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.common.gmacs.core.MediaToolManager;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;
import com.zenvelor.editor.Editor;
import com.zenvelor.editor.ExportConfig;
import com.zenvelor.editor.IEditorListener;
import com.zenvelor.timeline.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VideoTransCodingCompressUtil implements MediaToolManager.VideoCompressProxy {
    private final String logTag = VideoTransCodingCompressUtil.class.getSimpleName();
    private Context context;
    /**
     * Holds the Editor for each source path while its export is in progress. compressVideo does
     * nothing for a path already present here.
     */
    private final ConcurrentHashMap<String, Editor> editors = new ConcurrentHashMap<>();
    /**
     * A plain HashMap that is only read or changed while holding its own monitor. Whether a path
     * is a key decides if startCompress submits a new job or only adds a listener.
     */
    private final HashMap<String, List<MediaToolManager.VideoCompressListener>> listenerMap = new HashMap<>();
    /**
     * Holds the future of each submitted job, so cancelCompress can interrupt the worker that is
     * waiting for that path.
     */
    private final ConcurrentHashMap<String, Future<?>> futures = new ConcurrentHashMap<>();
    /**
     * Core size 0, maximum 1 and an unbounded queue mean queued jobs run one at a time on at most
     * one thread, which ends after 5 idle seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1,
            5L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());


    public VideoTransCodingCompressUtil(Context context) {
        this.context = context;
    }

    @Override
    public void cancelCompress(final String videoPath, MediaToolManager.VideoCompressListener listener) {
        // Uses the same lock as startCompress and the result callbacks, so a cancel can't
        // interleave with a listener being added or with results being sent out.
        synchronized (listenerMap) {
            List<MediaToolManager.VideoCompressListener> listeners = listenerMap.get(videoPath);
            if (listeners == null) {
                return;
            }
            // Removes only this caller's listener. Other callers of the same path keep getting
            // callbacks, and the job stops only when the list becomes empty.
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                listenerMap.remove(videoPath);
                // cancel(true) interrupts a worker blocked in wait, which ends its wait loop
                // through the InterruptedException. Because the listener entry is removed first,
                // any later callbacks for this path find no listeners.
                Future<?> future = futures.remove(videoPath);
                if (future != null) {
                    future.cancel(true);
                }
                Editor editor = editors.remove(videoPath);
                if (editor != null) {
                    editor.stop();
                    editor.release();
                }
            }
        }
    }

    @Override
    public void startCompress(final String videoPath, final MediaToolManager.VideoCompressListener listener) {
        synchronized (listenerMap) {
            // Only the first caller for a path starts a job. Calls made while it runs share its
            // result, with no second export.
            if (!listenerMap.containsKey(videoPath)) {
                List<MediaToolManager.VideoCompressListener> listeners = new ArrayList<>();
                listeners.add(listener);
                listenerMap.put(videoPath, listeners);
                // Submitted and stored in futures while still holding the listenerMap lock, so a
                // cancelCompress that follows always finds the future.
                Future<?> future = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The class monitor is what the wait below blocks on, and what the
                        // callbacks notify.
                        synchronized (VideoTransCodingCompressUtil.class) {
                           // A one-element array lets the anonymous listener set the flag that the
                           // enclosing wait loop reads.
                           final boolean[] finished = {false};
                           compressVideo(videoPath, new MediaToolManager.VideoCompressListener() {
                               @Override
                               public void onSuccess(String compressedVideoPath) {
                                   GLog.d(logTag, "onSuccess:" + compressedVideoPath);
                                   finished[0] = true;
                                   // Releases the editor and drops the future before telling the
                                   // listeners, so a new startCompress that a listener makes for
                                   // this path starts clean.
                                   Editor editor = editors.remove(videoPath);
                                   if (editor != null) {
                                       editor.release();
                                   }
                                   futures.remove(videoPath);
                                   synchronized (listenerMap) {
                                       List<MediaToolManager.VideoCompressListener> listeners = listenerMap.get(videoPath);
                                       if (listeners != null) {
                                           for (MediaToolManager.VideoCompressListener listener : listeners) {
                                               listener.onSuccess(compressedVideoPath);
                                           }
                                       }
                                       // Removing the entry makes the next startCompress for this
                                       // path submit a fresh job rather than join a finished one.
                                       listenerMap.remove(videoPath);
                                   }
                                   synchronized (VideoTransCodingCompressUtil.class) {
                                       VideoTransCodingCompressUtil.class.notifyAll();
                                   }
                               }

                               @Override
                               public void onError(int errorCode) {
                                   // Error 1003 returns early: finished stays false, the worker
                                   // keeps waiting and no listener is told.
                                   if (errorCode == 1003) {
                                       return;
                                   }
                                   GLog.d(logTag, "onError:" + errorCode);
                                   // Must be set before notifyAll, or the woken worker sees false
                                   // and waits again.
                                   finished[0] = true;
                                   Editor editor = editors.remove(videoPath);
                                   if (editor != null) {
                                       editor.release();
                                   }
                                   futures.remove(videoPath);
                                   synchronized (listenerMap) {
                                       List<MediaToolManager.VideoCompressListener> listeners = listenerMap.get(videoPath);
                                       if (listeners != null) {
                                           for (MediaToolManager.VideoCompressListener listener : listeners) {
                                               listener.onError(errorCode);
                                           }
                                       }
                                       listenerMap.remove(videoPath);
                                   }
                                   synchronized (VideoTransCodingCompressUtil.class) {
                                       VideoTransCodingCompressUtil.class.notifyAll();
                                   }
                               }

                               @Override
                               public void onProgressChanged(int progress) {
                                   // Progress only reaches the callers still registered at the
                                   // time, so a cancelled listener gets no more updates.
                                   synchronized (listenerMap) {
                                       List<MediaToolManager.VideoCompressListener> listeners = listenerMap.get(videoPath);
                                       if (listeners != null) {
                                           for (MediaToolManager.VideoCompressListener listener : listeners) {
                                               listener.onProgressChanged(progress);
                                           }
                                       }
                                   }
                               }
                           });
                            try {
                                // The loop checks finished again after each wakeup. If a callback
                                // already ran before this point, the flag is true and the worker
                                // doesn't wait. Waiting releases the class monitor, which lets
                                // callbacks on other threads enter it to notify.
                                while (!finished[0]) {
                                    VideoTransCodingCompressUtil.class.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                futures.put(videoPath, future);
            } else {
                listenerMap.get(videoPath).add(listener);
            }
        }
    }

    private void compressVideo(String videoPath, MediaToolManager.VideoCompressListener videoCompressListener) {
        try {
            // When an editor already exists for the path, this method starts nothing and calls no
            // callback.
            if (!editors.containsKey(videoPath)) {
                File video = new File(videoPath);
                Log.d(logTag, "file = " + videoPath + "转码前大小=====" + video.length());
                startTime = System.currentTimeMillis();
                // Registers the source under the fixed id "#1", so each export reuses that same
                // id.
                ResourceManager.getInstance().registerVideo("#1", videoPath);
                // The anonymous ExportListener turns export callbacks into VideoCompressListener
                // calls. Only the export-related overrides do anything.
                Editor editor = new Editor(context, null, null, new ExportListener() {
                    @Override
                    public void onError(int code, String msg) {
                        Log.d(logTag, "onError i " + code + "   "+ msg);
                        if (videoCompressListener != null) {
                            videoCompressListener.onError(code);
                        }
                    }

                    @Override
                    public void onExportCanceled() {
                        Log.d(logTag, "   ==== onExportCanceled ==== ");
                        super.onExportCanceled();
                        if (videoCompressListener != null) {
                            // A cancelled export is reported as error 1001, so the waiting worker
                            // still finishes.
                            videoCompressListener.onError(1001);
                        }
                    }

                    @Override
                    public void onExportStopped(JSONObject jsonObject) {
                        Log.d(logTag, "onExportStopped  " + jsonObject.toString());
                        // optString gives an empty string when the key is absent. That case is
                        // reported as error 1001 and not as success.
                        String path = jsonObject.optString("videoSavePath");
                        Log.d(logTag, "file =" + path  + "  转码后大小" + new File(path).length());
                        Log.d(logTag, "耗时单位s   " + (System.currentTimeMillis() - startTime) / 1000);
                        if (videoCompressListener != null) {
                            if (!TextUtils.isEmpty(path)) {
                                videoCompressListener.onSuccess(path);
                            } else {
                                videoCompressListener.onError(1001);
                            }
                        }
                    }

                    @Override
                    public void onExporting(int percentage) {
                        Log.d(logTag, "onExporting  percentage " + percentage);
                        if (videoCompressListener != null) {
                            videoCompressListener.onProgressChanged(percentage);
                        }
                    }
                });
                // Stored before compress starts, so cancelCompress can stop an export that is
                // still running.
                editors.put(videoPath, editor);
                editor.compress(videoPath, buildExportConfig(videoPath));
            }
        } catch (Exception e) {
            Log.d(logTag, e.toString());
            if (videoCompressListener != null) {
                videoCompressListener.onError(1001);
            }
        }
    }


    /**
     * One shared start time is enough because exports run one at a time. It is set in
     * compressVideo and read when the export stops.
     */
    private long startTime;

    /**
     * Builds the export settings from the source's metadata: output width and bitrate depend on
     * whether the clip is longer than 60 seconds, and height follows the displayed aspect ratio.
     */
    private ExportConfig buildExportConfig(String videoPath) {
        // Creates the save directory if needed, since the export writes there.
        File file = new File(GmacsUiUtil.getCaptureVideoSaveDirectory(context));
        if (!file.exists()) {
            file.mkdirs();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        int videoWidth = StringUtil.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = StringUtil.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // The duration metadata is in milliseconds. Integer division makes it whole seconds, so
        // 60999 ms counts as 60 and takes the short-clip branch.
        int duration = StringUtil.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

        int rotation = StringUtil.parseInt(retriever.extractMetadata(24));
        try {
            retriever.release();
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
        // Swaps the sides for a quarter-turn rotation, so the ratio matches the displayed
        // orientation. For example, 1920x1080 with rotation 90 becomes 1080x1920.
        if (rotation == 90 || rotation == 270) {
            int temp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = temp;
        }
        Log.d(logTag, "原始width:" + videoWidth + "原始height:" + videoHeight);
        int width, height, bitrate;
        // The ratio is height over width, so it scales the fixed output width to the height that
        // keeps the aspect.
        float ratio = videoHeight * 1.0f / videoWidth;
        // Output height is aligned up to a multiple of 16
        if (duration <= 60) {
            // Worked example: a 1920x1080 clip of 60 seconds or less gives ratio 0.5625, and 544 *
            // 0.5625 = 306, which is rounded up to 320 at 1,200,000 bitrate.
            bitrate = 1200 * 1000;
            width = 544;
            height = (int)(width * ratio);
            height = (height + 15) / 16 * 16;
        } else {
            // Longer clips use a smaller frame and bitrate. The same 1920x1080 source gives 368 *
            // 0.5625 = 207, which is rounded up to 208.
            bitrate = 700 * 1000;
            width = 368;
            height = (int)(width * ratio);
            height = (height + 15) / 16 * 16;
        }
        Log.d(logTag, "压缩后width:" + width + " height：" + height);
        // Only the height is rounded up to a multiple of 16. The output goes to the same directory
        // that was created above.
        ExportConfig config = new ExportConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setBitRate(bitrate)
                .setEncoderFormat(1)
                .setVideoSavePath(GmacsUiUtil.getCaptureVideoSaveDirectory(context))
                .build();
        return config;
    }

    /**
     * Gives an empty body to every IEditorListener method, so the anonymous subclass above
     * overrides only the ones it needs.
     */
    private class ExportListener implements IEditorListener {

        @Override
        public void onPlayPrepared() {

        }

        @Override
        public void onPlayStarted() {

        }

        @Override
        public void onPlaying(long position) {

        }

        @Override
        public void onPlayFinished() {

        }

        @Override
        public void onPlayStopped() {

        }

        @Override
        public void onPlayPaused() {

        }

        @Override
        public void onPlayResumed() {

        }

        @Override
        public void onExportStarted() {

        }

        @Override
        public void onExporting(int percentage) {

        }

        @Override
        public void onExportStopped(JSONObject jsonObject) {

        }

        @Override
        public void onExportCanceled() {

        }

        @Override
        public void onError(int code, String msg) {

        }

        @Override
        public void onAudioTrackStarted() {

        }

        @Override
        public void onJsonParsed(JSONObject jsonObject) {

        }
    }
}
