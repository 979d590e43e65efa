package stubs.media;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in helper for tests and the start command: writes a short MP4 as a phone would have
 * recorded it (the camera stand-in's pictures, a tone as sound), to use as input for the editor.
 */
public final class SampleVideos {

    private SampleVideos() {
    }

    /**
     * @param rotation display rotation stored in the file (0, 90, 180, 270)
     * @param withAudio whether the file has a sound track
     */
    public static File write(File file, int width, int height, long durationMs, int frameRate, int rotation,
                             boolean withAudio) throws IOException {
        Mp4Media.Writer writer = new Mp4Media.Writer(file, width, height, frameRate, 800 * 1000, rotation,
                withAudio ? 1 : 0, 44100);
        long step = 1000 / frameRate;
        for (long t = 0; t < durationMs; t += step) {
            writer.addVideo(MediaDevice.i420Picture(MediaDevice.BACK_CAMERA, width, height, t), width & ~1,
                    height & ~1, t);
        }
        if (withAudio) {
            int samples = (int) (durationMs * 44100 / 1000);
            writer.addAudio(MediaDevice.microphone(0, samples, 44100), samples);
        }
        writer.finish();
        return file;
    }
}
