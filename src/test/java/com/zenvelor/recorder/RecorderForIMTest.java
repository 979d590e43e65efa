/*
 * Robolectric tests that take RecorderForIM through its life cycle (initialize, openCamera,
 * preview, startRecord and stopRecord, compose, release) using a SurfaceView in an Activity that
 * setUp builds after installing MediaDevice and registering the FFmpeg codec and simple recorder
 * generators. Listener callbacks add tags to the shared events list or fill composeResult and the
 * photo fields. waitFor idles the main looper and sleeps until the expected tag or value appears.
 * The tests check clip state and duration, the composed file's metadata, the automatic stop at the
 * maximum duration, refusals before initialize and after release, and the orientation of a taken
 * photo.
 */
package com.zenvelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.SurfaceView;

import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.util.BitmapUtils;
import com.zenvelor.mediarecorder.SimpleRecorderGeneratorRegister;

import org.json.JSONObject;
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
 * Job: the chat records a short video with RecorderForIM (as FullRecordPresenter drives it, with the
 * codecs WChatInitImpl registers): the camera stand-in's pictures are recorded into a clip and the
 * clip is composed into the video file the chat sends.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderForIMTest {

    /**
     * A fully set-up Activity, so each recorder gets a real Activity and a SurfaceView attached to
     * it.
     */
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The JSON string from onComposeFinished; volatile because the test thread polls it, and
     * parsed only once it is non-null.
     */
    private volatile String composeResult;

    @Before
    public void setUp() {
        MediaDevice.install(RuntimeEnvironment.getApplication());
        // as WChatInitImpl registers the codecs
        FFMpegCodecGeneratorRegister.register();
        SimpleRecorderGeneratorRegister.register();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Same polling as the other tests, but each call passes its own timeout: 5 s for preview or
     * photo, 10 s for clip state or compose.
     */
    private void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void recordsAClipAndComposesIt() throws Exception {
        // 96x128 at 15 fps and 300 * 1000 bit/s.
        RecorderParameters parameters = new RecorderParameters.Builder()
                .setWidth(96).setHeight(128).setFrameRate(15).setBitRate(300 * 1000).build();
        // The maximum duration is 5000 ms, well above the 800 ms take, so only stopRecord ends
        // this recording.
        RecorderForIM recorder = new RecorderForIM(activity, new SurfaceView(activity), parameters, 5000, new Listener());
        assertTrue(recorder.initialize());
        assertTrue(recorder.openCamera(false));
        // Recording starts only after the preview callback, since the pictures come from the
        // preview.
        waitFor(() -> events.contains("previewed"), 5000);
        assertTrue(recorder.startRecord());
        Thread.sleep(800);
        assertTrue(recorder.stopRecord(true));
        // Stopping changes clip 0's state once it has been written; the state is then 3 and the
        // clip spans more than 400 of the roughly 800 recorded ms, which leaves room for timing
        // slack.
        waitFor(() -> events.contains("clipState:0"), 10000);
        assertEquals(3, recorder.getClip(0).getState());
        assertTrue(recorder.getClip(0).getDuration() > 400);

        File out = new File(activity.getFilesDir(), "composed");
        // compose needs an existing output directory, so it is created first.
        out.mkdirs();
        // compose returns at once; the outcome arrives as a JSON string whose success and out_path
        // fields are read below.
        assertTrue(recorder.compose(out.getAbsolutePath()));
        waitFor(() -> composeResult != null, 10000);
        JSONObject result = new JSONObject(composeResult);
        assertTrue(result.getBoolean("success"));
        File video = new File(result.getString("out_path"));
        assertTrue(video.length() > 0);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        // The composed file must contain a video track.
        assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        recorder.release();
    }

    @Test
    public void theMaximumDurationEndsTheTake() throws Exception {
        // Only the size is set; frame rate and bit rate use the builder's defaults.
        RecorderParameters parameters = new RecorderParameters.Builder().setWidth(96).setHeight(128).build();
        // A maximum duration of 700 ms, so the recorder ends the take by itself.
        RecorderForIM recorder = new RecorderForIM(activity, new SurfaceView(activity), parameters, 700, new Listener());
        assertTrue(recorder.initialize());
        recorder.openCamera(false);
        waitFor(() -> events.contains("previewed"), 5000);
        assertTrue(recorder.startRecord());
        // Record state 1 while recording, 0 once stopped, and -1 after release (and before
        // initialize).
        assertEquals(1, recorder.getRecordState());
        // nobody stops the take: the recorder stops it at 700 ms
        waitFor(() -> events.contains("clipState:0"), 10000);
        assertTrue(events.contains("stopped:0"));
        assertEquals(0, recorder.getRecordState());
        long duration = recorder.getClip(0).getDuration();
        // Accepts 500 to 900 ms around the 700 ms limit to allow for timing slack.
        assertTrue("duration " + duration, duration >= 500 && duration <= 900);
        // the chat records one take a session: a second take is refused, and the listener hears why
        assertFalse(recorder.startRecord());
        // The refusal reaches the listener with code 8454403 and this exact message.
        assertTrue(events.toString(), events.contains("error:8454403:SimpleRecorder只可录制一段视频"));
        // a deleted take is gone from the list
        recorder.deleteClip();
        assertEquals(0, recorder.getClips().size());
        recorder.release();
        assertEquals(-1, recorder.getRecordState());
        // A released recorder cannot be initialized again.
        assertFalse(recorder.initialize());
    }

    @Test
    public void nothingWorksBeforeInitialize() {
        RecorderParameters parameters = new RecorderParameters.Builder().build();
        RecorderForIM recorder = new RecorderForIM(activity, new SurfaceView(activity), parameters, 1000, new Listener());
        // Before initialize every action returns false, the state is -1, getClips returns null
        // rather than an empty list, and isFrontCamera is false.
        assertFalse(recorder.openCamera(false));
        assertFalse(recorder.startRecord());
        assertFalse(recorder.takePhoto());
        assertEquals(-1, recorder.getRecordState());
        assertNull(recorder.getClips());
        assertFalse(recorder.isFrontCamera());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoComesUpright() throws Exception {
        RecorderParameters parameters = new RecorderParameters.Builder().setWidth(96).setHeight(128).build();
        RecorderForIM recorder = new RecorderForIM(activity, new SurfaceView(activity), parameters, 5000, new Listener());
        recorder.initialize();
        recorder.openCamera(false);
        waitFor(() -> events.contains("previewed"), 5000);
        assertTrue(recorder.takePhoto());
        waitFor(() -> photo != null, 5000);
        // the back camera's sensor is at 90 degrees: the landscape JPEG is turned to portrait,
        // as FullRecordPresenter does before showing it
        Bitmap jpeg = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // makeFitBitmap turns the JPEG by the reported degree, so the width and height swap: a
        // landscape picture becomes portrait.
        Bitmap upright = BitmapUtils.makeFitBitmap(photo, photoDegree, false);
        assertEquals(90, photoDegree);
        assertEquals(jpeg.getWidth(), upright.getHeight());
        assertEquals(jpeg.getHeight(), upright.getWidth());
        assertTrue(jpeg.getWidth() > jpeg.getHeight());
        recorder.release();
    }

    /**
     * Set by onTakenPhoto, which writes photoDegree before photo; because both are volatile, once
     * photo is non-null the degree read afterwards is the one delivered with it.
     */
    private volatile byte[] photo;
    private volatile int photoDegree;

    /**
     * Only the callbacks the tests wait on or check are recorded; the others do nothing.
     */
    private class Listener implements IRecorderListener {
        @Override public void onInitialized() { events.add("initialized"); }
        @Override public void onReleased() { events.add("released"); }
        @Override public void onCameraOpened(boolean front) { events.add("opened"); }
        @Override public void onCameraClosed(boolean front) { events.add("closed"); }
        @Override public void onCameraPreviewed(boolean front) { events.add("previewed"); }
        @Override public void onCameraPreviewSize(int width, int height) { events.add("size:" + width + "x" + height); }
        @Override public void onCameraSwitched(boolean front) { events.add("switched:" + front); }
        @Override public void onFlashOpened() { }
        @Override public void onFlashClosed() { }
        @Override public void onFocused(boolean ok) { }
        @Override public void onTakenPhoto(byte[] data, int degree, int deviceOrient) { photoDegree = degree; photo = data; }
        @Override public void onJsonLoaded(JSONObject json) { }
        @Override public void onRecordStarted(int clip) { events.add("started:" + clip); }
        @Override public void onRecording(int clip, long duration) { }
        @Override public void onRecordingFrame(BaseFrame frame) { }
        @Override public void onRecordStopped(int clip) { events.add("stopped:" + clip); }
        @Override public void onClipAdded(int clip) { }
        @Override public void onClipDeleted(int clip) { }
        @Override public void onClipMoved(int clip, int to) { }
        @Override public void onClipStateChanged(int clip) { events.add("clipState:" + clip); }
        @Override public void onClipDataChanged(int clip, String info) { }
        @Override public void onComposeBegin() { }
        @Override public void onComposing(int percentage) { }
        @Override public void onComposeFinished(String result) { composeResult = result; events.add("composed"); }
        @Override public void onError(int type, String msg) { events.add("error:" + type + ":" + msg); }
    }
}
