/*
 * Static OpenGL ES 2.0 helpers that compile shaders and link them into programs, upload bitmaps
 * into 2D textures and read a texture back into a bitmap. loadProgram builds on loadShader, and
 * getTextureById decodes a raw resource and hands it to loadTexture. On failure they return 0 or
 * NO_TEXTURE instead of throwing. Every call acts on the GL context current on the calling thread,
 * and the texture and framebuffer helpers unbind what they bound before returning.
 */
package com.zenvelor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GL的着色器、纹理与读回工具，调用线程须持有GL上下文。
 */
public class OpenGlUtils {

    private static final String TAG = "OpenGlUtils";
    /**
     * Sentinel for no texture, which loadTexture treats like id 0 by creating a new texture.
     */
    public static final int NO_TEXTURE = -1;

    /**
     * 编译一个着色器，失败时返回0。
     */
    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged with its info log and the shader object is deleted, so
        // callers get only 0.
        if (compiled[0] == 0) {
            LogUtils.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * 编译并链接程序，失败时返回0。链接后着色器对象即删除。
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        // When the fragment shader fails, the vertex shader that already compiled is deleted here,
        // because no program exists yet to hold it.
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Deleting after linking only marks the shaders, and GL keeps them until the program they
        // are attached to is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linked[0] == 0) {
            LogUtils.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * 把位图上传到纹理。textureId为NO_TEXTURE（或0）时新建纹理，否则覆盖原纹理内容。
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int[] textures = new int[]{textureId};
        // Both -1 and 0 mean there is no texture yet, so a new one is created with linear
        // filtering and edge clamping and sized to the bitmap. Any other id keeps its storage and
        // is overwritten from the origin, so the bitmap must fit inside that texture.
        if (textureId == NO_TEXTURE || textureId == 0) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        // Unbinds before recycling, and recycling happens only after the upload has read the
        // bitmap.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    /**
     * 读取raw中的图片（滤镜查找表等）并上传为纹理，读取失败时返回NO_TEXTURE。
     */
    public static int getTextureById(Context context, int resourceId) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            // A missing resource throws and is caught, and an undecodable stream makes
            // decodeStream return null, so both cases end in NO_TEXTURE below.
            stream = context.getResources().openRawResource(resourceId);
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            LogUtils.e(TAG, "load texture resource failed: " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (bitmap == null) {
            return NO_TEXTURE;
        }
        return loadTexture(bitmap, NO_TEXTURE, true);
    }

    /**
     * 把纹理内容读回为位图：临时绑定到一个帧缓冲后glReadPixels。GL的原点在左下角，
     * 读出的行序是倒置的，这里逐行翻回。
     */
    public static Bitmap saveTexture(int texture, int width, int height) {
        int[] frame = new int[1];
        GLES20.glGenFramebuffers(1, frame, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        // Attaching the texture to a temporary framebuffer lets glReadPixels read width x height
        // pixels from its lower-left corner.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Four bytes per pixel in RGBA order, so 720 x 1280 needs 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frame, 0);

        byte[] rgba = new byte[width * height * 4];
        buffer.position(0);
        buffer.get(rgba);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Bitmap row y comes from GL row height-1-y, so with height 4, bitmap row 0 reads from
            // byte offset 3*width*4.
            int srcRow = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int i = srcRow + x * 4;
                // Repacks bytes R,G,B,A into an ARGB int. Masking with 0xff stops sign extension,
                // so bytes 0xFF,0x80,0x00,0xFF give 0xFFFF8000.
                pixels[y * width + x] = ((rgba[i + 3] & 0xff) << 24) | ((rgba[i] & 0xff) << 16)
                        | ((rgba[i + 1] & 0xff) << 8) | (rgba[i + 2] & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
