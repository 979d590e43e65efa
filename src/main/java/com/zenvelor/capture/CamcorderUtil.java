/*
 * Static helpers that tune android.hardware.Camera parameters and recording profiles for video
 * capture, choosing values by device model, by AppConfig flags and by the modes the camera reports
 * as supported. The setters edit a Camera.Parameters object in place and do not apply it, so the
 * caller must pass it to Camera.setParameters afterwards; autoFocusMode and videoFocusMode are the
 * exception and apply their change at once. setFocusModeForCamera also records its choice in the
 * shared static lastFocusMode.
 */
package com.zenvelor.capture;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 录像机工具类，主要用于根据模式，品牌，硬件能力， 设置录制分辨率，模式。
 * 
 */
public class CamcorderUtil {
	
	/**
	 * Focus mode last picked by setFocusModeForCamera. It stays null until that method chooses a
	 * mode, and it is left unchanged when the second step of that method finds no usable mode.
	 */
	public static String lastFocusMode = null;

	private static final String TAG = CamcorderUtil.class.getSimpleName();

	/**
	 * Returns a fixed 640x480 width/height pair for one device model and null for every other
	 * model, so callers must handle null.
	 */
	public static int[] getSupportVideoSizeManual(){
		int[] ss = new int[2];
		if(Build.MODEL.equals("M030")){
			ss[0] = 640;
			ss[1] = 480;
			return ss;
		}
		return null;
	}
	
	/**
	 * 判断是否支持闪光灯
	 */
	public static boolean supportFlash() {
		if (Build.MODEL.equals("GT-I9100G"))
			return false;

		return true;
	}

	

	/**
	 * 获得用于设备的支持好的分辨率与配置均在此
	 */
	public static CamcorderProfile getSupportCamcorderProfile() {
		CamcorderProfile profile;
		// Models whose name contains the matched text get the 480p profile. All others get the
		// highest-quality profile, which CamcorderProfile.get(int) takes from the first
		// back-facing camera.
		if (Build.MODEL.contains("MT887")) {
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		} else {
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		}

		return profile;
	}

	/**
	 * Null-safe membership test: a null list counts as not supported, so callers need no null
	 * check of their own.
	 */
	private static boolean isModeSupported(String mode, List supported) {
		return (supported != null && supported.indexOf(mode) >= 0);
	}

	/**
	 * 判断是否支持设置的分辨率
	 */
	public static boolean isSizeSupported(int width, int height,
			List<Camera.Size> supported) {
		// Width and height must match exactly, so 1280x720 does not match a 720x1280 entry. A null
		// list yields false.
		if (supported != null) {
			for (Camera.Size size : supported) {
				if (size.width == width && size.height == height) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * if support,set to enable mode.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static void setVideoMode(Camera.Parameters params, boolean enable) {

		// Both vendor keys are written when both AppConfig flags are set. The value is "1" to
		// enable and "0" to disable.
		if (params != null && AppConfig.getInstance().supportsCamMode()) {
			String text = enable ? "1" : "0";
			params.set("cam_mode", text);
		}

		if (params != null && AppConfig.getInstance().supportsCamModeHyphen()) {
			String text = enable ? "1" : "0";
			params.set("cam-mode", text);
		}
	}

	/**
	 * 提前设置预览的尺寸
	 */
	@SuppressWarnings("deprecation")
	public static void setEarlyVideoSize(Camera.Parameters params,
			CamcorderProfile mCameraProfile) {

		// Writes the profile's frame size as "WxH", for example 1280x720, and only when AppConfig
		// reports support for the early video-size key.
		if (params != null && mCameraProfile != null
				&& AppConfig.getInstance().supportsEarlyVideoSize()) {
			String text = mCameraProfile.videoFrameWidth + "x"
					+ mCameraProfile.videoFrameHeight;
			params.set("video-size", text);
		}

	}

	public static void setFocusModeForCamera(Camera.Parameters params) {
		// params must not be null, because its supported focus list is read before anything else.
		List<String> supportedFocus = params.getSupportedFocusModes();
		// Continuous-picture is set first. The branch below keeps it only for the listed models
		// and otherwise replaces it with continuous-video or, failing that, auto. If neither of
		// those is supported, continuous-picture stays set but lastFocusMode is not updated.
		if (isModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
				supportedFocus)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		if ((Build.MODEL.startsWith("GT-I950")
				|| Build.MODEL.endsWith("SCH-I959")
				|| Build.MODEL.endsWith("MEIZU MX3")) // 魅族
				&& isModeSupported(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
						supportedFocus)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			lastFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		} else {
			// 连续对焦
			if (isModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
					supportedFocus)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				lastFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			} else if (isModeSupported(Camera.Parameters.FOCUS_MODE_AUTO,
					supportedFocus)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				lastFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			}

		}
	}

	public static void autoFocusMode(Camera mCameraDevice,
			Camera.Parameters params) {
		if (mCameraDevice == null || params == null)
			return;

		// The mode is applied at once through setParameters. Any exception is printed and
		// swallowed, so callers get no failure signal.
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		try {
			mCameraDevice.setParameters(params);
		} catch (IllegalStateException x) {
			x.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void videoFocusMode(Camera mCameraDevice,
			Camera.Parameters params) {
		if (mCameraDevice == null || params == null)
			return;

		// Same flow as autoFocusMode, using the continuous-video mode string.
		params.setFocusMode("continuous-video");
		try {
			mCameraDevice.setParameters(params);
		} catch (IllegalStateException x) {
			x.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setWhiteBalance(Camera.Parameters params) {
		if (params == null) {
			return;
		}
		List<String> supportedWhiteBalance = params.getSupportedWhiteBalance();
		// White balance is set to auto only when the device reports it as supported; otherwise
		// params are left as they are.
		if (isModeSupported(Camera.Parameters.WHITE_BALANCE_AUTO,
				supportedWhiteBalance)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

		}
	}

	@SuppressLint("NewApi")
	public static void setVideoStabilization(Camera.Parameters params) {
		if (params == null) {
			return;
		}
		// The support flag is read as a raw parameter string, so only the exact text "true" turns
		// stabilization on.
		if ("true".equals(params.get("video-stabilization-supported"))) {
			params.set("video-stabilization", "true");
		}
	}

	public static void dumpParameters(Camera.Parameters params) {
		if (params == null) {
			return;
		}
		// The TreeSet sorts the key=value entries produced by flatten() and merges exact
		// duplicates.
		Set<String> set = new TreeSet<String>(); // sort.
		set.addAll(Arrays.asList(params.flatten().split(";")));

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			String text = it.next();
			// If appending the next entry would push the text past 2044 characters, the builder
			// starts over without the opening bracket, so it keeps only the tail of the list.
			if (builder.length() + text.length() > 2044) {
				builder = new StringBuilder();
			}
			builder.append(text);
			if (it.hasNext()) {
				builder.append(", ");
			}
		}
		builder.append("]");
	}

	public static boolean isLitePhone() {
		return false;
	}

}
