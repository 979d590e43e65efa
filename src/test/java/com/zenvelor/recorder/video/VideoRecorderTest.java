/*
 * Tests that drive VideoRecorder directly, with no camera: recordTake feeds MediaDevice's NV21
 * pictures and microphone samples about every 66 ms between startRecord and stopRecord, and each
 * take becomes a Clip. setUp registers the FFmpeg and recorder codecs and builds a recorder that
 * writes clips under a "clips" directory with a 96x64, 15 fps MPEG-4 config. The Listener records
 * tags, compose progress and the compose result, which waitFor polls. The tests check joining two
 * takes into one file, the CodeMessageException codes for calls made in the wrong state, and a
 * take whose output cannot be opened.
 */
package com.zenvelor.recorder.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaMetadataRetriever;

import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.codec.ffmpeg.FFmpegException;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.recorder.RecorderCodecManager;
import com.zenvelor.recorder.RecorderParameters;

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

/**
 * The clip recorder with the FFmpeg codec: camera frames and microphone samples go in, each take
 * becomes a clip, and compose joins the clips into one video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

    private static final int WIDTH = 96;
    private static final int HEIGHT = 64;

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every progress value from onComposing, in order; the test checks that the last one is 100.
     */
    private final List<Integer> composing = new CopyOnWriteArrayList<>();
    private volatile String composeResult;
    /**
     * The clip directory; the recorder is expected to create it, since
     * aTakeWhoseFileCannotBeOpenedDoesNotStart can delete it right after setUp.
     */
    private File dir;
    private VideoRecorder recorder;

    @Before
    public void setUp() {
        FFMpegCodecGeneratorRegister.register();
        RecorderCodecManager.register();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clips");
        // Starts from the high MPEG-4 preset, then sets the target size and frame rate to match
        // the parameters and the fed pictures.
        RecorderConfig config = RecorderConfig.createMPEG4HighConfig();
        config.targetWidth = WIDTH;
        config.targetHeight = HEIGHT;
        config.frameRate = 15;
        RecorderParameters parameters = new RecorderParameters.Builder().setWidth(WIDTH).setHeight(HEIGHT).build();
        // The 44100 passed here matches the sample rate of the microphone data fed in recordTake.
        recorder = new VideoRecorder(parameters, dir.getAbsolutePath(), config, 0, 44100, new Listener());
    }

    /**
     * Unlike the other tests' waitFor this one does not idle the main looper; it only sleeps 20 ms
     * and checks again, for up to 15 seconds.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events " + events);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Records one take in real time: every 66 ms (about 15 pictures a second) it feeds one picture
     * stamped with the elapsed ms t and 2048 audio samples starting at sample t * 44, e.g. at t =
     * 132 that is sample 5808, which roughly tracks 44.1 samples per ms.
     */
    private void recordTake(long ms) throws Exception {
        recorder.startRecord(0);
        long start = System.currentTimeMillis();
        long t;
        while ((t = System.currentTimeMillis() - start) < ms) {
            recorder.inputVideo(MediaDevice.nv21Picture(MediaDevice.BACK_CAMERA, WIDTH, HEIGHT, t), WIDTH, HEIGHT, 0, false);
            recorder.inputAudio(2048, MediaDevice.microphone(t * 44, 2048, 44100));
            Thread.sleep(66);
        }
        recorder.stopRecord(true);
    }

    @Test
    public void twoTakesAreJoinedIntoOneVideo() throws Exception {
        recordTake(600);
        // The second take starts only after the first clip is composed.
        waitFor(() -> recorder.getClip(0).getState() == Clip.STATE_COMPOSED);
        recordTake(600);
        waitFor(() -> recorder.getClips().size() == 2 && recorder.getClip(1).getState() == Clip.STATE_COMPOSED);
        // The sum of the two clip durations, which the joined file's length is compared to.
        long clips = recorder.getClip(0).getDuration() + recorder.getClip(1).getDuration();

        File out = new File(dir.getParentFile(), "joined");
        out.mkdirs();
        // compose runs asynchronously; the recorder stays in state 2 until it finishes.
        recorder.compose(out.getAbsolutePath());
        // a stop while the takes are joined is refused and leaves the recorder composing
        try {
            recorder.stopRecord(true);
            fail();
        } catch (CodeMessageException e) {
            assertEquals(8454402, e.getCode());
        }
        assertEquals(2, recorder.getRecordState());
        waitFor(() -> composeResult != null);
        JSONObject result = new JSONObject(composeResult);
        assertTrue(events.toString(), result.getBoolean("success"));
        // A finished compose reports 100 as its last progress.
        assertEquals(100, (int) composing.get(composing.size() - 1));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(result.getString("out_path"));
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The joined file must be within 300 ms of the two clips' total length, and keep the 96
        // pixel width.
        assertTrue("joined " + duration + " clips " + clips, Math.abs(duration - clips) < 300);
        assertEquals(String.valueOf(WIDTH), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    }

    @Test
    public void operationsOutOfStateAreRefused() throws Exception {
        // stopping while idle: refused, and the listener hears a stop of no clip
        try {
            recorder.stopRecord(true);
            fail();
        } catch (CodeMessageException e) {
            assertEquals(8454402, e.getCode());
        }
        // The refused stop still calls onRecordStopped, with index -1.
        assertTrue(events.contains("stopped:-1"));
        // deleting a clip that does not exist
        try {
            recorder.deleteClip(0);
            fail();
        } catch (CodeMessageException e) {
            // Deleting a clip index that is not in the list throws code 8454404.
            assertEquals(8454404, e.getCode());
        }
        // composing into a directory that does not exist
        try {
            recorder.compose(new File(dir, "missing").getAbsolutePath());
            fail();
        } catch (CodeMessageException e) {
            // An output directory that does not exist is refused with code 8454418, thrown from
            // compose itself.
            assertEquals(8454418, e.getCode());
        }
        // a compose that failed leaves the recorder idle, so a new take can start
        assertEquals(0, recorder.getRecordState());
        recorder.startRecord(0);
        assertEquals(1, recorder.getRecordState());
        assertTrue(events.contains("started:0"));
        // a second take cannot start while one is recording
        try {
            recorder.startRecord(0);
            fail();
        } catch (CodeMessageException e) {
            // A start during recording throws the same code, 8454402, as a stop while idle or
            // while composing.
            assertEquals(8454402, e.getCode());
        }
        // Ends the take and frees the recorder so no work outlives the test.
        recorder.stopRecord(true);
        recorder.release();
    }

    @Test
    public void aTakeWhoseFileCannotBeOpenedDoesNotStart() throws Exception {
        // the clip folder is gone, so the recorder cannot open its output
        assertTrue(dir.delete());
        try {
            recorder.startRecord(0);
            fail();
        } catch (RuntimeException e) {
            // The failure to open the file is an FFmpegException wrapped as the cause of a
            // RuntimeException, and the recorder stays idle in state 0.
            assertTrue(e.getCause() instanceof FFmpegException);
        }
        assertEquals(0, recorder.getRecordState());
    }

    /**
     * Logs starts, stops, clip additions and deletions, the compose stages and errors as tags,
     * keeps compose progress in a separate list, and stores the compose result.
     */
    private class Listener implements RecordEventListener {
        @Override public void onRecordStarted(int clipIndex) { events.add("started:" + clipIndex); }
        @Override public void onRecordingFrame(BaseFrame frame) { }
        @Override public void onRecording(int clipIndex, long length) { }
        @Override public void onRecordStopped(int clipIndex) { events.add("stopped:" + clipIndex); }
        @Override public void onClipAdded(int clipIndex) { events.add("added:" + clipIndex); }
        @Override public void onClipMoved(int oldIndex, int newIndex) { }
        @Override public void onClipDeleted(int clipIndex) { events.add("deleted:" + clipIndex); }
        @Override public void onClipStateChanged(int clipIndex) { }
        @Override public void onClipDataChanged(int clipIndex, String extraInfo) { }
        @Override public void onComposeBegin() { events.add("composeBegin"); }
        @Override public void onComposing(int progress) { composing.add(progress); }
        @Override public void onComposJointBegin() { events.add("joint"); }
        @Override public void onComposeFinished(String result) { composeResult = result; }
        @Override public void onError(int errorCode, String errMsg) { events.add("error:" + errorCode + ":" + errMsg); }
    }
}
