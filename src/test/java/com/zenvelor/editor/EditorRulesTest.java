/*
 * Robolectric tests that run Editor's compress and export jobs on sample videos made by
 * SampleVideos, after setUp installs MediaDevice and registers the codec, action and timeline
 * generators. Every Editor gets a Listener that writes callbacks into the shared events, errors
 * and result fields. A test starts an asynchronous job, then calls waitFor until result or an
 * event shows up; waitFor idles the main looper so callbacks posted there run. Assertions then
 * read the output's width, height and rotation back with MediaMetadataRetriever, or check the
 * error codes, the events and what is left in the save directory.
 */
package com.zenvelor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.media.MediaDevice;
import stubs.media.SampleVideos;

/**
 * Export and compression rules: output size and rotation, refused and failed exports, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private Application app;
    private File saveDir;
    /**
     * Listener tags such as "started", "canceled", "stopped:<json>" and "error:<code>:<msg>"; a
     * CopyOnWriteArrayList, so callbacks on other threads can add while the test thread reads it
     * or prints it in a timeout message.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Error codes in the order they arrive, so index 0 is the first refusal.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    /**
     * Set by onExportStopped and polled by waitFor, so it is volatile; it stays null until an
     * export stops, and tests wait for it to become non-null.
     */
    private volatile JSONObject result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaDevice.install(app);
        FFMpegCodecGeneratorRegister.register();
        ActionGeneratorRegister.register();
        EditorCodecManager.register();
        TimelineGeneratorRegister.register();
        // Output directory under the app's files dir; mkdirs makes sure it exists so compress
        // accepts it as a save path, and the cancel test counts its files at the end.
        saveDir = new File(app.getFilesDir(), "out");
        saveDir.mkdirs();
    }

    /**
     * Polls the condition for up to 30 seconds; each round idles the main looper so posted
     * listener callbacks are delivered, then sleeps 20 ms so worker threads can progress; the
     * timeout message lists the events seen so far.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Export settings at 700 * 1000 = 700000 bit/s that save into saveDir; a width and height of 0
     * keep the source size, as withoutASizeTheSourceSizeIsKept shows.
     */
    private ExportConfig config(int width, int height) {
        return new ExportConfig.Builder().setWidth(width).setHeight(height).setBitRate(700 * 1000)
                .setVideoSavePath(saveDir.getAbsolutePath()).build();
    }

    @Test
    public void aRotatedVideoKeepsItsRotation() throws Exception {
        // a portrait clip as the phone stores it: 160x96 pictures shown turned by 90 degrees
        File input = SampleVideos.write(new File(app.getFilesDir(), "portrait.mp4"), 160, 96, 500, 10, 90, true);
        Editor editor = new Editor(app, null, null, new Listener());
        // the chat asks for a portrait size; 300 is aligned up to 304
        assertTrue(editor.compress(input.getAbsolutePath(), config(176, 300)));
        waitFor(() -> result != null);
        assertTrue(events.toString(), result.getBoolean("success"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(result.getString("videoSavePath"));
        // The output is stored in the source's orientation: the requested 176x300 comes back as
        // width 304 (300 rounded up to 19 * 16) and height 176 (already 11 * 16), with rotation 90
        // so players show it in portrait.
        assertEquals("304", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        assertEquals("176", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        assertEquals("90", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }

    @Test
    public void withoutASizeTheSourceSizeIsKept() throws Exception {
        File input = SampleVideos.write(new File(app.getFilesDir(), "small.mp4"), 120, 72, 400, 10, 0, false);
        Editor editor = new Editor(app, null, null, new Listener());
        assertTrue(editor.compress(input.getAbsolutePath(), config(0, 0)));
        waitFor(() -> result != null);
        assertTrue(events.toString(), result.getBoolean("success"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(result.getString("videoSavePath"));
        // 120x72 aligned to multiples of 16
        assertEquals("128", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        // Likewise 72 rounds up to 80 (5 * 16), and 120 rounds up to 128 (8 * 16).
        assertEquals("80", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    @Test
    public void refusedExportsReportErrors() throws Exception {
        Editor editor = new Editor(app, null, null, new Listener());
        // no such input file
        assertFalse(editor.compress(new File(app.getFilesDir(), "none.mp4").getAbsolutePath(), config(160, 96)));
        // no such save directory
        File input = SampleVideos.write(new File(app.getFilesDir(), "in.mp4"), 96, 64, 300, 10, 0, false);
        // No size is set here; only the save path is given, and it points at a directory that was
        // never created.
        ExportConfig missingDir = new ExportConfig.Builder().setVideoSavePath(new File(saveDir, "none").getAbsolutePath()).build();
        assertFalse(editor.compress(input.getAbsolutePath(), missingDir));
        // Error callbacks are posted to the main looper, so it is idled before the errors are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // One error per refused call; only the first code, for the missing input, is checked
        // exactly.
        assertEquals(2, errors.size());
        assertEquals(8520195, (int) errors.get(0));
        assertFalse(events.contains("started"));
        // the refused calls left the editor free: a good compression still runs
        assertTrue(editor.compress(input.getAbsolutePath(), config(96, 64)));
        waitFor(() -> result != null);
        assertTrue(result.getBoolean("success"));
    }

    @Test
    public void aTimelineWithABadVersionFails() throws Exception {
        File input = SampleVideos.write(new File(app.getFilesDir(), "v.mp4"), 96, 64, 300, 10, 0, false);
        // A minimal timeline: json_version "1.0", one video resource pointing at the sample file,
        // no stages and no video actions.
        JSONObject timeline = new JSONObject().put("json_version", "1.0")
                .put("resource", new JSONObject().put("video", new JSONArray().put(
                        new JSONObject().put("id", "v").put("path", input.getAbsolutePath()))))
                .put("timeline", new JSONObject().put("stages", new JSONArray()))
                .put("actions", new JSONObject().put("video_actions", new JSONArray()));
        Editor editor = new Editor(app, null, null, new Listener());
        // export accepts the call; the failure arrives later through onExportStopped with success
        // false, and onError reports code 196865.
        assertTrue(editor.export(timeline, config(96, 64)));
        waitFor(() -> result != null);
        assertFalse(result.getBoolean("success"));
        assertEquals(196865, (int) errors.get(0));
    }

    @Test
    public void aCancelledCompressionLeavesNoFile() throws Exception {
        File input = SampleVideos.write(new File(app.getFilesDir(), "long.mp4"), 320, 192, 3000, 15, 0, true);
        // The listener cancels on the first progress above zero; it reaches the editor through
        // editor() because a local variable can't be used inside its own initializer.
        final Editor editor = new Editor(app, null, null, new Listener() {
            @Override
            public void onExporting(int percentage) {
                if (percentage > 0) {
                    editor().cancelExport();
                }
            }
        });
        // Set before compress starts, so the callback never sees a null editor.
        this.editor = editor;
        assertTrue(editor.compress(input.getAbsolutePath(), config(320, 192)));
        waitFor(() -> events.contains("canceled"));
        // A cancelled job must not also report a stop, whether it succeeded or failed.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("stopped")));
        // Cancelling must leave no partial output in saveDir.
        assertEquals(0, saveDir.listFiles().length);
    }

    /**
     * Used only by the cancel test's anonymous listener.
     */
    private Editor editor;

    private Editor editor() {
        return editor;
    }

    /**
     * Ignores the playback callbacks; export callbacks append tags to events, onExportStopped also
     * stores the JSON that tests poll, and onError records the code in both lists.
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
        @Override public void onExporting(int percentage) { }
        @Override public void onExportStopped(JSONObject json) { events.add("stopped:" + json); result = json; }
        @Override public void onExportCanceled() { events.add("canceled"); }
        @Override public void onError(int code, String msg) { errors.add(code); events.add("error:" + code + ":" + msg); }
        @Override public void onAudioTrackStarted() { }
        @Override public void onJsonParsed(JSONObject json) { }
    }
}
