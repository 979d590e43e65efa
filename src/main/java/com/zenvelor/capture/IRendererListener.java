/*
 * Renderer output contract: the framebuffer id comes with its texture bundle, and effect data
 * comes as an org.json object.
 */
package com.zenvelor.capture;

import com.zenvelor.core.struct.TextureBundle;

import org.json.JSONObject;

/**
 * 渲染器回调：每渲染出一帧给出所在的FBO与纹理，特效Json加载完成，以及错误。
 */
public interface IRendererListener {

    void onRendering(int fbo, TextureBundle textureBundle);

    void onJsonLoaded(JSONObject json);

    void onError(int code, String msg);
}
