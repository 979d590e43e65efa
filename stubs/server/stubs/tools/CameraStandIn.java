package stubs.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.wuxian.qrcodesdk.core.BaseQRCodeView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the camera device in front of a scan screen: show() puts a picture (e.g. a QR code)
 * in front of the camera that the screen's scan view opened, and the camera delivers it as one
 * preview frame (NV21, the preview size the view chose, the picture centred on white) to the
 * preview callback the view set, as Robolectric's camera does.
 */
public class CameraStandIn {

    /** False when the activity shows no scan view or its camera is not open. */
    public static boolean show(Activity activity, Bitmap picture) {
        BaseQRCodeView view = find(activity.getWindow().getDecorView());
        Camera camera = view == null ? null : view.getCamera();
        if (camera == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(picture, size.width, size.height));
        return true;
    }

    /** The picture, scaled to 80% of the frame's height and centred on white, as an NV21 frame. */
    static byte[] frame(Bitmap picture, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int side = Math.min(width, height) * 4 / 5;
        float scale = Math.min((float) side / picture.getWidth(), (float) side / picture.getHeight());
        int w = Math.round(picture.getWidth() * scale);
        int h = Math.round(picture.getHeight() * scale);
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        for (int y = 0; y < h; y++) {
            int sy = Math.min(picture.getHeight() - 1, (int) (y / scale));
            for (int x = 0; x < w; x++) {
                int sx = Math.min(picture.getWidth() - 1, (int) (x / scale));
                int c = pixels[sy * picture.getWidth() + sx];
                int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                nv21[(top + y) * width + left + x] = (byte) luma;
            }
        }
        return nv21;
    }

    private static BaseQRCodeView find(View view) {
        if (view instanceof BaseQRCodeView) {
            return (BaseQRCodeView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BaseQRCodeView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
