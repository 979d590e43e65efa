/*
 * Owns two GL buffer objects and the shader attribute and uniform locations that SpriteBase.draw
 * reads. createBuffers must run with a current GL context before any draw, since getBufferIds
 * returns null until then. release deletes both buffers and does nothing when called again.
 */
package com.zenvelor.action.sprite;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 顶点缓冲对象及着色器句柄
 */
public class VertexBuffers {
    protected int matrixHandle;
    protected int positionHandle;
    protected int textureHandle;
    protected int texCoordHandle;
    protected int coordHandle;
    protected int alphaHandle;
    protected int[] buffers;

    public void createBuffers(FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        // Index 0 holds the 16-float quad positions, index 1 the 8 texture coordinates, two per
        // vertex.
        buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // Dynamic because SpriteBase.draw rewrites all 64 bytes on every draw; the texture
        // coordinates are uploaded once.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 16 * 4, vertexBuffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setMatrixHandle(int matrixHandle) {
        this.matrixHandle = matrixHandle;
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public void setPositionHandle(int vertexHandle) {
        this.positionHandle = vertexHandle;
    }

    public int getTextureHandle() {
        return textureHandle;
    }

    public void setTextureHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }

    public void setTexCoordHandle(int texCoordHandle) {
        this.texCoordHandle = texCoordHandle;
    }

    public void setCoordHandle(int coordHandle) {
        this.coordHandle = coordHandle;
    }

    public int getAlphaHandle() {
        return alphaHandle;
    }

    public void setAlphaHandle(int alphaHandle) {
        this.alphaHandle = alphaHandle;
    }

    public int[] getBufferIds() {
        return buffers;
    }

    public void release() {
        if (buffers != null) {
            GLES20.glDeleteBuffers(2,buffers, 0);
        }
        buffers = null;
    }
}
