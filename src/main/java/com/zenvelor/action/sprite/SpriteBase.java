/*
 * Builds and draws a textured quad in 2D. buildBuffer computes the four corners in pixel space
 * from origin, size, anchor and scale, rotates them about the origin, maps them to normalized
 * device coordinates and writes them into a reused direct FloatBuffer. draw copies that buffer
 * into the GL vertex buffer held by VertexBuffers and issues a four-vertex triangle strip.
 * buildRotatedBuffer runs the same pipeline with translate and rotation remapped for a rotated
 * texture, and the temp fields hold the results of the last build.
 */
package com.zenvelor.action.sprite;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.core.struct.TextureBundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Sprite类
 *  位移、旋转、缩放
 *  锚点
 *  自适应缩放
 *  先以像素坐标计算顶点，再转换为NDC坐标写入顶点buffer
 */
public class SpriteBase {
    protected float anchorX = 0.5f;
    protected float anchorY = 0.5f;
    protected float translateX = 0f;
    protected float translateY = 0f;
    /**
     * Written as z of every NDC vertex.
     */
    protected float depth = 0f;
    protected float rotation = 0f;
    protected float scaleX = 1f;
    protected float scaleY = 1f;
    /**
     * Used instead of scaleX and scaleY when computing the pixel origin, if useBaseSize is set.
     */
    protected float baseWidth = 1f;
    protected float baseHeight = 1f;
    protected float alpha = 1f;

    protected boolean useBaseSize = true;
    /**
     * Chooses computeOriginNormalized instead of computeOriginPixels.
     */
    protected boolean normalizedAnchor = false;
    /**
     * When set, the quad is sized from the texture's pixel size times scale instead of being
     * fitted to the view.
     */
    protected boolean stretch = false;

    /*---temp property---*/
    protected float originX = 0f;
    protected float originY = 0f;
    protected float drawWidth = 0f;
    protected float drawHeight = 0f;

    /**
     * Four vertices of x, y, z, w each, ordered left-bottom, left-top, right-bottom, right-top so
     * a triangle strip covers the quad.
     */
    protected float[] ndcVertices = new float[16];
    protected float[] vertices = new float[16];
    protected float[] matrix = new float[16];
    protected FloatBuffer vertexBuffer;

    /*---data---*/
    protected TextureBundle texture;
    protected int layer = 0;

    protected FloatBuffer buildBuffer(float viewWidth, float viewHeight) {
        // Order matters: rotation uses the origin computeQuad just stored, and the NDC step reads
        // the rotated pixel vertices.
        computeQuad(texture.width, texture.height, viewWidth, viewHeight);
        applyRotation(rotation, originX, originY);
        computeNdcVertices(viewWidth, viewHeight);
        uploadBuffer();
        return vertexBuffer;
    }

    /**
     * 在生成VertexBuffer时按纹理旋转角度调整位移和旋转角度
     */
    protected FloatBuffer buildRotatedBuffer(float viewWidth, float viewHeight, int texRotation) {
        float[] t = getTexCoords(texRotation);
        computeRotatedQuad(texture.width, texture.height, viewWidth, viewHeight, t[0], t[1]);
        // Example: rotation 30 with texRotation 90 gives (30 + 270) % 360 = 300 degrees.
        applyRotation((rotation + (360 - texRotation)) % 360, originX, originY);
        computeNdcVertices(viewWidth, viewHeight);
        uploadBuffer();
        return vertexBuffer;
    }

    public float[] getTexCoords(int texRotation) {
        float[] t = new float[2];
        // Any texRotation other than 0, 90, 180 and 270 returns {0, 0}.
        switch (texRotation) {
            case 0:
                t[0] = translateX;
                t[1] = translateY;
                break;
            case 180:
                t[0] = 1f - translateX;
                t[1] = 1f - translateY;
                break;
            case 270:
                t[0] = 1f - translateY;
                t[1] = translateX;
                break;
            case 90:
                // For 90, translateX 0.2 and translateY 0.3 become (0.3, 0.8).
                t[0] = translateY;
                t[1] = 1f - translateX;
                break;
        }
        return t;
    }

    protected void draw(VertexBuffers vertexBuffers) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers.getBufferIds()[0]);
        // 16 floats of 4 bytes, matching the 64-byte buffer created in
        // VertexBuffers.createBuffers.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 16 * 4, vertexBuffer);
        // Four floats per vertex with a 16-byte stride, read from the buffer bound just above; the
        // attribute keeps that binding after the unbind.
        GLES20.glVertexAttribPointer(vertexBuffers.getPositionHandle(), 4, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // transform alpha
        GLES20.glUniform1f(vertexBuffers.getAlphaHandle(), alpha);

        // set the active texture unit to texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // bind the texture map to this texture unit
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        // tell the texture uniform sampler to use this texture in the shader by binding to texture unit GL_TEXTURE0
        GLES20.glUniform1i(vertexBuffers.getTextureHandle(), 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        if (vertexBuffer != null)
            vertexBuffer.clear();
        // The sprite cannot build buffers after this, since the vertex arrays are gone.
        ndcVertices = null;
        matrix = null;
        vertices = null;
    }

    /*---private---*/

    /**
     * 将MVP运算过程简化为2D平面上的顶点计算（像素坐标）
     */
    private void computeQuad(float width, float height, float viewWidth, float viewHeight) {
        float[] o = normalizedAnchor
                ? computeOriginNormalized(translateX, translateY, viewWidth, viewHeight)
                : computeOriginPixels(translateX, translateY, viewWidth, viewHeight);
        // With translate 0, useBaseSize and base size 1, a 1080×1920 view gives origin (540, 960),
        // the view center; the anchor then decides which point of the quad sits there.
        originX = o[0];
        originY = o[1];

        if (!stretch) {
            // Fits the quad to the shorter view side while keeping the texture's aspect: a 200×100
            // texture in a 1080×1920 view at scale 1 becomes 1080×540.
            if (viewWidth <= viewHeight) {
                drawWidth = viewWidth * scaleX;
                // 宽高比不变
                drawHeight = viewWidth * (height / width) * scaleY;
            } else {
                drawHeight = viewHeight * scaleY;
                // 宽高比不变
                drawWidth = viewHeight * (width / height) * scaleX;
            }
        } else {
            // 按纹理原始尺寸缩放
            drawWidth = width * scaleX;
            drawHeight = height * scaleY;
        }


        // left-bottom corner
        vertices[0] = originX - (drawWidth * anchorX);
        vertices[1] = originY - (drawHeight * anchorY);
        // left-top corner
        vertices[4] = originX - (drawWidth * anchorX);
        vertices[5] = originY + (drawHeight * (1 - anchorY));
        // right-bottom corner
        vertices[8] = originX + (drawWidth * (1 - anchorX));
        vertices[9] = originY - (drawHeight * anchorY);
        // right-top corner
        vertices[12] = originX + (drawWidth * (1 - anchorX));
        vertices[13] = originY + (drawHeight * (1 - anchorY));

        // z is 0 and w is 1 so the translations in applyRotation move x and y.
        for (int k = 0; k < 4; k++) {
            vertices[k * 4 + 2] = 0;
            vertices[k * 4 + 3] = 1;
        }
    }

    private void computeRotatedQuad(float w,float h, float vw, float vh, float translateX, float translateY) {
        float[] o = normalizedAnchor
                ? computeOriginNormalized(translateX, translateY, vw, vh)
                : computeOriginPixels(translateX, translateY, vw, vh);
        originX = o[0];
        originY = o[1];

        if (!stretch) {
            if (vw <= vh) {
                drawWidth = vw * scaleX;
                drawHeight = vw * (h / w) * scaleY;
            } else {
                drawHeight = vh * scaleY;
                drawWidth = vh * (w / h) * scaleX;
            }
        } else {
            drawWidth = w * scaleX;
            drawHeight = h * scaleY;
        }

        // left-bottom corner
        vertices[0] = originX - (drawWidth * anchorX);
        vertices[1] = originY - (drawHeight * anchorY);
        // left-top corner
        vertices[4] = originX - (drawWidth * anchorX);
        vertices[5] = originY + (drawHeight * (1 - anchorY));
        // right-bottom corner
        vertices[8] = originX + (drawWidth * (1 - anchorX));
        vertices[9] = originY - (drawHeight * anchorY);
        // right-top corner
        vertices[12] = originX + (drawWidth * (1 - anchorX));
        vertices[13] = originY + (drawHeight * (1 - anchorY));

        for (int k = 0; k < 4; k++) {
            vertices[k * 4 + 2] = 0;
            vertices[k * 4 + 3] = 1;
        }
    }

    private void applyRotation(float rotation, float ox, float oy) {
        float[] v;

        for (int i = 0; i < 4; i++) {
            v = new float[] {vertices[i*4], vertices[i*4+1], vertices[i*4+2], vertices[i*4+3]};

            Matrix.setIdentityM(matrix, 0);
            // Moves the origin to zero, rotates about the z axis by the given degrees, then moves
            // it back, so the quad turns around its origin.
            Matrix.translateM(matrix, 0, -ox, -oy, 0);
            Matrix.multiplyMV(v, 0, matrix, 0, v, 0);

            Matrix.setIdentityM(matrix, 0);
            Matrix.rotateM(matrix, 0, rotation, 0, 0, 1);
            Matrix.multiplyMV(v, 0, matrix, 0, v, 0);

            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, ox, oy, 0);
            Matrix.multiplyMV(v, 0, matrix, 0, v, 0);

            for (int j = 0; j < 4; j ++) {
                vertices[i*4+j] = v[j];
            }
        }
    }

    private void computeNdcVertices(float viewWidth, float viewHeight) {
        for (int i = 0; i < 4; i++) {
            float[] ndc = toNdc(vertices[i*4], vertices[i*4+1], viewWidth, viewHeight);
            ndcVertices[i*4] = ndc[0];
            ndcVertices[i*4+1] = ndc[1];
            ndcVertices[i*4+2] = depth;
            ndcVertices[i*4+3] = 1f;
        }
    }

    private void uploadBuffer() {
        if (vertexBuffer == null) {
            // Allocated once as a direct buffer in native byte order so GL can read it; later
            // builds overwrite it in place.
            ByteBuffer vb = ByteBuffer.allocateDirect(ndcVertices.length * 4);
            vb.order(ByteOrder.nativeOrder());
            vertexBuffer = vb.asFloatBuffer();
            vertexBuffer.put(ndcVertices);
            vertexBuffer.position(0);
            vb.clear();
        } else {
            vertexBuffer.clear();
            vertexBuffer.put(ndcVertices);
            vertexBuffer.position(0);
        }
    }

    /**
     * 以translate加上素材一半大小（基础大小或缩放值）乘以父view尺寸，得到像素原点
     */
    private float[] computeOriginPixels(float translateX, float translateY, float viewWidth, float viewHeight) {
        float[] rs = new float[2];
        float spriteWidth = useBaseSize ? baseWidth : scaleX;
        float spriteHeight = useBaseSize ? baseHeight : scaleY;
        // Translate is a fraction of the view added to half the sprite size: translateX 0.1 with
        // width 1 in a 1080-wide view gives (0.1 + 0.5) × 1080 = 648.
        rs[0] = (translateX + spriteWidth / 2) * viewWidth;
        rs[1] = (translateY + spriteHeight / 2) * viewHeight;
        return rs;
    }

    /**
     * translate非负时原点为(translateX * w, translateY * h)，
     * 为负时该方向取父view的中心
     */
    private float[] computeOriginNormalized (float translateX, float translateY, float viewWidth, float viewHeight) {
        // translateX 0.25 in a 1080-wide view gives 540 × 0.5 = 270; a negative value gives 540.
        float ox = viewWidth / 2 * (translateX >= 0 ? 2 * translateX : 1);
        float oy = viewHeight / 2 * (translateY >= 0 ? 2 * translateY : 1);
        return new float[] {ox, oy};
    }

    private float[] toNdc(float x, float y, float viewWidth, float viewHeight) {
        // Pixel 0 maps to -1 and the full view size to +1; y 690 in a 1920-high view gives
        // -0.28125.
        return new float[] {x / (viewWidth / 2) - 1, y / (viewHeight / 2) - 1};
    }
}
