/*
 * Draws one textured full-screen quad through a shader program built from two resource ids. The
 * constructor fills native vertex buffers, onInit compiles or reuses the program and looks up its
 * locations, and render binds the input texture to unit 0, applies queued uniform changes and
 * draws two triangles. Uniform setters only queue Runnables that render runs after glUseProgram,
 * so they can be called from other threads but take effect on the next draw. release deletes the
 * program and onReleased frees the vertex buffers; subclasses add uniforms through onInit and
 * drawCallback.
 */
package com.zenvelor.action.effect.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.ShaderHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * shader特效滤镜
 *
 */

public class BaseShaderFilter {

    /**
     * Called by render after the program, texture and attributes are set and just before the draw,
     * so it can set extra uniforms.
     */
    public interface DrawCallback {
        void onDraw(RenderContext context);
    }
    protected int vertexShaderId;

    protected int fragmentShaderId;

    protected int program;

    protected int textureUniform;

    protected int matrixUniform;

    protected int positionAttrib;

    protected int texCoordAttrib;

    protected ByteBuffer positionBuffer;

    protected FloatBuffer positionFloatBuffer;

    protected ByteBuffer texCoordBuffer;

    protected FloatBuffer texCoordFloatBuffer;
    protected float[] modelMatrix = new float[16];
    protected float[] viewMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];
    protected float[] viewProjectMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];

    /**
     * Clip-space corners in triangle-strip order, bottom-left, top-left, bottom-right, top-right,
     * giving two triangles that cover the viewport.
     */
    protected float[] positionVertices = new float[]{
            -1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f
    };

    /**
     * Texture corners matching positionVertices one to one, so (-1,-1) samples (0,0) and (1,1)
     * samples (1,1).
     */
    protected final float[] texCoordVertices = new float[]{
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };

    /**
     * Uniform updates waiting for the next render; every access is synchronized on the list
     * itself.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    public int getProgram() {
        return program;
    }

    /**
     * The uniform is set inside render after glUseProgram, because glUniform affects whichever
     * program is in use on the GL thread.
     */
    public void setFloat(final int location, final float floatValue) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    public void setVec2(final int location, final float[] floatArray) {
        queueTask(new Runnable() {
            @Override
            public void run() {
                // FloatBuffer.wrap shares the array, so its contents at render time are what gets
                // uploaded.
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(floatArray));
            }
        });
    }

    public BaseShaderFilter(int vertexShaderId, int fragmentShaderId) {
        this.vertexShaderId = vertexShaderId;
        this.fragmentShaderId = fragmentShaderId;

        // With every matrix at identity the quad maps straight onto the viewport unless a subclass
        // changes them.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewProjectMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        initBuffers();
    }

    private void initBuffers() {
        // positionVertices数组由八个32位float组成，每个float占4字节。
        positionBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(positionVertices.length * 4);
        // Native byte order is needed because GL reads the raw bytes directly.
        positionBuffer. order(ByteOrder.nativeOrder());
        positionFloatBuffer = positionBuffer.asFloatBuffer();
        positionFloatBuffer.put(positionVertices);
        // put advances the position to the end; rewinding to 0 lets GL read from the first vertex.
        positionFloatBuffer.position(0);
        //纹理坐标
        texCoordBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(texCoordVertices.length * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());
        texCoordFloatBuffer = texCoordBuffer.asFloatBuffer();
        texCoordFloatBuffer.put(texCoordVertices);
        texCoordFloatBuffer.position(0);
    }

    public void onInit() {
        // Only compiles when no program exists, so onInit after release builds a new one.
        if(program<=0){
            program = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), vertexShaderId, fragmentShaderId);
        }

        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        positionAttrib = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "aTextureCoord");
        matrixUniform = GLES20.glGetUniformLocation(program, "uPositionMatrix");
        textureUniform = GLES20.glGetUniformLocation(program, "uTexture");
    }

    public void render(RenderContext context, TextureBundle textureBundle) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        GLES20.glUseProgram(program);

        // Queued uniform changes run here, after glUseProgram, so they land on this program.
        runPendingTasks();
        int textureID = 0;
        int textureWidth = 0;
        int textureHeight = 0;
        // A null bundle binds texture 0 and sets a 0 by 0 viewport, so nothing visible is drawn.
        if (textureBundle != null) {
            textureID = textureBundle.textureId;
            textureWidth = textureBundle.width;
            textureHeight = textureBundle.height;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glUniform1i(textureUniform, 0);

        GLES20.glViewport(0, 0, textureWidth, textureHeight);
        updateMatrix();
        // 矩阵
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib); // 建立句柄
        GLES20.glEnableVertexAttribArray(texCoordAttrib); // 建立句柄
        //顶点坐标和纹理坐标
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, positionFloatBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordFloatBuffer);

        if (drawCallback != null) {
            drawCallback.onDraw(context);
        }
        //4顶点，viewport为4边形，所以画2个3角形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    public void release() {
        //删除渲染程序
        if (program > 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }


    public void onReleased() {
        // render must not run after this call, since the vertex data is released.
        NativeBuffer.freeNativeBuffer(positionBuffer);
        positionBuffer = null;

        if(positionFloatBuffer!=null){
            positionFloatBuffer.clear();
        }

        NativeBuffer.freeNativeBuffer(texCoordBuffer);
        texCoordBuffer = null;

        if(texCoordFloatBuffer!=null){
            texCoordFloatBuffer.clear();
        }

    }

    protected void updateMatrix() {
        // mvp = projection × view × model; render uploads it to uPositionMatrix.
        Matrix.multiplyMM(viewProjectMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, viewProjectMatrix, 0, modelMatrix, 0);
    }

    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                // Tasks run in queue order while the lock is held, so a setter called from another
                // thread waits until the batch is done.
                pendingTasks.removeFirst().run();
            }
        }
    }

    protected void queueTask(final Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(runnable);
        }
    }

    /**
     * Null unless a subclass sets it; render skips the call then.
     */
    protected DrawCallback drawCallback;
}
