/*
 * Timeline events: onJsonParsed carries the id of the parsed JSON, and each other callback passes
 * the RenderContext for its step, from prepared through released.
 */
package com.zenvelor.core;

import com.zenvelor.core.struct.RenderContext;

/**
 * Timeline状态回调，全部在主线程上发出。
 */
public interface ITimelineListener {

    void onJsonParsed(String jsonId);

    void onPrepared(RenderContext renderContext);

    void onStarted(RenderContext renderContext);

    void onPaused(RenderContext renderContext);

    void onRendering(RenderContext renderContext);

    void onResumed(RenderContext renderContext);

    void onStopped(RenderContext renderContext);

    void onFinished(RenderContext renderContext);

    void onReleased(RenderContext renderContext);
}
