/*
 * Lifecycle of an effect: initialized once, added with a RenderContext, driven each frame by the
 * three render calls, then removed and released.
 */
package com.zenvelor.core;

import com.zenvelor.core.struct.RenderContext;

/**
 * 画面动效：被时间轴加入、逐帧渲染、移除并最终释放。
 */
public interface IAction {

    void onInitialized();

    void onAdded(RenderContext context);

    void beforeRender(RenderContext context);

    void onRender(RenderContext context);

    void afterRender(RenderContext context);

    void onRemoved(RenderContext context);

    void onReleased();
}
