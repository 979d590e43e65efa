/*
 * Creates one EGL display, context and surface in the constructor and makes them current on the
 * calling thread, so swap and release belong on that thread too. The constructor takes one of two
 * parallel paths; each throws RuntimeException carrying the EGL error code when a step fails,
 * destroying any surface and context it made before rethrowing. The path taken is remembered by
 * which handles are set: swap and release test egl10 first and otherwise use the EGL14 handles.
 */
package com.zenvelor.core.preview.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.zenvelor.core.util.LogUtils;

import javax.microedition.khronos.egl.EGL10;

/**
 * 在当前线程上建立EGL环境并设为current：有窗口（Surface/SurfaceHolder/SurfaceTexture）时创建窗口
 * surface，否则创建1x1的pbuffer，供离屏渲染（导出、截图）使用。
 * <p>
 * 给了EGL10的共享上下文（与GLSurfaceView等EGL10环境共享纹理）时用EGL10建立；否则用EGL14建立，
 * 此时没有EGL10的句柄，getEGLContext与getEglConfig返回null。
 */
public class EGL10SurfaceEnv {

    private static final String TAG = "EGL10SurfaceEnv";
    /**
     * Attribute key sent with glVersion when creating the EGL10 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit requested by configAttributes on both paths.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Set only on the EGL10 path; swap and release use it to pick that path, and release sets it
     * back to null.
     */
    private EGL10 egl10;
    private javax.microedition.khronos.egl.EGLDisplay display10;
    private javax.microedition.khronos.egl.EGLContext context10;
    private javax.microedition.khronos.egl.EGLSurface surface10;
    private javax.microedition.khronos.egl.EGLConfig config10;

    /**
     * Set only on the EGL14 path; release tests it and sets it to null afterwards.
     */
    private EGLDisplay display14;
    private EGLContext context14;
    private EGLSurface surface14;

    /**
     * @param surface       窗口对象，为null时使用pbuffer
     * @param sharedContext EGL10的共享上下文，为null时不共享
     * @param glVersion     GLES版本，2表示GLES 2.0
     */
    public EGL10SurfaceEnv(Object surface, javax.microedition.khronos.egl.EGLContext sharedContext, int glVersion) {
        if (sharedContext != null) {
            initEgl10(surface, sharedContext, glVersion);
        } else {
            initEgl14(surface, glVersion);
        }
    }

    /**
     * Uses the EGL10 API so the new context joins the share group of sharedContext.
     */
    private void initEgl10(Object surface, javax.microedition.khronos.egl.EGLContext sharedContext, int glVersion) {
        egl10 = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        display10 = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The int[2] receives the EGL major and minor version, which are not kept.
        if (display10 == EGL10.EGL_NO_DISPLAY || !egl10.eglInitialize(display10, new int[2])) {
            throw new RuntimeException("eglInitialize failed: " + egl10.eglGetError());
        }
        javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[1];
        int[] numConfigs = new int[1];
        // Requests at most one matching config; a call that succeeds but finds zero configs is
        // still a failure.
        if (!egl10.eglChooseConfig(display10, configAttributes(surface == null), configs, 1, numConfigs)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed: " + egl10.eglGetError());
        }
        config10 = configs[0];
        // The attribute list is key, value pairs ended by EGL_NONE; glVersion 2 gives {client
        // version key, 2, EGL_NONE}.
        context10 = egl10.eglCreateContext(display10, config10, sharedContext,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL10.EGL_NONE});
        // Nothing else has been created yet, so this failure needs no cleanup.
        if (context10 == null || context10 == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + egl10.eglGetError());
        }
        try {
            if (surface == null) {
                // Without a window a 1x1 pbuffer gives the context a surface to be current on.
                surface10 = egl10.eglCreatePbufferSurface(display10, config10,
                        new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
            } else {
                surface10 = egl10.eglCreateWindowSurface(display10, config10, surface, new int[]{EGL10.EGL_NONE});
            }
            // A failed surface creation and a failed make-current share one message and one
            // cleanup path.
            if (surface10 == null || surface10 == EGL10.EGL_NO_SURFACE
                    || !egl10.eglMakeCurrent(display10, surface10, surface10, context10)) {
                throw new RuntimeException("eglMakeCurrent failed: " + egl10.eglGetError());
            }
        } catch (RuntimeException e) {
            // The surface is destroyed only if one was created; the context always exists here, so
            // it is always destroyed before the rethrow.
            if (surface10 != null && surface10 != EGL10.EGL_NO_SURFACE) {
                egl10.eglDestroySurface(display10, surface10);
            }
            egl10.eglDestroyContext(display10, context10);
            throw e;
        }
    }

    /**
     * Same steps as initEgl10 through the EGL14 bindings, but with EGL_NO_CONTEXT as share
     * context, so this context shares no textures with others.
     */
    private void initEgl14(Object surface, int glVersion) {
        display14 = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version go into index 0 and 1 of the same array.
        if (display14 == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display14, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // The extra zero arguments are array offsets that the EGL14 bindings take for each array.
        if (!EGL14.eglChooseConfig(display14, configAttributes(surface == null), 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
        }
        context14 = EGL14.eglCreateContext(display14, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
        if (context14 == null || context14 == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
        try {
            if (surface == null) {
                surface14 = EGL14.eglCreatePbufferSurface(display14, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            } else {
                surface14 = EGL14.eglCreateWindowSurface(display14, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            }
            if (surface14 == null || surface14 == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display14, surface14, surface14, context14)) {
                throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
            }
        } catch (RuntimeException e) {
            if (surface14 != null && surface14 != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display14, surface14);
            }
            EGL14.eglDestroyContext(display14, context14);
            throw e;
        }
    }

    /**
     * Attribute list of key, value pairs ended by EGL_NONE. The EGL14 constants serve the EGL10
     * path too, since both bind the same standard EGL values. The pbuffer flag picks
     * EGL_PBUFFER_BIT or EGL_WINDOW_BIT for the surface the constructor will create.
     */
    private static int[] configAttributes(boolean pbuffer) {
        return new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, pbuffer ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
    }

    /**
     * The handle another EGL10SurfaceEnv can pass as sharedContext to share textures with this
     * one.
     */
    public javax.microedition.khronos.egl.EGLContext getEGLContext() {
        return context10;
    }

    public javax.microedition.khronos.egl.EGLConfig getEglConfig() {
        return config10;
    }

    /**
     * 提交当前帧。pbuffer上没有可显示的内容，但驱动以此为帧边界。
     */
    public void swap() {
        // The egl10 test picks the path the constructor took; a failed swap is only logged, so
        // rendering goes on.
        boolean swapped = egl10 != null ? egl10.eglSwapBuffers(display10, surface10)
                : EGL14.eglSwapBuffers(display14, surface14);
        if (!swapped) {
            LogUtils.e(TAG, "eglSwapBuffers failed");
        }
    }

    public void release() {
        if (egl10 != null) {
            // The context is made non-current first so the thread no longer holds the surface and
            // context being destroyed.
            egl10.eglMakeCurrent(display10, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl10.eglDestroySurface(display10, surface10);
            egl10.eglDestroyContext(display10, context10);
            // Clearing the path marker makes a later release skip this branch, and the else branch
            // too, since display14 was never set on this path.
            egl10 = null;
        } else if (display14 != null) {
            EGL14.eglMakeCurrent(display14, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display14, surface14);
            EGL14.eglDestroyContext(display14, context14);
            // Setting display14 to null makes a second release do nothing.
            display14 = null;
        }
    }
}
