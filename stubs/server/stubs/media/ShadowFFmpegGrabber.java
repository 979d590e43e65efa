package stubs.media;

import com.zenvelor.codec.ffmpeg.FFmpegException;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the native half of com.zenvelor.codec.ffmpeg.FFmpegGrabber (libwffmpeg on a
 * device): decodes the file through JCodec (Mp4Media.Reader). Video frames come out as I420
 * (image mode 0) or RGBA (other modes) at the image size set on the grabber; audio comes out as
 * interleaved 16-bit samples converted to the channel count and sample rate set on it. With both
 * streams enabled the earlier of the next video frame and the next audio chunk is returned.
 */
@Implements(FFmpegGrabber.class)
public class ShadowFFmpegGrabber {

    @RealObject
    private FFmpegGrabber realGrabber;

    private String path;
    private Mp4Media.Reader reader;
    private boolean grabVideo = true;
    private boolean grabAudio = true;
    private int imageMode = 0;
    private int imageWidth;
    private int imageHeight;
    private int audioChannels;
    private int sampleRate;
    private int sampleFormat = 1;
    private int orientation = -1;
    private double frameRate;
    private long timestamp;
    private Mp4Media.Reader.VideoFrame nextVideo;
    private short[] nextAudio;
    private long nextAudioPts;
    private boolean videoEnded;
    private boolean audioEnded;

    @Implementation
    protected boolean nativeAllocate(String filePath) {
        this.path = filePath;
        ReflectionHelpers.setField(realGrabber, "nativeId", 1);
        return true;
    }

    @Implementation
    protected boolean nativeDeallocate() {
        closeReader();
        return true;
    }

    @Implementation
    protected void nativeRelease() {
        closeReader();
    }

    private void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader = null;
        }
        nextVideo = null;
        nextAudio = null;
    }

    private Mp4Media.Reader reader() throws FFmpegException {
        if (reader == null) {
            if (path == null || !new File(path).isFile()) {
                throw new FFmpegException("could not open input: " + path);
            }
            try {
                reader = new Mp4Media.Reader(new File(path));
            } catch (Exception e) {
                throw new FFmpegException("could not read input: " + path, e);
            }
        }
        return reader;
    }

    private Mp4Media.Reader quietReader() {
        try {
            return reader();
        } catch (FFmpegException e) {
            return null;
        }
    }

    @Implementation
    protected void start() throws FFmpegException {
        reader();
        restart();
    }

    @Implementation
    protected void stop() {
        closeReader();
    }

    @Implementation
    protected void restart() throws FFmpegException {
        Mp4Media.Reader current = reader();
        try {
            current.seekVideo(0);
            current.seekAudio(0);
        } catch (IOException e) {
            throw new FFmpegException(e);
        }
        nextVideo = null;
        nextAudio = null;
        videoEnded = !current.hasVideo;
        audioEnded = !current.hasAudio;
        timestamp = 0;
    }

    @Implementation
    protected void setTimestamp(long timestamp) throws FFmpegException {
        try {
            reader().seekVideo(timestamp);
        } catch (IOException e) {
            throw new FFmpegException(e);
        }
        nextVideo = null;
        videoEnded = !reader().hasVideo;
        this.timestamp = timestamp;
    }

    @Implementation
    protected void setAudioTimestamp(long timestamp) throws FFmpegException {
        try {
            reader().seekAudio(timestamp);
        } catch (IOException e) {
            throw new FFmpegException(e);
        }
        nextAudio = null;
        audioEnded = !reader().hasAudio;
    }

    @Implementation
    protected boolean grabFrame(Frame frame) throws FFmpegException {
        return grabFrame1(frame, grabVideo, grabAudio);
    }

    /**
     * Returns false at the end of the enabled streams.
     */
    @Implementation
    protected boolean grabFrame1(Frame frame, boolean doVideo, boolean doAudio) throws FFmpegException {
        Mp4Media.Reader current = reader();
        try {
            if (doVideo && nextVideo == null && !videoEnded) {
                nextVideo = current.nextVideo();
                videoEnded = nextVideo == null;
            }
            if (doAudio && nextAudio == null && !audioEnded) {
                nextAudioPts = current.audioPositionMs();
                nextAudio = current.nextAudio();
                audioEnded = nextAudio == null;
            }
        } catch (IOException e) {
            throw new FFmpegException(e);
        }
        boolean video = doVideo && nextVideo != null;
        boolean audio = doAudio && nextAudio != null;
        if (video && audio) {
            video = nextVideo.ptsMs <= nextAudioPts;
            audio = !video;
        }
        ShadowFFmpegFrame target = ShadowFFmpegFrame.of(frame);
        if (video) {
            Mp4Media.Reader.VideoFrame source = nextVideo;
            nextVideo = null;
            int width = imageWidth > 0 ? imageWidth : source.width;
            int height = imageHeight > 0 ? imageHeight : source.height;
            byte[] i420 = Pixels.scaleI420(source.i420, source.width, source.height, width, height);
            if (imageMode == 0) {
                target.setVideo(i420, Pixels.FORMAT_I420, width, height);
            } else {
                target.setVideo(Pixels.i420ToRgba(i420, width, height), Pixels.FORMAT_RGBA, width, height);
            }
            target.timestamp = source.ptsMs;
            timestamp = source.ptsMs;
            return true;
        }
        if (audio) {
            short[] samples = convertAudio(nextAudio, current.channels, current.sampleRate);
            nextAudio = null;
            target.setAudio(samples, outChannels(), outSampleRate());
            target.timestamp = nextAudioPts;
            return true;
        }
        return false;
    }

    private int outChannels() {
        Mp4Media.Reader current = quietReader();
        return audioChannels > 0 ? audioChannels : (current != null ? Math.max(1, current.channels) : 2);
    }

    private int outSampleRate() {
        Mp4Media.Reader current = quietReader();
        return sampleRate > 0 ? sampleRate : (current != null ? current.sampleRate : 44100);
    }

    private short[] convertAudio(short[] input, int inChannels, int inRate) {
        int outChannels = outChannels();
        int outRate = outSampleRate();
        inChannels = Math.max(1, inChannels);
        int inFrames = input.length / inChannels;
        int outFrames = inRate > 0 && outRate != inRate ? (int) ((long) inFrames * outRate / inRate) : inFrames;
        short[] output = new short[outFrames * outChannels];
        for (int i = 0; i < outFrames; i++) {
            int src = outFrames == inFrames ? i : (int) ((long) i * inRate / outRate);
            src = Math.min(inFrames - 1, src);
            for (int c = 0; c < outChannels; c++) {
                int sc = Math.min(inChannels - 1, c);
                int value;
                if (outChannels == 1 && inChannels > 1) {
                    int sum = 0;
                    for (int k = 0; k < inChannels; k++) {
                        sum += input[src * inChannels + k];
                    }
                    value = sum / inChannels;
                } else {
                    value = input[src * inChannels + sc];
                }
                output[i * outChannels + c] = (short) value;
            }
        }
        return output;
    }

    @Implementation
    protected void setImageMode(int format) {
        this.imageMode = format;
    }

    @Implementation
    protected int getImageMode() {
        return imageMode;
    }

    @Implementation
    protected void grabEnable(boolean grabVideo, boolean grabAudio) {
        this.grabVideo = grabVideo;
        this.grabAudio = grabAudio;
    }

    @Implementation
    protected String getVideoRotate() {
        Mp4Media.Reader current = quietReader();
        return String.valueOf(current == null ? 0 : current.rotation);
    }

    @Implementation
    protected int getOrientation() {
        Mp4Media.Reader current = quietReader();
        return orientation >= 0 ? orientation : (current == null ? 0 : current.rotation);
    }

    @Implementation
    protected int getImageWidth() {
        Mp4Media.Reader current = quietReader();
        return imageWidth > 0 ? imageWidth : (current == null ? 0 : current.width);
    }

    @Implementation
    protected int getImageHeight() {
        Mp4Media.Reader current = quietReader();
        return imageHeight > 0 ? imageHeight : (current == null ? 0 : current.height);
    }

    @Implementation
    protected int getAudioChannels() {
        return outChannels();
    }

    @Implementation
    protected double getFrameRate() {
        Mp4Media.Reader current = quietReader();
        return frameRate > 0 ? frameRate : (current == null || current.frameRate <= 0 ? 25 : current.frameRate);
    }

    /**
     * Decoded pictures are planar YUV 4:2:0 (AV_PIX_FMT_YUV420P).
     */
    @Implementation
    protected int getPixelFormat() {
        return 0;
    }

    /**
     * kbit/s, from the file size over its duration.
     */
    @Implementation
    protected int getVideoBitrate() {
        Mp4Media.Reader current = quietReader();
        if (current == null || current.durationMs <= 0) {
            return 0;
        }
        return (int) (current.fileSize() * 8 / current.durationMs);
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }

    /**
     * AV_CODEC_ID_H264.
     */
    @Implementation
    protected int getVideoCodec() {
        return 28;
    }

    /**
     * AV_CODEC_ID_PCM_S16LE: the stand-in writes PCM audio.
     */
    @Implementation
    protected int getAudioCodec() {
        return 65536;
    }

    @Implementation
    protected int getAudioBitrate() {
        Mp4Media.Reader current = quietReader();
        return current == null ? 0 : current.sampleRate * current.channels * 16 / 1000;
    }

    @Implementation
    protected long getAudioDuration() {
        Mp4Media.Reader current = quietReader();
        return current == null ? 0 : current.audioDurationMs;
    }

    @Implementation
    protected long getAudioStartTime() {
        return 0;
    }

    @Implementation
    protected int getSampleRate() {
        return outSampleRate();
    }

    @Implementation
    protected int getSelfSampleRate() {
        Mp4Media.Reader current = quietReader();
        return current == null ? 0 : current.sampleRate;
    }

    @Implementation
    protected int getSampleFormat() {
        return sampleFormat;
    }

    @Implementation
    protected void setMirror(boolean isMirror) {
    }

    @Implementation
    protected void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    @Implementation
    protected void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth & ~1;
    }

    @Implementation
    protected void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight & ~1;
    }

    @Implementation
    protected void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Implementation
    protected void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Implementation
    protected void setSampleFormat(int sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    @Implementation
    protected void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @Implementation
    protected boolean hasAudioStream() {
        Mp4Media.Reader current = quietReader();
        return current != null && current.hasAudio;
    }

    @Implementation
    protected boolean hasVideoStream() {
        Mp4Media.Reader current = quietReader();
        return current != null && current.hasVideo;
    }

    /**
     * The next audio chunk, converted like grabbed audio; the recorder stand-in mixes music from it.
     */
    short[] nextAudioChunk() {
        try {
            Mp4Media.Reader current = reader();
            short[] samples = current.nextAudio();
            return samples == null ? null : convertAudio(samples, current.channels, current.sampleRate);
        } catch (Exception e) {
            return null;
        }
    }
}
