/*
 * Target, level, internalformat and border are ignored here, while Android's GLUtils uploads into
 * the given target and mip level.
 */
package stubs.media;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for GLUtils' bitmap uploads (native on a device): hands the bitmap's pixels to the SoftGL
 * model's bound texture.
 */
@Implements(GLUtils.class)
public class ShadowSoftGLUtils {

    private static int[] pixels(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return argb;
    }

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        SoftGL.texImageArgb(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected static void texImage2D(int target, int level, int internalformat, Bitmap bitmap, int border) {
        SoftGL.texImageArgb(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
        SoftGL.texSubImageArgb(xoffset, yoffset, pixels(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }
}
