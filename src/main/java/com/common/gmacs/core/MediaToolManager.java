/*
 * Routes video compression to a process-wide proxy that the app installs. Without a proxy,
 * compressVideo reports success with the unchanged path, so callers still get a usable file.
 * MessageManager reads the same static proxy when it sends video messages. The instance is a
 * lazily created singleton. attach stores a client that the compression methods never read.
 */
package com.common.gmacs.core;

/**
 * 视频压缩的入口；具体实现由应用通过 setVideoCompressProxy 提供（进程内共用）。
 */
public class MediaToolManager implements IMediaToolManager {

    private static volatile MediaToolManager instance;
    /**
     * Static and volatile, so a proxy set on one thread is seen by the send thread and by every
     * caller of getVideoCompressProxy.
     */
    private static volatile VideoCompressProxy videoCompressProxy;

    private WChatClient client;

    public static MediaToolManager getInstance() {
        if (instance == null) {
            synchronized (MediaToolManager.class) {
                if (instance == null) {
                    instance = new MediaToolManager();
                }
            }
        }
        return instance;
    }

    public static void setVideoCompressProxy(VideoCompressProxy proxy) {
        videoCompressProxy = proxy;
    }

    public static VideoCompressProxy getVideoCompressProxy() {
        return videoCompressProxy;
    }

    void attach(WChatClient client) {
        this.client = client;
    }

    @Override
    public void compressVideo(String videoPath, VideoCompressListener listener) {
        // Read once into a local so that a concurrent setVideoCompressProxy(null) cannot change
        // the value between the null check and the call.
        VideoCompressProxy proxy = videoCompressProxy;
        if (proxy == null) {
            if (listener != null) {
                listener.onSuccess(videoPath);
            }
            return;
        }
        proxy.startCompress(videoPath, listener);
    }

    @Override
    public void cancelCompressVideo(String videoPath, VideoCompressListener listener) {
        VideoCompressProxy proxy = videoCompressProxy;
        // Without a proxy nothing is running, so the call returns without touching the listener.
        if (proxy != null) {
            proxy.cancelCompress(videoPath, listener);
        }
    }

    /**
     * The proxy reports through this listener. MessageManager treats onSuccess and onError as the
     * end of a compression.
     */
    public interface VideoCompressListener {
        void onSuccess(String compressedVideoPath);

        void onError(int errorCode);

        /**
         * progress 为 0..100。
         */
        void onProgressChanged(int progress);
    }

    public interface VideoCompressProxy {
        void startCompress(String videoPath, VideoCompressListener listener);

        void cancelCompress(String videoPath, VideoCompressListener listener);
    }
}
