package stubs.media;

import com.zenvelor.codec.ffmpeg.Frame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native half of com.zenvelor.codec.ffmpeg.Frame (libengine/libwffmpeg on a
 * device): the frame's picture and audio samples live here in Java. The picture is kept in the
 * layout it arrived in (I420 from the decoder, NV21 from the camera, RGBA from GL) and converted on
 * the way out; audio is interleaved 16-bit samples.
 */
@Implements(Frame.class)
public class ShadowFFmpegFrame {

    private static final AtomicInteger IDS = new AtomicInteger(1);

    @RealObject
    private Frame realFrame;

    boolean hasVideo;
    boolean hasAudio;
    long timestamp;
    int width;
    int height;
    int format = Pixels.FORMAT_I420;
    byte[] video;
    short[] audio;
    int audioChannels = 2;
    int sampleRate = 44100;

    static ShadowFFmpegFrame of(Frame frame) {
        return (ShadowFFmpegFrame) Shadow.extract(frame);
    }

    private void markAllocated() {
        ReflectionHelpers.setField(realFrame, "nativeId", IDS.incrementAndGet());
    }

    void setVideo(byte[] data, int format, int width, int height) {
        this.video = data;
        this.format = format;
        this.width = width;
        this.height = height;
        this.hasVideo = data != null;
        this.hasAudio = false;
    }

    void setAudio(short[] samples, int channels, int rate) {
        this.audio = samples;
        this.audioChannels = channels;
        this.sampleRate = rate;
        this.hasAudio = samples != null;
        this.hasVideo = false;
        this.video = null;
    }

    byte[] i420() {
        return video == null ? null : Pixels.toI420(video, format, width, height);
    }

    byte[] rgba() {
        return video == null ? null : Pixels.toRgba(video, format, width, height);
    }

    void copyFrom(ShadowFFmpegFrame other) {
        hasVideo = other.hasVideo;
        hasAudio = other.hasAudio;
        timestamp = other.timestamp;
        width = other.width;
        height = other.height;
        format = other.format;
        video = other.video == null ? null : other.video.clone();
        audio = other.audio == null ? null : other.audio.clone();
        audioChannels = other.audioChannels;
        sampleRate = other.sampleRate;
    }

    @Implementation
    protected boolean nativeAllocate() {
        markAllocated();
        return true;
    }

    @Implementation
    protected boolean nativeCopyAllocate(Frame in) {
        markAllocated();
        if (in != null) {
            copyFrom(of(in));
        }
        return true;
    }

    @Implementation
    protected boolean nativeCopyWHAllocate(Frame in, int width, int height, int autoFlipDir) {
        markAllocated();
        if (in != null) {
            ShadowFFmpegFrame source = of(in);
            copyFrom(source);
            if (source.video != null && width > 0 && height > 0
                    && (width != source.width || height != source.height)) {
                byte[] i420 = Pixels.scaleI420(source.i420(), source.width, source.height, width, height);
                setVideo(i420, Pixels.FORMAT_I420, width, height);
                hasAudio = source.hasAudio;
            }
        }
        return true;
    }

    @Implementation
    protected boolean nativeDeallocate() {
        video = null;
        audio = null;
        hasVideo = false;
        hasAudio = false;
        return true;
    }

    @Implementation
    protected boolean hasVideoFrame() {
        return hasVideo && video != null;
    }

    @Implementation
    protected boolean hasAudioFrame() {
        return hasAudio && audio != null;
    }

    @Implementation
    protected long getTimeStamp() {
        return timestamp;
    }

    @Implementation
    protected void setTimeStamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    @Implementation
    protected byte[] getByteSampleData() {
        if (audio == null) {
            return null;
        }
        ByteBuffer bytes = ByteBuffer.allocate(audio.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audio);
        return bytes.array();
    }

    @Implementation
    protected int toTexture(int textureId) {
        byte[] rgba = rgba();
        if (rgba == null) {
            return textureId;
        }
        return SoftGL.uploadRgba(textureId, rgba, width, height);
    }

    @Implementation
    protected void gatherFromGl(int texture, int width, int height) {
        byte[] rgba = SoftGL.readFramebuffer(texture, width, height);
        if (rgba != null) {
            setVideo(rgba, Pixels.FORMAT_RGBA, width, height);
        }
    }

    /**
     * Copies the picture into bytes: RGBA when the array holds width x height x 4 bytes, I420
     * otherwise.
     */
    @Implementation
    protected byte[] copyDataToParam(byte[] bytes) {
        if (video == null || bytes == null) {
            return bytes;
        }
        byte[] data = bytes.length >= width * height * 4 ? rgba() : i420();
        System.arraycopy(data, 0, bytes, 0, Math.min(data.length, bytes.length));
        return bytes;
    }

    @Implementation
    protected void copySampleDataToParam(short[] container) {
        if (audio != null && container != null) {
            System.arraycopy(audio, 0, container, 0, Math.min(audio.length, container.length));
        }
    }

    @Implementation
    protected void copyFromFrame(Frame frame, boolean isReverse) {
        if (frame != null) {
            copyFrom(of(frame));
        }
    }

    @Implementation
    protected int getSampleSize() {
        return audio == null ? 0 : audio.length;
    }

    /**
     * Planar input (one buffer a channel) is interleaved.
     */
    @Implementation
    protected void fromNioBufferSamples(Buffer[] audioSamples, int chunkSizePerChannel, int sampleRate) {
        if (audioSamples == null || audioSamples.length == 0) {
            return;
        }
        int channels = audioSamples.length;
        short[] out = new short[chunkSizePerChannel * channels];
        for (int c = 0; c < channels; c++) {
            Buffer buffer = audioSamples[c];
            ShortBuffer shorts = buffer instanceof ShortBuffer ? ((ShortBuffer) buffer).duplicate()
                    : ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            shorts.position(0);
            for (int i = 0; i < chunkSizePerChannel && shorts.hasRemaining(); i++) {
                out[i * channels + c] = shorts.get();
            }
        }
        setAudio(out, channels, sampleRate);
    }

    @Implementation
    protected short[] getSampleData() {
        return audio;
    }

    /**
     * The picture as it is held: NV21 for camera frames, I420 for decoded frames.
     */
    @Implementation
    protected byte[] getYUVData() {
        if (video == null) {
            return null;
        }
        return format == Pixels.FORMAT_RGBA ? i420() : video;
    }

    @Implementation
    protected void nativeCopyYUVData(byte[] data, int width, int height, int pixType, int frameDeg, boolean isFront) {
        int layout = pixType == Pixels.FORMAT_NV21 ? Pixels.FORMAT_NV21
                : (pixType == Pixels.FORMAT_RGBA ? Pixels.FORMAT_RGBA : Pixels.FORMAT_I420);
        setVideo(data == null ? null : data.clone(), layout, width, height);
    }
}
