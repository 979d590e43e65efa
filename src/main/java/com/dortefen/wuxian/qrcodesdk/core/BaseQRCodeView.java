package com.dortefen.wuxian.qrcodesdk.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera preview with a scan frame over it. While spotting, each preview frame the camera
 * delivers is decoded off the main thread; a frame without a code asks for the next one, a found
 * code goes to the delegate on the main thread and spotting waits for the next startSpot().
 */
public abstract class BaseQRCodeView extends RelativeLayout implements Camera.PreviewCallback {
    private static final int DARK_LUMINANCE = 60;

    protected Camera mCamera;
    protected CameraPreview mCameraPreview;
    protected ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    protected boolean mSpotAble;
    private Boolean mDark;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService decoder = Executors.newSingleThreadExecutor();

    public BaseQRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseQRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCameraPreview = new CameraPreview(context);
        addView(mCameraPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    /**
     * The camera that feeds this view, or null while none is open.
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Opens the back camera and starts its preview; a camera that cannot be opened goes to the
     * delegate's onScanQRCodeOpenCameraError.
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        mCameraPreview.setCamera(mCamera);
        if (mSpotAble) {
            requestFrame();
        }
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCameraPreview.stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startSpot() {
        mSpotAble = true;
        startCamera();
        requestFrame();
    }

    public void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
        }
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(View.VISIBLE);
    }

    public void hiddenScanRect() {
        mScanBoxView.setVisibility(View.GONE);
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
        decoder.shutdownNow();
    }

    private void requestFrame() {
        if (mSpotAble && mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mSpotAble || data == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        if (data.length < width * height) {
            requestFrame();
            return;
        }
        checkBrightness(data, width, height);
        if (decoder.isShutdown()) {
            return;
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String result = processData(data, width, height);
                QRCodeUtil.d("frame " + width + "x" + height + " -> " + result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mSpotAble) {
                            return;
                        }
                        if (TextUtils.isEmpty(result)) {
                            requestFrame();
                        } else if (mDelegate != null) {
                            mDelegate.onScanQRCodeSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Tells the delegate when the mean luminance of the frame crosses into dark or out of it.
     */
    private void checkBrightness(byte[] data, int width, int height) {
        long sum = 0;
        int count = 0;
        int step = 10;
        for (int i = 0; i < width * height; i += step) {
            sum += data[i] & 0xFF;
            count++;
        }
        boolean dark = count > 0 && sum / count < DARK_LUMINANCE;
        boolean changed = mDark == null ? dark : mDark != dark;
        mDark = dark;
        if (changed && mDelegate != null) {
            mDelegate.onCameraAmbientBrightnessChanged(dark);
        }
    }

    /**
     * The text of the code in an NV21 frame, or null when there is none.
     */
    protected abstract String processData(byte[] data, int width, int height);

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
