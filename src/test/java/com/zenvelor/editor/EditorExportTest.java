/*
 * Exports a clip through Editor.export from a timeline JSON. The JSON names a generated video
 * resource, one VideoStage covering it and video actions that use GrayAction and WarmAction. Setup
 * registers the codec, action and timeline generators and chooses FFMPEG. The listener fills
 * events, progress and result, which the tests poll. The first test checks size, audio and
 * duration, and compares sampled pixels of the exported frame with the source frame. The second
 * test checks that a caption box narrower than one letter still exports.
 */
package com.zenvelor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.zenvelor.action.ActionGeneratorRegister;
import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.timeline.TimelineGeneratorRegister;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaDevice;
import stubs.media.SampleVideos;

/**
 * Job: the editor exports a clip described by a timeline with effects and filters, at the size and
 * bit rate of the ExportConfig, reporting progress and the result to IEditorListener.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorExportTest {

    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so that the value set in onExportStopped on another thread is seen by waitFor.
     */
    private volatile JSONObject result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaDevice.install(app);
        FFMpegCodecGeneratorRegister.register();
        // Beyond what the compress tests register, export also needs the action generators here
        // and the timeline generators below.
        ActionGeneratorRegister.register();
        EditorCodecManager.register();
        EditorCodecManager.setCurrentCodecType(EditorCodecManager.CodecType.FFMPEG);
        TimelineGeneratorRegister.register();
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

    /**
     * Builds one action entry that runs from 0 to 100% of the base timeline, so that the effect
     * covers the whole clip.
     */
    private static JSONObject action(String name, String id) throws Exception {
        return new JSONObject().put("name", name).put("id", id)
                .put("timeline", new JSONObject().put("base", "timeline").put("start_point", "0").put("length", "100%"));
    }

    @Test
    public void exportsAClipWithEffectsAndFilters() throws Exception {
        // 160 × 96 and 1000 ms, with no rotation.
        File input = SampleVideos.write(new File(app.getFilesDir(), "clip.mp4"), 160, 96, 1000, 15, 0, true);
        JSONObject timeline = new JSONObject()
                .put("json_version", "1.0.0.0")
                .put("resource", new JSONObject().put("video", new JSONArray().put(
                        new JSONObject().put("id", "clip").put("path", input.getAbsolutePath()))))
                .put("timeline", new JSONObject().put("type", "adaptive")
                        .put("stages", new JSONArray().put(new JSONObject().put("name", "VideoStage").put("id", "1")
                                .put("resource_id", "clip").put("start_point", "0").put("length", "100%")
                                .put("timeline", new JSONObject().put("base", "timeline").put("start_point", "0")))))
                .put("actions", new JSONObject().put("video_actions", new JSONArray()
                        .put(action("GrayAction", "gray"))
                        .put(action("WarmAction", "warm"))));
        File saveDir = new File(app.getFilesDir(), "exported");
        saveDir.mkdirs();
        Editor editor = new Editor(app, null, null, new Listener());
        // 160 and 96 are already multiples of 16 (10 × 16 and 6 × 16), so the output is expected
        // at the source size.
        ExportConfig config = new ExportConfig.Builder().setWidth(160).setHeight(96).setBitRate(500 * 1000)
                .setVideoSavePath(saveDir.getAbsolutePath()).build();
        // Returns true when the export has started; the result arrives later through
        // onExportStopped.
        assertTrue(editor.export(timeline, config));
        waitFor(() -> result != null, 30000);
        assertTrue(events.toString(), result.getBoolean("success"));
        File output = new File(result.getString("videoSavePath"));
        assertTrue(output.length() > 0);
        assertTrue(progress.toString(), progress.size() > 2);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(output.getAbsolutePath());
        assertEquals("160", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        assertEquals("96", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The window of 900 to 1200 ms around the 1000 ms source leaves room for frame and
        // container rounding.
        assertTrue("duration " + duration, duration >= 900 && duration <= 1200);
        // the pictures went through the render pipeline: the exported frame looks like the source frame
        MediaMetadataRetriever source = new MediaMetadataRetriever();
        source.setDataSource(input.getAbsolutePath());
        // Both frames are taken at 500 ms, the middle of the clip.
        Bitmap expected = source.getFrameAtTime(500 * 1000);
        Bitmap actual = retriever.getFrameAtTime(500 * 1000);
        assertEquals(expected.getWidth(), actual.getWidth());
        long difference = 0;
        // Samples every 8th pixel in each direction: 20 columns × 12 rows = 240 points for 160 ×
        // 96.
        for (int x = 0; x < expected.getWidth(); x += 8) {
            for (int y = 0; y < expected.getHeight(); y += 8) {
                difference += Math.abs(Color.green(expected.getPixel(x, y)) - Color.green(actual.getPixel(x, y)));
            }
        }
        long samples = (expected.getWidth() / 8) * (expected.getHeight() / 8);
        // The mean absolute green difference over the 240 samples must stay below 40.
        assertTrue("mean difference " + difference / samples, difference / samples < 40);
        editor.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTextNarrowerThanOneLetterIsStillExported() throws Exception {
        // A 400 ms clip keeps this export short.
        File input = SampleVideos.write(new File(app.getFilesDir(), "short.mp4"), 160, 96, 400, 15, 0, true);
        JSONObject timeline = new JSONObject()
                .put("json_version", "1.0.0.0")
                .put("resource", new JSONObject().put("video", new JSONArray().put(
                        new JSONObject().put("id", "clip").put("path", input.getAbsolutePath())))
                        // a caption box 4 px wide: each letter is wider than its box
                        .put("text", new JSONArray().put(new JSONObject().put("id", "title")
                                .put("content", "Hi").put("size", 20).put("width", 4))))
                .put("timeline", new JSONObject().put("type", "adaptive")
                        .put("stages", new JSONArray().put(new JSONObject().put("name", "VideoStage").put("id", "1")
                                .put("resource_id", "clip").put("start_point", "0").put("length", "100%")
                                .put("timeline", new JSONObject().put("base", "timeline").put("start_point", "0")))))
                .put("actions", new JSONObject().put("video_actions", new JSONArray().put(action("GrayAction", "gray"))));
        File saveDir = new File(app.getFilesDir(), "captioned");
        saveDir.mkdirs();
        Editor editor = new Editor(app, null, null, new Listener());
        // No bit rate is set, so the builder's default applies.
        assertTrue(editor.export(timeline, new ExportConfig.Builder().setWidth(160).setHeight(96)
                .setVideoSavePath(saveDir.getAbsolutePath()).build()));
        waitFor(() -> result != null, 30000);
        // Success here means the 4 px box with a 20 size caption did not stop the export.
        assertTrue(events.toString(), result.getBoolean("success"));
        editor.release();
    }

    /**
     * Same recording listener as in the compress test; onExportStopped sets result, which ends
     * waitFor.
     */
    private class Listener implements IEditorListener {
        @Override public void onPlayPrepared() { }
        @Override public void onPlayStarted() { }
        @Override public void onPlaying(long position) { }
        @Override public void onPlayFinished() { }
        @Override public void onPlayStopped() { }
        @Override public void onPlayPaused() { }
        @Override public void onPlayResumed() { }
        @Override public void onExportStarted() { events.add("started"); }
        @Override public void onExporting(int percentage) { progress.add(percentage); }
        @Override public void onExportStopped(JSONObject json) { events.add("stopped:" + json); result = json; }
        @Override public void onExportCanceled() { events.add("canceled"); }
        @Override public void onError(int code, String msg) { events.add("error:" + code + ":" + msg); }
        @Override public void onAudioTrackStarted() { }
        @Override public void onJsonParsed(JSONObject json) { }
    }
}
