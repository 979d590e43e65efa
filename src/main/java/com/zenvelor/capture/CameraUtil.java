/*
 * Helps set up a legacy android.hardware.Camera preview: it turns the screen rotation into
 * degrees, works out how far a given camera's preview must turn, and picks a frame-rate range and
 * sizes from the lists the camera reports. Every method is static and keeps no state. The value
 * from getDisplayRotation is the degrees argument that getDisplayOrientation expects. The size
 * pickers compare camera sizes, which are in sensor orientation, against screen metrics or a
 * requested size.
 */
package com.zenvelor.capture;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.List;

/**
 * 相机方向与尺寸选择。相机给出的尺寸都是传感器方向（横向）的宽高。
 */
public class CameraUtil {

    /**
     * 屏幕当前的旋转角度：0、90、180或270。
     */
    public static int getDisplayRotation(Activity activity) {
        // Surface rotation constants are indices, not angles, so they are mapped to degrees here;
        // an unknown value falls through to 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * 预览画面需要顺时针旋转的角度，使之与屏幕方向一致。前置摄像头的预览是镜像的，按镜像补偿。
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        // Reads the sensor mounting angle and facing for this id; the id must be one that
        // Camera.getCameraInfo accepts.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: add the screen rotation, then negate modulo 360 to undo the mirror.
            // Example: sensor 270 and screen 90 give (270+90)%360=0, then (360-0)%360=0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back camera: sensor 90 and screen 0 give (90-0+360)%360=90; the +360 keeps the
            // result non-negative when degrees is larger than the sensor angle.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 选择上限帧率最高的区间，上限相同时选下限较高的。没有可选区间时返回null。
     */
    public static int[] getOptimalPreviewFps(List<int[]> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        int[] best = null;
        for (int[] range : ranges) {
            // Null entries and entries shorter than two are skipped; if every entry is skipped,
            // null is returned.
            if (range == null || range.length < 2) {
                continue;
            }
            // Index 1 is the upper bound and index 0 the lower: [15,30] beats [24,24], and [30,30]
            // beats [15,30]. The chosen array from the list is returned as is.
            if (best == null || range[1] > best[1] || (range[1] == best[1] && range[0] > best[0])) {
                best = range;
            }
        }
        return best;
    }

    /**
     * 短视频录制的预览尺寸：在宽高都不小于录制尺寸的预览尺寸中，选比例最接近屏幕、面积最小的一个；
     * 都不够大时选面积最大的。orientation为90或270时录制尺寸先转到传感器方向再比较。
     */
    public static Camera.Size getOptimalPreviewSizeMars(Activity activity, int orientation,
                                                        List<Camera.Size> sizes, int refWidth, int refHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int targetWidth = refWidth;
        int targetHeight = refHeight;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // For portrait orientations both the reference size and the screen size are swapped, so
        // all comparisons happen in the landscape sensor orientation. Example: ref 720x1280 at 90
        // becomes target 1280x720.
        if (orientation == 90 || orientation == 270) {
            targetWidth = refHeight;
            targetHeight = refWidth;
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        // A zero screen height gives ratio 0, which switches off the ratio test so that every
        // large-enough size scores 0 and the smallest area wins.
        double screenRatio = screenHeight > 0 ? (double) screenWidth / screenHeight : 0;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width < targetWidth || size.height < targetHeight) {
                continue;
            }
            double ratioDiff = screenRatio > 0 ? Math.abs((double) size.width / size.height - screenRatio) : 0;
            // Ratio differences within 0.01 count as a tie, broken by the smaller area; otherwise
            // a size must be more than 0.01 closer to replace the best. Example: screen 1920x1080
            // (1.778) and target 1280x720: both 1280x720 and 1920x1080 differ by 0, so 1280x720
            // wins on area.
            if (best == null || ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01
                    && size.width * size.height < best.width * best.height)) {
                best = size;
                bestRatioDiff = ratioDiff;
            }
        }
        // No size reached the target in both dimensions, so the largest area is taken instead; a
        // non-empty list yields a size here.
        if (best == null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * 长视频录制的预览尺寸：在不超过相机推荐录像尺寸的预览尺寸中，选比例最接近屏幕、面积最大的一个。
     */
    public static Camera.Size getOptimalPreviewSizeMercury(Activity activity, List<Camera.Size> sizes,
                                                           Camera.Size preferred, int cameraId) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The ratio is long side over short side whatever the current screen orientation, which
        // matches the landscape camera sizes.
        double screenRatio = shortSide > 0 ? (double) longSide / shortSide : 0;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // preferred caps the area, not each dimension; a null preferred removes the cap.
            if (preferred != null && size.width * size.height > preferred.width * preferred.height) {
                continue;
            }
            double ratioDiff = screenRatio > 0 ? Math.abs((double) size.width / size.height - screenRatio) : 0;
            // Same 0.01 tie band as the short video picker, but a tie goes to the larger area.
            if (best == null || ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01
                    && size.width * size.height > best.width * best.height)) {
                best = size;
                bestRatioDiff = ratioDiff;
            }
        }
        // If every size is larger in area than preferred, the first listed size is used.
        return best != null ? best : sizes.get(0);
    }

    /**
     * 与width x height比例最接近的尺寸，比例相同时选面积最接近的。列表为空时返回null。
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        // Non-positive width or height also returns null, which keeps the target ratio from
        // dividing by zero.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        double targetRatio = (double) width / height;
        long targetArea = (long) width * height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            long areaDiff = Math.abs((long) size.width * size.height - targetArea);
            // The first size beats the MAX_VALUE start; later sizes need a ratio more than 0.01
            // closer, or a ratio within 0.01 and a smaller area difference. Example: target
            // 1280x720 with 1920x1080 and 1280x720 ties on ratio, and 1280x720 wins with area
            // difference 0.
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }
}
