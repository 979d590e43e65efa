package com.zenvelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.SurfaceView;

import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.mediarecorder.SimpleRecorderGeneratorRegister;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaDevice;

@RunWith(RobolectricTestRunner.class)
public class RecorderForIMTest {

    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile String composeResult;

    @Before
    public void setUp() {
        MediaDevice.install(RuntimeEnvironment.getApplication());
        // as WChatInitImpl registers the codecs
        FFMpegCodecGeneratorRegister.register();
        SimpleRecorderGeneratorRegister.register();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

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
        RecorderParameters parameters = new RecorderParameters.Builder()
                .setWidth(96).setHeight(128).setFrameRate(15).setBitRate(300 * 1000).build();
        RecorderForIM recorder = new RecorderForIM(activity, new SurfaceView(activity), parameters, 5000, new Listener());
        assertTrue(recorder.initialize());
        assertTrue(recorder.openCamera(false));
        waitFor(() -> events.contains("previewed"), 5000);
        assertTrue(recorder.startRecord());
        Thread.sleep(800);
        assertTrue(recorder.stopRecord(true));
        waitFor(() -> events.contains("clipState:0"), 10000);
        assertEquals(3, recorder.getClip(0).getState());
        assertTrue(recorder.getClip(0).getDuration() > 400);

        File out = new File(activity.getFilesDir(), "composed");
        out.mkdirs();
        assertTrue(recorder.compose(out.getAbsolutePath()));
        waitFor(() -> composeResult != null, 10000);
        JSONObject result = new JSONObject(composeResult);
        assertTrue(result.getBoolean("success"));
        File video = new File(result.getString("out_path"));
        assertTrue(video.length() > 0);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        recorder.release();
    }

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
        @Override public void onTakenPhoto(byte[] data, int degree, int deviceOrient) { events.add("photo:" + degree); }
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
