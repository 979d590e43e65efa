/*
 * Contract for one layer of the timeline. It is added and removed with a RenderContext and gives a
 * FrameSegment per frame between beforeRender and afterRender. It can be paused, resumed or
 * prepared again, seeks with a callback that reports the source time it used, and is finally
 * released.
 */
package com.zenvelor.core;

import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderContext;

/**
 * 时间轴上的一个分层（视频、音乐等）。
 */
public interface IStage {

    /**
     * seek到位后回调分层实际使用的源时间。
     */
    interface SeekGrabCallback {
        void onSeekGrabPrepared(long timestamp);
    }

    void onAdded(RenderContext context);

    void beforeRender(RenderContext context);

    FrameSegment render(RenderContext context);

    void afterRender(RenderContext context);

    void onRemoved(RenderContext context);

    void pausedRender();

    void resumedRender();

    void repreparedRender(boolean force);

    void seekTo(long position, SeekGrabCallback callback);

    void release();
}
