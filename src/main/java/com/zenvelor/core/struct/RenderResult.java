/*
 * Mutable result record; both segment maps are LinkedHashMaps, so iteration follows insertion
 * order.
 */
package com.zenvelor.core.struct;

import java.util.LinkedHashMap;

/**
 * Timeline一次渲染的结果。resultCode：1 渲染出一帧，2 当前状态不渲染，3 自适应时间轴已结束。
 */
public class RenderResult {
    public int resultCode;
    public int fbo;
    public RenderContext renderContext;
    public LinkedHashMap<String, FrameSegment> frameSegments;
    public LinkedHashMap<String, FrameSegment> musicSegments;
}
