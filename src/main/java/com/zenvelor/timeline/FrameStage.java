package com.zenvelor.timeline;

/**
 * 静态画面分层（图片）的基类，Timeline据此把它与视频分层区分开来上报图片信息。
 * 本构建没有注册图片分层的生成器。
 */
public abstract class FrameStage extends BaseStage {
}
