/*
 * Plays a decoded GIF as a textured quad. parseInput reads the single input's placement parameters
 * and resource path, decodes every frame into a Bitmap list up front, and closes the file. Each
 * draw call advances the frame index when the current frame's delay has elapsed since the last
 * switch, uploads that frame into one reused texture id and draws it through a PositionedSprite.
 * requestReset makes the next draw restart from frame 0, and release frees the decoder and the
 * texture.
 */
package com.zenvelor.action.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zenvelor.action.GifDecoder;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.OpenGlUtils;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * gif模板素材展示动画
 */
public class GifSprite {
    private GifDecoder decoder;
    private int frameCount;
    /**
     * Index into frames of the frame currently shown.
     */
    private int frameIndex;

    // 图片信息
    private String path;
    private ArrayList<PositionedSprite> sprites = new ArrayList<>();
    private ArrayList<Bitmap> frames = new ArrayList<>();
    private float scaleWidth;
    private float scaleHeight;
    private float anchorX;
    private float anchorY;
    private float angle;
    private float posX;
    private float posY;
    private Context context;

    /**
     * Render time at which frameIndex last changed.
     */
    long lastFrameTime = -1;
    /**
     * -1 until the first upload; afterwards passed back to loadTexture and deleted in release.
     */
    private int textureId = -1;
    private boolean resetRequested = false;

    public GifSprite(Context context) throws Exception {
        this.context = context;
    }

    public void parseInput(JSONObject json) throws Exception {
        // 资源读取解析
        JSONArray jsonArray;
        try {
            jsonArray = json.getJSONArray("inputs");
        } catch (Exception e) {
            throw new CodeMessageException(132097, "输入源解析失败");
        }
        if (jsonArray == null) {
            throw new CodeMessageException(132098, "没有输入源");
        } else if (jsonArray.length() > 1) {
            // Only the entry at index 0 is used.
            throw new CodeMessageException(132098, "gif类型输入源只能有一个");
        }
        JSONObject jobj = jsonArray.getJSONObject(0);
        JSONObject resourceJson = jobj.getJSONObject("resource");

        // 初始化各个参数
        scaleWidth = JsonUtil.getParameterFromJson(jobj, "scale_width", 1f);
        scaleHeight = JsonUtil.getParameterFromJson(jobj, "scale_height", 1f);
        anchorX = JsonUtil.getParameterFromJson(jobj, "anchor_x", 0.5f);
        anchorY = JsonUtil.getParameterFromJson(jobj, "anchor_y", 0.5f);
        angle = JsonUtil.getParameterFromJson(jobj, "angle", 0f);
        posX = JsonUtil.getParameterFromJson(jobj, "x", 0f);
        posY = JsonUtil.getParameterFromJson(jobj, "y", 0f);
        // Opened directly as a file system path.
        path = resourceJson.getString("path");

        Bitmap bitmap;
        FileInputStream in = null;
        try {
            // 用数组记录每一帧的bitmap
            in = new FileInputStream(path);
            decoder = new GifDecoder();
            decoder.read(in);
            frameCount = decoder.getFrameCount();
            for (int i = 0; i < frameCount; i ++) {
                bitmap = decoder.getFrame(i);
                frames.add(bitmap);
            }

        } catch (Exception e) {
            throw new CodeMessageException(132097, "构造gif解析器失败");
        } finally {
            if (in != null) {
                // Closed in finally so the stream is released even when decoding throws.
                in.close();
            }
        }
    }

    public void draw(VertexBuffers vertexBuffers, float left, float top, long dur){
        try {
            // 获取每一帧动画时间并根据时间进行绘制
            long frameTime = decoder.getDelay(frameIndex);
            if (resetRequested) {
                resetRequested = false;
                frameIndex = 0;
                lastFrameTime = dur;
            } else {
                // At most one frame is advanced per call, even when several delays have passed
                // since lastFrameTime.
                if (dur >= (lastFrameTime + frameTime)) {
                    lastFrameTime = dur;
                    frameIndex ++;
                    // Wraps to the first frame so the GIF loops.
                    if (frameIndex == frameCount) {
                        frameIndex = 0;
                    }
                }
            }

            textureId = OpenGlUtils.loadTexture(frames.get(frameIndex), textureId, false);
            TextureBundle texture = new TextureBundle(textureId, frames.get(frameIndex).getWidth(), frames.get(frameIndex).getHeight(), 0);
            PositionedSprite sprite = new PositionedSprite(texture);
            sprite.setAnchor(anchorX, anchorY);
            sprite.setTransform(posX, posY, angle, scaleWidth, scaleHeight);
            // left and top are passed as buildBuffer's view width and height.
            sprite.buildBuffer(left,top);
            sprite.draw(vertexBuffers);
        }catch (Exception e){
            // Any failure here skips only this draw call.
            e.printStackTrace();
        }
    }

    public void requestReset() {
        resetRequested = true;
    }

    public void release(){
        if (decoder != null) {
            decoder.release();
        }

        if (textureId != -1) {
            // GL calls need the context that created the texture to be current on this thread.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }
}
