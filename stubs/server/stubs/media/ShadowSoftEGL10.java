package stubs.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the EGL10 driver (com.google.android.gles_jni.EGLImpl, native on a device): every
 * display, config, context and surface request succeeds with a fresh handle, so the app's EGL
 * environments come up; the SoftGL model is shared by all of them.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl")
public class ShadowSoftEGL10 {

    private static final AtomicLong HANDLES = new AtomicLong(100);
    private static final ThreadLocal<long[]> CURRENT = new ThreadLocal<long[]>() {
        @Override
        protected long[] initialValue() {
            return new long[]{0, 0};
        }
    };

    private static long handleOf(Object eglObject, String field) {
        try {
            return ReflectionHelpers.getField(eglObject, field);
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
                                      int[] numConfig) {
        if (configs != null && configSize > 0) {
            Class<?> configClass = ReflectionHelpers.loadClass(EGL10.class.getClassLoader() == null
                    ? ShadowSoftEGL10.class.getClassLoader() : display.getClass().getClassLoader(),
                    "com.google.android.gles_jni.EGLConfigImpl");
            configs[0] = (EGLConfig) ReflectionHelpers.callConstructor(configClass,
                    ReflectionHelpers.ClassParameter.from(long.class, HANDLES.incrementAndGet()));
        }
        if (numConfig != null && numConfig.length > 0) {
            numConfig[0] = 1;
        }
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = 8;
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        long[] current = CURRENT.get();
        current[0] = handleOf(context, "mEGLContext");
        current[1] = handleOf(draw, "mEGLSurface");
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected boolean eglReleaseThread() {
        return true;
    }

    @Implementation
    protected boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 1;
        return true;
    }

    @Implementation
    protected long _eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected long _eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected long _eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected long _eglCreateWindowSurfaceTexture(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected long _eglGetDisplay(Object nativeDisplay) {
        return 1;
    }

    @Implementation
    protected long _eglGetCurrentContext() {
        return CURRENT.get()[0];
    }

    @Implementation
    protected long _eglGetCurrentDisplay() {
        return 1;
    }

    @Implementation
    protected long _eglGetCurrentSurface(int readdraw) {
        return CURRENT.get()[1];
    }
}
