/*
 * Keeps the recorder's settings in fields and, between start and stop, passes video frames and
 * 16-bit audio samples to an Mp4Media writer. The mixing calls scale each sample by the mix mode
 * and the volume rates, then clamp it to the short range.
 */
package stubs.media;

import com.zenvelor.codec.ffmpeg.FFmpegException;
import com.zenvelor.codec.ffmpeg.FFmpegGrabber;
import com.zenvelor.codec.ffmpeg.FFmpegRecorder;
import com.zenvelor.codec.ffmpeg.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Stand-in for the native half of com.zenvelor.codec.ffmpeg.FFmpegRecorder (libwffmpeg on a
 * device): encodes through JCodec (Mp4Media.Writer) into an MP4 with H.264 video at the image size,
 * frame rate and bit rate set on the recorder, 16-bit PCM audio, and the rotation set by setRotate
 * as the track's display rotation. A frame's time is the later of its own time stamp and the
 * recorder's.
 */
@Implements(FFmpegRecorder.class)
public class ShadowFFmpegRecorder {

    @RealObject
    private FFmpegRecorder realRecorder;

    private String path;
    private int imageWidth;
    private int imageHeight;
    private int audioChannels;
    private int sampleRate = 44100;
    private double frameRate = FFmpegRecorder.DEFAULT_FRAME_RATE;
    private int videoBitrate;
    private int videoCodec = 28;
    private int audioCodec;
    private int rotation;
    private long timestamp;
    private long timeTotal;
    private double musicRate = 1;
    private double ownerRate = 1;
    private int mixMode;
    private boolean sourceHasAudio = true;
    private FFmpegGrabber musicGrabber;
    private Mp4Media.Writer writer;

    @Implementation
    protected boolean nativeAllocate(String filePath, int imageWidth, int imageHeight, int audioChannels) {
        this.path = filePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.audioChannels = audioChannels;
        ReflectionHelpers.setField(realRecorder, "nativeId", 1);
        return true;
    }

    @Implementation
    protected boolean nativeDeallocate() {
        writer = null;
        return true;
    }

    /**
     * Drops a recording that was never stopped; a stopped one is already written.
     */
    @Implementation
    protected void nativeRelease() {
        writer = null;
    }

    @Implementation
    protected void start() throws FFmpegException {
        if (path == null) {
            throw new FFmpegException("no output path");
        }
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().isDirectory()) {
            throw new FFmpegException("output directory missing: " + file.getParent());
        }
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new FFmpegException("invalid image size " + imageWidth + "x" + imageHeight);
        }
        writer = new Mp4Media.Writer(file, imageWidth, imageHeight, (int) Math.round(frameRate), videoBitrate,
                rotation, audioChannels, sampleRate);
        timestamp = 0;
    }

    @Implementation
    protected void stop() throws FFmpegException {
        if (writer == null) {
            throw new FFmpegException("recorder not started");
        }
        try {
            writer.finish();
        } catch (IOException e) {
            throw new FFmpegException(e);
        } finally {
            writer = null;
        }
    }

    @Implementation
    protected void recordFrame(Frame videoFrame) throws FFmpegException {
        if (writer == null) {
            throw new FFmpegException("recorder not started");
        }
        ShadowFFmpegFrame frame = ShadowFFmpegFrame.of(videoFrame);
        long pts = Math.max(timestamp, frame.timestamp);
        try {
            if (frame.hasVideo && frame.video != null) {
                writer.addVideo(frame.i420(), frame.width, frame.height, pts);
                timestamp = pts;
            } else if (frame.hasAudio && frame.audio != null) {
                writer.addAudio(frame.audio, frame.audio.length);
            }
        } catch (IOException e) {
            throw new FFmpegException(e);
        }
    }

    private static short[] shorts(Buffer samples, int bytes) {
        ShortBuffer buffer = samples instanceof ShortBuffer ? ((ShortBuffer) samples).duplicate()
                : ((ByteBuffer) samples).duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        buffer.position(0);
        short[] out = new short[Math.min(bytes / 2, buffer.remaining())];
        buffer.get(out);
        return out;
    }

    @Implementation
    protected boolean recordNioBufferMonoSamples(Buffer buffer, int sampleFormat, int bytes) throws FFmpegException {
        if (writer == null) {
            throw new FFmpegException("recorder not started");
        }
        short[] samples = shorts(buffer, bytes);
        writer.addAudio(samples, samples.length);
        return true;
    }

    @Implementation
    protected void recordAndMixNioBufferMonoSamples(Buffer samples, int sampleFormat, int bytes) throws FFmpegException {
        if (writer == null) {
            throw new FFmpegException("recorder not started");
        }
        short[] own = shorts(samples, bytes);
        short[] music = musicGrabber == null ? null : nextMusic(own.length);
        short[] mixed = mix(own, music);
        writer.addAudio(mixed, mixed.length);
    }

    private short[] nextMusic(int count) {
        ShadowFFmpegGrabber grabber = (ShadowFFmpegGrabber) Shadow.extract(musicGrabber);
        short[] out = new short[count];
        int filled = 0;
        while (filled < count) {
            short[] chunk = grabber.nextAudioChunk();
            if (chunk == null) {
                break;
            }
            int n = Math.min(chunk.length, count - filled);
            System.arraycopy(chunk, 0, out, filled, n);
            filled += n;
        }
        return out;
    }

    /**
     * Mix mode: 0 both, 1 music only, 2 own audio only, 3 silence.
     */
    private short[] mix(short[] own, short[] music) {
        short[] out = new short[own.length];
        for (int i = 0; i < own.length; i++) {
            double ownPart = (mixMode == 1 || mixMode == 3) ? 0 : own[i] * ownerRate;
            double musicPart = (music == null || mixMode == 2 || mixMode == 3) ? 0 : music[i] * musicRate;
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, ownPart + musicPart));
        }
        return out;
    }

    @Implementation
    protected int mixAudio(Frame record, Frame music) {
        ShadowFFmpegFrame recordFrame = ShadowFFmpegFrame.of(record);
        ShadowFFmpegFrame musicFrame = ShadowFFmpegFrame.of(music);
        if (recordFrame.audio == null) {
            return 0;
        }
        short[] musicSamples = musicFrame.audio == null ? null : java.util.Arrays.copyOf(musicFrame.audio, recordFrame.audio.length);
        recordFrame.audio = mix(recordFrame.audio, musicSamples);
        return recordFrame.audio.length;
    }

    @Implementation
    protected void mixAudios(Frame dstFrame, Frame[] framesToMix) {
        ShadowFFmpegFrame dst = ShadowFFmpegFrame.of(dstFrame);
        if (framesToMix == null || framesToMix.length == 0) {
            return;
        }
        int length = 0;
        for (Frame frame : framesToMix) {
            short[] audio = ShadowFFmpegFrame.of(frame).audio;
            length = Math.max(length, audio == null ? 0 : audio.length);
        }
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (Frame frame : framesToMix) {
                short[] audio = ShadowFFmpegFrame.of(frame).audio;
                sum += (audio != null && i < audio.length) ? audio[i] : 0;
            }
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
        }
        dst.setAudio(out, dst.audioChannels, dst.sampleRate);
    }

    @Implementation
    protected void setMusicMixGrabber(FFmpegGrabber grabber) {
        this.musicGrabber = grabber;
    }

    @Implementation
    protected void setSourceHasAudioStream(boolean hasAudio) {
        this.sourceHasAudio = hasAudio;
    }

    @Implementation
    protected void setTimeTotal(long timeTotal) {
        this.timeTotal = timeTotal;
    }

    @Implementation
    protected void setMusicMixVolumeRate(double musicRate, double ownerRate) {
        this.musicRate = musicRate;
        this.ownerRate = ownerRate;
    }

    @Implementation
    protected void setAudioMixMode(int mixMode) {
        this.mixMode = mixMode;
    }

    /**
     * One chunk (1024 sample frames) of silence.
     */
    @Implementation
    protected void recordEmptyFrame(long timestamp) {
        if (writer != null) {
            writer.addSilence(1024);
        }
    }

    @Implementation
    protected void setFrameRate(double frameRate) {
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    @Implementation
    protected void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Implementation
    protected void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Implementation
    protected void setRotate(String rotate) {
        try {
            this.rotation = Integer.parseInt(rotate.trim());
        } catch (RuntimeException e) {
            this.rotation = 0;
        }
    }

    @Implementation
    protected void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    @Implementation
    protected void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    @Implementation
    protected void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    @Implementation
    protected void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @Implementation
    protected void setSampleRate(int sampleRate) {
        if (sampleRate > 0) {
            this.sampleRate = sampleRate;
        }
    }

    @Implementation
    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Implementation
    protected double getFrameRate() {
        return frameRate;
    }

    @Implementation
    protected int getImageWidth() {
        return imageWidth;
    }

    @Implementation
    protected int getImageHeight() {
        return imageHeight;
    }

    @Implementation
    protected int getVideoBitrate() {
        return videoBitrate;
    }

    @Implementation
    protected int getVideoCodec() {
        return videoCodec;
    }

    @Implementation
    protected int getAudioChannels() {
        return audioChannels;
    }

    @Implementation
    protected int getAudioCodec() {
        return audioCodec;
    }

    @Implementation
    protected int getSampleRate() {
        return sampleRate;
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }
}
