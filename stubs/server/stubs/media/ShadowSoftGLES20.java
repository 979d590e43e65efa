/*
 * Forwards texture, framebuffer, shader, program, clear, draw and read-pixel calls to the SoftGL
 * model. Framebuffer status and error queries get success without any check.
 */
package stubs.media;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Stand-in for the GPU's GLES 2.0 entry points (replaces Robolectric's ShadowGLES20): routes the
 * calls the app's renderers make to the SoftGL model. Calls not listed here stay no-ops.
 */
@Implements(GLES20.class)
public class ShadowSoftGLES20 {

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        SoftGL.genTextures(n, textures, offset);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        SoftGL.deleteTextures(n, textures, offset);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        SoftGL.bindTexture(target, texture);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        SoftGL.activeTexture(texture);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        // Target, level, internalformat, border and type are ignored, unlike GLES, which uses them
        // to choose the texture and interpret the pixel data.
        SoftGL.texImage2D(width, height, format, pixels);
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,
                                          int height, int format, int type, Buffer pixels) {
        SoftGL.texSubImage2D(xoffset, yoffset, width, height, format, pixels);
    }

    @Implementation
    protected static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y,
                                              int width, int height) {
        SoftGL.copyTexSubImage2D(xoffset, yoffset, x, y, width, height);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        SoftGL.genFramebuffers(n, framebuffers, offset);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        SoftGL.deleteFramebuffers(n, framebuffers, offset);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        SoftGL.bindFramebuffer(framebuffer);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        if (attachment == GLES20.GL_COLOR_ATTACHMENT0) {
            SoftGL.framebufferTexture2D(texture);
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always complete, unlike GLES, which reports an incomplete framebuffer, for example one
        // without attachments.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        SoftGL.genNames(n, renderbuffers, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        SoftGL.genNames(n, buffers, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer buffers) {
        SoftGL.genNames(n, buffers);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return SoftGL.createShader(type);
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        SoftGL.shaderSource(shader, string);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // pname is ignored and the stub writes 1 for any shader SoftGL knows, 0 otherwise. GLES
        // returns the queried value instead, such as compile status or shader type.
        params[offset] = SoftGL.isShader(shader) ? 1 : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static int glCreateProgram() {
        return SoftGL.createProgram();
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        SoftGL.attachShader(program, shader);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = SoftGL.isProgram(program) ? 1 : 0;
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static void glUseProgram(int program) {
        SoftGL.useProgram(program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        SoftGL.deleteProgram(program);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return SoftGL.getUniformLocation(program, name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return SoftGL.getAttribLocation(program, name);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        SoftGL.uniform1i(location, x);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        SoftGL.clearColor(red, green, blue, alpha);
    }

    @Implementation
    protected static void glClear(int mask) {
        SoftGL.clear(mask);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // mode, first and count are ignored, whereas GLES draws only that vertex range in that
        // primitive mode.
        SoftGL.draw();
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        SoftGL.draw();
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        SoftGL.draw();
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        SoftGL.readPixels(x, y, width, height, pixels);
    }

    // ---- state that does not change the picture in the software renderer

    @Implementation
    protected static void glBindBuffer(int a, int b) {
    }

    @Implementation
    protected static void glBindRenderbuffer(int a, int b) {
    }

    @Implementation
    protected static void glBlendFunc(int a, int b) {
    }

    @Implementation
    protected static void glBlendFuncSeparate(int a, int b, int c, int d) {
    }

    @Implementation
    protected static void glBufferData(int a, int b, java.nio.Buffer c, int d) {
    }

    @Implementation
    protected static void glBufferSubData(int a, int b, int c, java.nio.Buffer d) {
    }

    @Implementation
    protected static void glClearStencil(int a) {
    }

    @Implementation
    protected static void glColorMask(boolean a, boolean b, boolean c, boolean d) {
    }

    @Implementation
    protected static void glCompileShader(int a) {
    }

    @Implementation
    protected static void glDeleteBuffers(int a, int[] b, int c) {
    }

    @Implementation
    protected static void glDeleteBuffers(int a, java.nio.IntBuffer b) {
    }

    @Implementation
    protected static void glDeleteRenderbuffers(int a, int[] b, int c) {
    }

    @Implementation
    protected static void glDeleteRenderbuffers(int a, java.nio.IntBuffer b) {
    }

    @Implementation
    protected static void glDeleteShader(int a) {
    }

    @Implementation
    protected static void glDepthMask(boolean a) {
    }

    @Implementation
    protected static void glDisable(int a) {
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int a) {
    }

    @Implementation
    protected static void glEnable(int a) {
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int a) {
    }

    @Implementation
    protected static void glFinish() {
    }

    @Implementation
    protected static void glFlush() {
    }

    @Implementation
    protected static void glFramebufferRenderbuffer(int a, int b, int c, int d) {
    }

    @Implementation
    protected static void glHint(int a, int b) {
    }

    @Implementation
    protected static void glLinkProgram(int a) {
    }

    @Implementation
    protected static void glPixelStorei(int a, int b) {
    }

    @Implementation
    protected static void glRenderbufferStorage(int a, int b, int c, int d) {
    }

    @Implementation
    protected static void glScissor(int a, int b, int c, int d) {
    }

    @Implementation
    protected static void glStencilFunc(int a, int b, int c) {
    }

    @Implementation
    protected static void glStencilOp(int a, int b, int c) {
    }

    @Implementation
    protected static void glTexParameterf(int a, int b, float c) {
    }

    @Implementation
    protected static void glTexParameteri(int a, int b, int c) {
    }

    @Implementation
    protected static void glUniform1f(int a, float b) {
    }

    @Implementation
    protected static void glUniform1fv(int a, int b, float[] c, int d) {
    }

    @Implementation
    protected static void glUniform1fv(int a, int b, java.nio.FloatBuffer c) {
    }

    @Implementation
    protected static void glUniform1iv(int a, int b, int[] c, int d) {
    }

    @Implementation
    protected static void glUniform2f(int a, float b, float c) {
    }

    @Implementation
    protected static void glUniform2fv(int a, int b, float[] c, int d) {
    }

    @Implementation
    protected static void glUniform2fv(int a, int b, java.nio.FloatBuffer c) {
    }

    @Implementation
    protected static void glUniform3fv(int a, int b, float[] c, int d) {
    }

    @Implementation
    protected static void glUniform3fv(int a, int b, java.nio.FloatBuffer c) {
    }

    @Implementation
    protected static void glUniform4f(int a, float b, float c, float d, float e) {
    }

    @Implementation
    protected static void glUniform4fv(int a, int b, float[] c, int d) {
    }

    @Implementation
    protected static void glUniform4fv(int a, int b, java.nio.FloatBuffer c) {
    }

    @Implementation
    protected static void glUniformMatrix3fv(int a, int b, boolean c, float[] d, int e) {
    }

    @Implementation
    protected static void glUniformMatrix3fv(int a, int b, boolean c, java.nio.FloatBuffer d) {
    }

    @Implementation
    protected static void glUniformMatrix4fv(int a, int b, boolean c, float[] d, int e) {
    }

    @Implementation
    protected static void glUniformMatrix4fv(int a, int b, boolean c, java.nio.FloatBuffer d) {
    }

    @Implementation
    protected static void glVertexAttribPointer(int a, int b, int c, boolean d, int e, int f) {
    }

    @Implementation
    protected static void glVertexAttribPointer(int a, int b, int c, boolean d, int e, java.nio.Buffer f) {
    }

    @Implementation
    protected static void glViewport(int a, int b, int c, int d) {
    }

    @Implementation
    protected static int glGetError() {
        return GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Any pname gives 0 here, while GLES returns real state and limits such as
        // GL_MAX_TEXTURE_SIZE.
        params[offset] = 0;
    }
}
