/*
 * A lazily created singleton whose methods all lock on it, so registration, counting and clearing
 * never interleave. The first non-null context passed to setEGLContext is kept, and later ones are
 * ignored until release clears it while the count is zero.
 */
package com.zenvelor.core.preview.gl;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 进程内共享的EGL10上下文（由相机预览的GL线程登记）。各渲染线程以它为share context创建自己的上下文，
 * 没有登记时为null。occupy/deoccupy计数使用者，release在无人使用时清除。
 */
public class EGLShareContext {

    private static EGLShareContext instance;

    private EGLContext sharedContext;
    /**
     * Never goes below zero, because deoccupyResource ignores calls at zero.
     */
    private int occupied = 0;

    private EGLShareContext() {
    }

    public static synchronized EGLShareContext getInstance() {
        if (instance == null) {
            instance = new EGLShareContext();
        }
        return instance;
    }

    public synchronized EGLContext getEGLContext() {
        return sharedContext;
    }

    /**
     * 由首个创建了上下文的线程登记，之后的线程与它共享纹理。
     */
    public synchronized void setEGLContext(EGLContext context) {
        if (context != null && sharedContext == null) {
            sharedContext = context;
        }
    }

    public synchronized void occupyResource() {
        occupied++;
    }

    public synchronized void deoccupyResource() {
        if (occupied > 0) {
            occupied--;
        }
    }

    public synchronized void release() {
        // While users remain the context is kept, so release has to be called again once the count
        // reaches zero.
        if (occupied == 0) {
            sharedContext = null;
        }
    }
}
