/*
 * Checks what the app derives from a video: a cover Bitmap from a recorder frame or from a file's
 * first frame, plus file naming and deletion through VideoFileUtil. The frame test fills a
 * BaseFrame from the recorder codec manager with NV21 data, then turns it into a Bitmap whose
 * sides are swapped by the 90° turn. The file tests work in the app's external files dir and check
 * the boolean result of each delete. They also check the asynchronous cleanup and the recursive
 * deletion of a directory tree.
 */
package com.zenvelor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.recorder.RecorderCodecManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.media.MediaDevice;
import stubs.media.SampleVideos;

/**
 * What the chat shows of a video: its cover picture and its file facts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverAndFileFactsTest {

    /**
     * Robolectric's application, used to reach the app's files dirs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecordedFrameBecomesAnUprightCover() throws Exception {
        // Both registrations must happen before RecorderCodecManager.getFrame can hand out a
        // frame.
        FFMpegCodecGeneratorRegister.register();
        RecorderCodecManager.register();
        // a camera frame as the recorder receives it: NV21 in sensor orientation, turned by 90
        BaseFrame frame = RecorderCodecManager.getFrame();
        frame.copyYUVData(MediaDevice.nv21Picture(MediaDevice.BACK_CAMERA, 64, 48, 0), 64, 48, 26, 90, false);
        // The source is 64 × 48; turned by 90° it becomes 48 × 64, hence the swapped size
        // requested here.
        Bitmap cover = frame.toBitmap(48, 64);
        assertEquals(48, cover.getWidth());
        assertEquals(64, cover.getHeight());
        // the camera's first column of colour bars ends up at the top after the turn
        int top = cover.getPixel(24, 2);
        int bottom = cover.getPixel(24, 61);
        assertTrue(Color.blue(top) != Color.blue(bottom) || Color.red(top) != Color.red(bottom));
        // The frame comes from the manager and is released once the test is done with it.
        frame.release();
    }

    @Test
    public void theChatCoverIsTheVideosFirstFrame() throws Exception {
        // Writes a 96 × 64 video of 400 ms with rotation 90; the 400 shows up as the duration read
        // back below.
        File video = SampleVideos.write(new File(app.getFilesDir(), "cover.mp4"), 96, 64, 400, 10, 90, true);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        // Time 0 asks the retriever for the first frame.
        Bitmap cover = retriever.getFrameAtTime(0);
        assertNotNull(cover);
        // stored turned by 90: the cover is upright
        assertEquals(64, cover.getWidth());
        assertEquals(96, cover.getHeight());
        assertEquals("400", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    @Test
    public void fileNamesAndCleanup() throws Exception {
        // The expected name is VID_, then eight digits, an underscore and nine digits.
        assertTrue(VideoFileUtil.createName(0).matches("VID_\\d{8}_\\d{9}"));
        File dir = VideoFileUtil.getExternalFilesDir(app);
        assertNotNull(dir);
        File file = new File(dir, "old.mp4");
        assertTrue(file.createNewFile());
        assertTrue(VideoFileUtil.deleteFile(file.getAbsolutePath()));
        // Deleting a file that is already gone returns false.
        assertFalse(VideoFileUtil.deleteFile(file.getAbsolutePath()));
        // An empty path is rejected with false.
        assertFalse(VideoFileUtil.deleteFile(""));
        File later = new File(dir, "later.mp4");
        assertTrue(later.createNewFile());
        // The delete happens off the calling thread, so the loop polls up to 100 × 10 ms, about 1
        // s, for the file to vanish.
        VideoFileUtil.cleanupFileAsync(later.getAbsolutePath());
        for (int i = 0; i < 100 && later.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(later.exists());
        File nested = new File(dir, "session/a");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "clip.mp4").createNewFile());
        // deleteDir must remove a non-empty tree: session holds the folder a, which holds
        // clip.mp4.
        assertTrue(VideoFileUtil.deleteDir(new File(dir, "session")));
        assertFalse(new File(dir, "session").exists());
    }
}
