package stubs.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's camera hardware (media device layer, not app code). install() gives the
 * device a back camera (sensor at 90 degrees) and a front camera (270), the camera features, and
 * the camera and microphone permissions. Pictures the cameras "see" are generated: colour bars
 * whose hue differs between the two cameras, with a white square that moves across the picture
 * once a second, so consecutive frames differ.
 */
public final class MediaDevice {

    public static final int BACK_CAMERA = 0;
    public static final int FRONT_CAMERA = 1;

    private MediaDevice() {
    }

    public static void install(Application application) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(BACK_CAMERA, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(FRONT_CAMERA, front);
    }

    /**
     * The picture camera cameraId sees at timeMs, as I420 of width x height.
     */
    public static byte[] i420Picture(int cameraId, int width, int height, long timeMs) {
        width &= ~1;
        height &= ~1;
        byte[] out = new byte[Pixels.i420Size(width, height)];
        int square = Math.max(2, Math.min(width, height) / 4);
        int squareX = (int) ((timeMs % 1000) * Math.max(1, width - square) / 1000);
        int squareY = (height - square) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inSquare = x >= squareX && x < squareX + square && y >= squareY && y < squareY + square;
                out[y * width + x] = (byte) (inSquare ? 235 : 60 + (x * 120 / Math.max(1, width)));
            }
        }
        int cw = width / 2;
        int ch = height / 2;
        int bars = 4;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int bar = x * bars / Math.max(1, cw);
                int u = cameraId == FRONT_CAMERA ? 90 + bar * 30 : 200 - bar * 30;
                int v = cameraId == FRONT_CAMERA ? 200 - bar * 20 : 80 + bar * 25;
                out[width * height + y * cw + x] = (byte) u;
                out[width * height + cw * ch + y * cw + x] = (byte) v;
            }
        }
        return out;
    }

    public static byte[] nv21Picture(int cameraId, int width, int height, long timeMs) {
        return Pixels.i420ToNv21(i420Picture(cameraId, width, height, timeMs), width & ~1, height & ~1);
    }

    /**
     * A photo as the camera's JPEG bytes.
     */
    public static byte[] jpegPicture(int cameraId, int width, int height, long timeMs) {
        width &= ~1;
        height &= ~1;
        byte[] rgba = Pixels.i420ToRgba(i420Picture(cameraId, width, height, timeMs), width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = (y * width + x) * 4;
                image.setRGB(x, y, ((rgba[o] & 0xff) << 16) | ((rgba[o + 1] & 0xff) << 8) | (rgba[o + 2] & 0xff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Microphone samples: a quiet 440 Hz tone, 16-bit mono, from sample frame start on.
     */
    public static short[] microphone(long start, int count, int sampleRate) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = (short) (Math.sin(2 * Math.PI * 440 * (start + i) / sampleRate) * 3000);
        }
        return out;
    }
}
