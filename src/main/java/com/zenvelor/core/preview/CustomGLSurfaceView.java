/*
 * Adds nothing to GLSurfaceView; the two-argument constructor is what lets a layout inflate it
 * with XML attributes.
 */
package com.zenvelor.core.preview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * 录制与编辑预览使用的GLSurfaceView，可直接写在布局中。
 */
public class CustomGLSurfaceView extends GLSurfaceView {

    public CustomGLSurfaceView(Context context) {
        super(context);
    }

    public CustomGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
