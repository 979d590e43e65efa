package stubs.media;

import com.zenvelor.codec.ffmpeg.FFmpegClip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the native FFmpegClip.stitchVideosWithRotate (libwffmpeg on a device): decodes the
 * clips in order with JCodec and writes one MP4 whose video and audio continue from clip to clip,
 * at the size of the first clip, with the given display rotation.
 */
@Implements(FFmpegClip.class)
public class ShadowFFmpegClip {

    @Implementation
    protected static void stitchVideosWithRotate(String[] videoArrays, String outPath, String rotation) {
        if (videoArrays == null || videoArrays.length == 0 || outPath == null) {
            throw new IllegalArgumentException("nothing to stitch");
        }
        int degrees;
        try {
            degrees = Integer.parseInt(rotation == null ? "0" : rotation.trim());
        } catch (NumberFormatException e) {
            degrees = 0;
        }
        Mp4Media.Writer writer = null;
        long offset = 0;
        try {
            for (String path : videoArrays) {
                if (path == null || !new File(path).isFile()) {
                    throw new IllegalArgumentException("clip missing: " + path);
                }
                try (Mp4Media.Reader reader = new Mp4Media.Reader(new File(path))) {
                    if (writer == null) {
                        writer = new Mp4Media.Writer(new File(outPath), reader.width, reader.height,
                                (int) Math.round(reader.frameRate), 0, degrees,
                                reader.hasAudio ? reader.channels : 0, reader.sampleRate);
                    }
                    long last = offset;
                    Mp4Media.Reader.VideoFrame frame;
                    while ((frame = reader.nextVideo()) != null) {
                        last = offset + frame.ptsMs;
                        writer.addVideo(frame.i420, frame.width, frame.height, last);
                    }
                    short[] samples;
                    while ((samples = reader.nextAudio()) != null) {
                        writer.addAudio(samples, samples.length);
                    }
                    long frameGap = reader.frameRate > 0 ? Math.round(1000 / reader.frameRate) : 40;
                    offset = Math.max(last + frameGap, offset + reader.durationMs);
                }
            }
            writer.finish();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stitch failed: " + e.getMessage(), e);
        }
    }
}
