package stubs.media;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MediaRecorder service (extends Robolectric's ShadowMediaRecorder, which only
 * tracks state): between start and stop it takes pictures from the camera stand-in set by
 * setCamera at the video frame rate (15 when none is set) and samples from the microphone
 * stand-in, and stop writes them to the output file as an MP4 (JCodec: H.264 at the video size and
 * bit rate, 16-bit PCM mono 44.1 kHz) with the orientation hint as the display rotation. When the
 * maximum duration is reached, recording ends and MEDIA_RECORDER_INFO_MAX_DURATION_REACHED goes to
 * the info listener on the main thread. stop with no picture taken fails as on a device.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private static final int SAMPLE_RATE = 44100;

    @RealObject
    private MediaRecorder recorder;

    private int orientationHint;
    private volatile Thread captureThread;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private volatile long recordedMs;

    @Implementation
    protected void setOrientationHint(int degrees) {
        this.orientationHint = degrees;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        synchronized (frames) {
            frames.clear();
            times.clear();
        }
        recordedMs = 0;
        Thread thread = new Thread(this::capture, "media_recorder");
        thread.setDaemon(true);
        captureThread = thread;
        thread.start();
    }

    private int frameRate() {
        return getVideoFrameRate() > 0 ? getVideoFrameRate() : 15;
    }

    private void capture() {
        Thread self = Thread.currentThread();
        long start = System.currentTimeMillis();
        Camera camera = getCamera();
        ShadowDeviceCamera source = camera == null ? null : (ShadowDeviceCamera) Shadow.extract(camera);
        int width = getVideoWidth() & ~1;
        int height = getVideoHeight() & ~1;
        while (captureThread == self) {
            long now = System.currentTimeMillis() - start;
            if (getMaxDuration() > 0 && now >= getMaxDuration()) {
                captureThread = null;
                final MediaRecorder.OnInfoListener listener = getInfoListener();
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onInfo(recorder,
                            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
                }
                break;
            }
            if (source != null && width > 0 && height > 0) {
                byte[] picture = source.currentI420(width, height);
                synchronized (frames) {
                    frames.add(picture);
                    times.add(now);
                }
            }
            recordedMs = now;
            try {
                Thread.sleep(1000 / frameRate());
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void stopCapture() {
        Thread thread = captureThread;
        captureThread = null;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    @Implementation
    protected void stop() {
        stopCapture();
        super.stop();
        List<byte[]> pictures;
        List<Long> stamps;
        synchronized (frames) {
            pictures = new ArrayList<>(frames);
            stamps = new ArrayList<>(times);
            frames.clear();
            times.clear();
        }
        if (pictures.isEmpty() || getOutputPath() == null) {
            throw new RuntimeException("stop failed.");
        }
        try {
            Mp4Media.Writer writer = new Mp4Media.Writer(new File(getOutputPath()), getVideoWidth(), getVideoHeight(),
                    frameRate(), getVideoEncodingBitRate(), orientationHint, 1, SAMPLE_RATE);
            for (int i = 0; i < pictures.size(); i++) {
                writer.addVideo(pictures.get(i), getVideoWidth() & ~1, getVideoHeight() & ~1, stamps.get(i));
            }
            long lastMs = stamps.get(stamps.size() - 1) + 1000 / frameRate();
            int samples = (int) (lastMs * SAMPLE_RATE / 1000);
            writer.addAudio(MediaDevice.microphone(0, samples, SAMPLE_RATE), samples);
            writer.finish();
        } catch (Exception e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }

    @Override
    @Implementation
    protected void reset() {
        stopCapture();
        super.reset();
    }

    @Override
    @Implementation
    protected void release() {
        stopCapture();
        super.release();
    }
}
