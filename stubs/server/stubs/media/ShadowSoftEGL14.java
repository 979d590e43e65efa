package stubs.media;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the EGL driver (extends Robolectric's ShadowEGL14, which creates displays, configs,
 * contexts and surfaces): also lets the app destroy them and end its EGL session. The SoftGL model
 * is shared by all contexts.
 */
@Implements(EGL14.class)
public class ShadowSoftEGL14 extends ShadowEGL14 {

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
        return true;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay dpy) {
        return true;
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        return true;
    }
}
