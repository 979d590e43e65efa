package com.zenvelor.core.preview.gl;

import com.zenvelor.core.util.LogUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 在当前线程上建立EGL10环境并设为current：有窗口（Surface/SurfaceHolder/SurfaceTexture）时
 * 创建窗口surface，否则创建1x1的pbuffer，供离屏渲染（导出、截图）使用。
 */
public class EGL10SurfaceEnv {

    private static final String TAG = "EGL10SurfaceEnv";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 egl;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    private EGLConfig eglConfig;

    /**
     * @param surface       窗口对象，为null时使用pbuffer
     * @param sharedContext 共享的上下文，为null时不共享
     * @param glVersion     GLES版本，2表示GLES 2.0
     */
    public EGL10SurfaceEnv(Object surface, EGLContext sharedContext, int glVersion) {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: " + egl.eglGetError());
        }
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed: " + egl.eglGetError());
        }
        int[] configAttributes = new int[]{
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, surface == null ? EGL10.EGL_PBUFFER_BIT : EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed: " + egl.eglGetError());
        }
        eglConfig = configs[0];
        int[] contextAttributes = new int[]{EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL10.EGL_NONE};
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
                sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext, contextAttributes);
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
        }
        if (surface == null) {
            int[] surfaceAttributes = new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
            eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes);
        } else {
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL10.EGL_NONE});
        }
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateSurface failed: " + egl.eglGetError());
        }
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + egl.eglGetError());
        }
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public EGLConfig getEglConfig() {
        return eglConfig;
    }

    /**
     * 提交当前帧。pbuffer上没有可显示的内容，但驱动以此为帧边界。
     */
    public void swap() {
        if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
            LogUtils.e(TAG, "eglSwapBuffers failed: " + egl.eglGetError());
        }
    }

    public void release() {
        if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (eglSurface != EGL10.EGL_NO_SURFACE) {
                egl.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL10.EGL_NO_CONTEXT) {
                egl.eglDestroyContext(eglDisplay, eglContext);
            }
        }
        eglSurface = EGL10.EGL_NO_SURFACE;
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglDisplay = EGL10.EGL_NO_DISPLAY;
    }
}
