/*
 * Runs the video compression that precedes sending in a chat, in two ways. The first test calls
 * Editor.compress directly on a generated 160 × 96 clip. The listener collects events and
 * progress, and stores the final JSON, which the test waits on and then checks for size, audio and
 * progress. The second test runs VideoTransCodingCompressUtil with an unreadable file queued
 * before a readable one. It expects one error and then one success, in call order.
 */
package com.zenvelor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.android.gmacs.utils.VideoTransCodingCompressUtil;
import com.common.gmacs.core.MediaToolManager;
import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.timeline.ResourceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaDevice;
import stubs.media.SampleVideos;

/**
 * Job: the chat compresses a video before sending it. VideoTransCodingCompressUtil (part im, not in
 * the build yet) registers the video as "#1" and calls Editor.compress with the config its
 * buildExportConfig makes for a clip up to 60 s: width 544, height from the aspect ratio aligned
 * to 16, 1.2 Mbit/s, H.264; this test makes the same calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorCompressTest {

    private Application app;
    /**
     * Thread-safe lists, because the editor's listener may report from a thread other than the
     * test's.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so that the polling thread in waitFor sees the value set in onExportStopped.
     */
    private volatile JSONObject result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The media device stub is installed before the codecs are registered and FFMPEG is
        // chosen, so that every test here encodes with that codec type.
        MediaDevice.install(app);
        FFMpegCodecGeneratorRegister.register();
        EditorCodecManager.register();
        EditorCodecManager.setCurrentCodecType(EditorCodecManager.CodecType.FFMPEG);
    }

    /**
     * Idles the main looper before sleeping, so that callbacks posted to it are delivered. On
     * timeout the error carries the events collected so far, to help with diagnosis.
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
    public void compressesAVideoForSending() throws Exception {
        File input = SampleVideos.write(new File(app.getFilesDir(), "input.mp4"), 160, 96, 1000, 15, 0, true);
        File saveDir = new File(app.getFilesDir(), "compressed");
        saveDir.mkdirs();
        // The input is registered as resource "#1" before compress is called.
        ResourceManager.getInstance().registerVideo("#1", input.getAbsolutePath());
        Editor editor = new Editor(app, null, null, new Listener());
        // 544 is a multiple of 16, while 326 is rounded up to 21 × 16 = 336, which is the height
        // read back below.
        ExportConfig config = new ExportConfig.Builder().setWidth(544).setHeight(326).setBitRate(1200 * 1000)
                .setEncoderFormat(1).setVideoSavePath(saveDir.getAbsolutePath()).build();
        // true only means the job was accepted; the outcome comes later through onExportStopped.
        assertTrue(editor.compress(input.getAbsolutePath(), config));
        waitFor(() -> result != null, 20000);
        assertTrue(events.toString(), result.getBoolean("success"));
        File output = new File(result.getString("videoSavePath"));
        assertTrue(output.length() > 0);
        // More than two progress reports are expected, and the last one must reach at least 90
        // percent.
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1) >= 90);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(output.getAbsolutePath());
        assertEquals("544", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        assertEquals("336", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // The sound of the input must survive the compression.
        assertEquals("yes", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        editor.release();
    }

    /**
     * The chat's compressor (one job at a time): a video that cannot be read fails at once, and
     * the next video is still compressed.
     */
    @Test
    public void anUnreadableVideoDoesNotHoldUpTheNextOne() throws Exception {
        File unreadable = new File(app.getFilesDir(), "broken.mp4");
        // The shadow makes setDataSource throw for this path; the file itself is never created.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getAbsolutePath()),
                new IllegalArgumentException("unreadable"));
        File input = SampleVideos.write(new File(app.getFilesDir(), "input.mp4"), 160, 96, 1000, 15, 0, true);
        List<String> results = new CopyOnWriteArrayList<>();
        VideoTransCodingCompressUtil compressor = new VideoTransCodingCompressUtil(app);
        // Both jobs are queued back to back; the second may only start once the first has failed.
        compressor.startCompress(unreadable.getAbsolutePath(), new Results(results));
        compressor.startCompress(input.getAbsolutePath(), new Results(results));
        // Waits for exactly two callbacks, one per queued job, in the order they arrive.
        waitFor(() -> results.size() == 2, 20000);
        // The unreadable video is reported through onError with code 1001.
        assertEquals("error:1001", results.get(0));
        assertTrue(results.toString(), results.get(1).startsWith("success:"));
    }

    /**
     * Turns each callback into a string such as "success:<path>" or "error:<code>"; progress is
     * ignored.
     */
    private static class Results implements MediaToolManager.VideoCompressListener {
        private final List<String> results;

        Results(List<String> results) {
            this.results = results;
        }

        @Override public void onSuccess(String path) { results.add("success:" + path); }
        @Override public void onError(int code) { results.add("error:" + code); }
        @Override public void onProgressChanged(int progress) { }
    }

    /**
     * Records the export callbacks only; onExportStopped sets result, which ends waitFor.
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
