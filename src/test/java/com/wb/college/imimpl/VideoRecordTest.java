/*
 * Records a take through FullRecordPresenter and checks the outcome from the callbacks of a test
 * IFullRecordView. setUp installs MediaDevice, grants camera and audio permission, and starts a
 * plain Activity to host the recording. Each presenter is attached, created and resumed, and a
 * test starts recording only once a preview has been reported. RecordView appends each callback to
 * events and stores the composed path, and waitFor polls those until the expected one appears. A
 * take at least as long as the minimum duration gives a composed video; a shorter one gives a
 * picture.
 */
package com.wb.college.imimpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;

import com.android.gmacs.record.FullRecordPresenter;
import com.android.gmacs.record.IFullRecordView;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.RecorderParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaDevice;

/**
 * Job 4: a short video is recorded for the chat with FullRecordPresenter, through the media part's
 * recorder with the codecs the app's IM start registers (the camera and microphone are the media
 * stand-ins); a take shorter than the minimum becomes a picture instead.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    private Activity activity;
    /**
     * Written by the recorder callbacks and read by the polling loop. CopyOnWriteArrayList and
     * volatile let the test thread see writes made on another thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile String composed;

    private class RecordView implements IFullRecordView {
        /**
         * The surface is built from activity, so a RecordView can only be made after setUp.
         */
        private final SurfaceView surface = new SurfaceView(activity);

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void onError(int type, String msg) {
            events.add("error:" + msg);
        }

        @Override
        public void onTakePicture(Bitmap bitmap, boolean isPortrait) {
            events.add("picture:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void onCameraPreview() {
            events.add("preview");
        }

        @Override
        public void onCameraOpened() {
        }

        @Override
        public void onCameraClosed() {
        }

        @Override
        public void onCameraSwitched(boolean isFront) {
        }

        @Override
        public void onCameraPreviewSize(int width, int height) {
        }

        @Override
        public void onRecordShort() {
        }

        @Override
        public void onRecordStop() {
            events.add("stop");
        }

        @Override
        public void onRecordFinished(Clip lastClip) {
            events.add("finished");
        }

        @Override
        public void onComposeFinish(String outputPath) {
            composed = outputPath;
        }

        @Override
        public void onFocusResult(boolean isFocused) {
        }

        @Override
        public RecorderParameters getRecorderParameters() {
            // Records at 96x128, 15 frames per second and 300,000 bits per second.
            return new RecorderParameters.Builder().setWidth(96).setHeight(128).setFrameRate(15).setBitRate(300 * 1000).build();
        }

        @Override
        public SurfaceView getSurfaceView() {
            return surface;
        }
    }

    @Before
    public void setUp() {
        MediaDevice.install(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls for up to 15 seconds, idling the main looper on each 20 ms round so that callbacks
     * posted to it run. On timeout the error lists every event seen so far.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The output directory is created before the presenter is given its path. attach, onCreate and
     * onResume run in that order, and the method returns only after "preview" arrives.
     */
    private FullRecordPresenter<RecordView> presenter(int minDuration) throws Exception {
        File out = new File(activity.getFilesDir(), "video");
        out.mkdirs();
        FullRecordPresenter<RecordView> presenter = new FullRecordPresenter<>(minDuration, 5000, out.getAbsolutePath(), "");
        presenter.attach(new RecordView());
        presenter.onCreate(null);
        presenter.onResume();
        waitFor(() -> events.contains("preview"));
        return presenter;
    }

    @Test
    public void aTakeIsRecordedAndComposedIntoAVideo() throws Exception {
        // The take lasts 900 ms against a 300 ms minimum, so it is composed into a video and the
        // output file must not be empty.
        FullRecordPresenter<RecordView> presenter = presenter(300);
        presenter.startRecord();
        Thread.sleep(900);
        presenter.stopRecord(false, false, 900);
        waitFor(() -> composed != null);
        assertTrue(events.contains("finished"));
        assertTrue(new File(composed).length() > 0);
        presenter.onDestroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTakeShorterThanTheMinimumBecomesAPicture() throws Exception {
        // The take lasts 400 ms against a 3000 ms minimum, so it ends as a picture and "finished"
        // never fires.
        FullRecordPresenter<RecordView> presenter = presenter(3000);
        presenter.startRecord();
        Thread.sleep(400);
        presenter.stopRecord(false, false, 400);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("picture:")));
        assertTrue(!events.contains("finished"));
        presenter.onDestroy();
    }
}
