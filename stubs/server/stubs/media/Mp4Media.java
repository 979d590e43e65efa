package stubs.media;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Stand-in helper (media device layer, not app code): writes and reads MP4 files with JCodec, the
 * pure-Java codec from Maven Central. Video is H.264 (JCodec's encoder and decoder), audio is
 * 16-bit PCM in the MP4 (JCodec has no AAC encoder). The FFmpeg native stand-in, the MediaRecorder
 * stand-in and the MediaMetadataRetriever stand-in all go through here.
 */
public final class Mp4Media {

    private Mp4Media() {
    }

    /**
     * Builds an MP4: video frames in I420 with their time stamps, audio as interleaved 16-bit
     * samples. Nothing is written when no frame and no sample came in.
     */
    public static final class Writer {
        private final File file;
        private final int width;
        private final int height;
        private final int frameRate;
        private final int rotation;
        private final int audioChannels;
        private final int sampleRate;
        private final H264Encoder encoder;
        private SeekableByteChannel channel;
        private MP4Muxer muxer;
        private MuxerTrack videoTrack;
        private ByteBuffer pending;
        private long pendingPts = -1;
        private boolean pendingKey;
        private int frameNo;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private long lastPts = -1;

        public Writer(File file, int width, int height, int frameRate, int bitRate, int rotation,
                      int audioChannels, int sampleRate) {
            this.file = file;
            this.width = width & ~1;
            this.height = height & ~1;
            this.frameRate = frameRate > 0 ? frameRate : 25;
            this.rotation = ((rotation % 360) + 360) % 360;
            this.audioChannels = audioChannels;
            this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
            int mbs = Math.max(1, ((this.width + 15) / 16) * ((this.height + 15) / 16));
            int bitsPerMb = bitRate > 0 ? bitRate / this.frameRate / mbs : 1024;
            this.encoder = new H264Encoder(new H264FixedRateControl(Math.max(64, Math.min(4096, bitsPerMb))));
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public long getLastPts() {
            return lastPts;
        }

        public int getVideoFrames() {
            return frameNo + (pending != null ? 1 : 0);
        }

        private void open() throws IOException {
            if (muxer == null) {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                channel = NIOUtils.writableChannel(file);
                muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            }
        }

        /**
         * Adds a frame of width x height (other sizes are scaled) at ptsMs; frames must come in
         * time order, a frame not after the last one is dropped.
         */
        public synchronized void addVideo(byte[] i420, int srcWidth, int srcHeight, long ptsMs) throws IOException {
            if (ptsMs <= lastPts) {
                return;
            }
            open();
            byte[] data = Pixels.scaleI420(i420, srcWidth, srcHeight, width, height);
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            int cw = width / 2;
            int ch = height / 2;
            byte[] y = picture.getPlaneData(0);
            byte[] u = picture.getPlaneData(1);
            byte[] v = picture.getPlaneData(2);
            for (int i = 0; i < width * height; i++) {
                y[i] = (byte) ((data[i] & 0xff) - 128);
            }
            for (int i = 0; i < cw * ch; i++) {
                u[i] = (byte) ((data[width * height + i] & 0xff) - 128);
                v[i] = (byte) ((data[width * height + cw * ch + i] & 0xff) - 128);
            }
            if (videoTrack == null) {
                videoTrack = muxer.addVideoTrack(Codec.H264,
                        VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            }
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
                    ByteBuffer.allocate(Math.max(width * height * 3, 4096)));
            flushPending(ptsMs);
            pending = NIOUtils.clone(encoded.getData());
            pendingPts = ptsMs;
            pendingKey = encoded.isKeyFrame();
            lastPts = ptsMs;
        }

        private void flushPending(long nextPts) throws IOException {
            if (pending == null) {
                return;
            }
            long duration = Math.max(1, nextPts - pendingPts);
            videoTrack.addFrame(Packet.createPacket(pending, pendingPts, 1000, duration, frameNo++,
                    pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            pending = null;
        }

        public synchronized void addAudio(short[] samples, int count) {
            if (audioChannels <= 0 || samples == null) {
                return;
            }
            int n = Math.min(count, samples.length);
            ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                bytes.putShort(samples[i]);
            }
            audio.write(bytes.array(), 0, n * 2);
        }

        public synchronized void addSilence(int frames) {
            if (audioChannels <= 0 || frames <= 0) {
                return;
            }
            audio.write(new byte[frames * audioChannels * 2], 0, frames * audioChannels * 2);
        }

        /**
         * Audio samples written so far, per channel.
         */
        public synchronized long getAudioFrames() {
            return audioChannels <= 0 ? 0 : audio.size() / (2L * audioChannels);
        }

        public synchronized void finish() throws IOException {
            if (pending == null && frameNo == 0 && audio.size() == 0) {
                return;
            }
            open();
            flushPending(pendingPts + Math.max(1, 1000 / frameRate));
            if (audio.size() > 0) {
                AudioFormat format = new AudioFormat(sampleRate, 16, audioChannels, true, false);
                MuxerTrack audioTrack = muxer.addAudioTrack(Codec.PCM, AudioCodecMeta.fromAudioFormat(format));
                byte[] all = audio.toByteArray();
                int frameBytes = 2 * audioChannels;
                int chunk = 1024 * frameBytes;
                long pts = 0;
                for (int offset = 0; offset < all.length; offset += chunk) {
                    int length = Math.min(chunk, all.length - offset);
                    length -= length % frameBytes;
                    if (length <= 0) {
                        break;
                    }
                    ByteBuffer data = ByteBuffer.wrap(all, offset, length).slice();
                    long frames = length / frameBytes;
                    audioTrack.addFrame(Packet.createPacket(data, pts, sampleRate, frames, offset / chunk,
                            Packet.FrameType.KEY, null));
                    pts += frames;
                }
            }
            MovieBox movie = muxer.finalizeHeader();
            TrakBox trak = movie.getVideoTrack();
            if (trak != null && rotation != 0) {
                int[] matrix = trak.getTrackHeader().getMatrix();
                int cos = rotation == 180 ? -65536 : 0;
                int sin = rotation == 90 ? 65536 : (rotation == 270 ? -65536 : 0);
                matrix[0] = cos;
                matrix[1] = sin;
                matrix[3] = -sin;
                matrix[4] = cos;
            }
            muxer.storeHeader(movie);
            channel.close();
        }
    }

    /**
     * Reads an MP4 written by Writer (or any H.264 / PCM MP4 JCodec understands).
     */
    public static final class Reader implements Closeable {
        public final File file;
        public boolean hasVideo;
        public boolean hasAudio;
        public int width;
        public int height;
        public int rotation;
        public long durationMs;
        public long videoDurationMs;
        public int videoFrames;
        public double frameRate;
        public int sampleRate;
        public int channels;
        public long audioDurationMs;
        private SeekableByteChannel videoChannel;
        private FrameGrab grab;
        private SeekableByteChannel audioChannel;
        private DemuxerTrack audioTrack;
        private boolean audioLittleEndian = true;
        private long audioFramesRead;

        public Reader(File file) throws IOException {
            this.file = file;
            SeekableByteChannel channel = NIOUtils.readableChannel(file);
            try {
                MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
                DemuxerTrack video = demuxer.getVideoTrack();
                if (video != null) {
                    DemuxerTrackMeta meta = video.getMeta();
                    hasVideo = true;
                    Size size = meta.getVideoCodecMeta().getSize();
                    width = size.getWidth();
                    height = size.getHeight();
                    videoDurationMs = Math.round(meta.getTotalDuration() * 1000);
                    videoFrames = meta.getTotalFrames();
                    frameRate = meta.getTotalDuration() > 0 ? videoFrames / meta.getTotalDuration() : 25;
                    TrakBox trak = demuxer.getMovie().getVideoTrack();
                    int[] matrix = trak.getTrackHeader().getMatrix();
                    if (matrix[0] == 0 && matrix[1] == 65536) {
                        rotation = 90;
                    } else if (matrix[0] == -65536) {
                        rotation = 180;
                    } else if (matrix[0] == 0 && matrix[1] == -65536) {
                        rotation = 270;
                    }
                }
                List<DemuxerTrack> audios = demuxer.getAudioTracks();
                if (!audios.isEmpty()) {
                    DemuxerTrackMeta meta = audios.get(0).getMeta();
                    AudioCodecMeta codecMeta = meta.getAudioCodecMeta();
                    hasAudio = true;
                    sampleRate = codecMeta.getSampleRate();
                    channels = codecMeta.getChannelCount();
                    audioLittleEndian = codecMeta.getEndian() != ByteOrder.BIG_ENDIAN;
                    audioDurationMs = Math.round(meta.getTotalDuration() * 1000);
                }
                durationMs = Math.max(videoDurationMs, audioDurationMs);
            } finally {
                channel.close();
            }
        }

        public long fileSize() {
            return file.length();
        }

        /**
         * One decoded frame: I420 of width x height and its time in ms.
         */
        public static final class VideoFrame {
            public byte[] i420;
            public int width;
            public int height;
            public long ptsMs;
        }

        public synchronized VideoFrame nextVideo() throws IOException {
            if (!hasVideo) {
                return null;
            }
            if (grab == null) {
                videoChannel = NIOUtils.readableChannel(file);
                try {
                    grab = FrameGrab.createFrameGrab(videoChannel);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            PictureWithMetadata next = grab.getNativeFrameWithMetadata();
            if (next == null) {
                return null;
            }
            Picture picture = next.getPicture();
            VideoFrame frame = new VideoFrame();
            frame.width = picture.getCroppedWidth() & ~1;
            frame.height = picture.getCroppedHeight() & ~1;
            frame.ptsMs = Math.round(next.getTimestamp() * 1000);
            frame.i420 = toI420(picture, frame.width, frame.height);
            return frame;
        }

        private static byte[] toI420(Picture picture, int w, int h) {
            byte[] out = new byte[Pixels.i420Size(w, h)];
            int sx = picture.getStartX();
            int sy = picture.getStartY();
            byte[] y = picture.getPlaneData(0);
            int yStride = picture.getPlaneWidth(0);
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    out[row * w + col] = (byte) (y[(row + sy) * yStride + col + sx] + 128);
                }
            }
            int cw = w / 2;
            int ch = h / 2;
            for (int plane = 1; plane <= 2; plane++) {
                byte[] c = picture.getPlaneData(plane);
                int stride = picture.getPlaneWidth(plane);
                int base = w * h + (plane - 1) * cw * ch;
                for (int row = 0; row < ch; row++) {
                    for (int col = 0; col < cw; col++) {
                        out[base + row * cw + col] = (byte) (c[(row + sy / 2) * stride + col + sx / 2] + 128);
                    }
                }
            }
            return out;
        }

        /**
         * Moves the video to the frame at or just before ms.
         */
        public synchronized void seekVideo(long ms) throws IOException {
            if (!hasVideo) {
                return;
            }
            closeVideo();
            if (ms <= 0) {
                return;
            }
            videoChannel = NIOUtils.readableChannel(file);
            try {
                grab = FrameGrab.createFrameGrab(videoChannel);
                grab.seekToSecondPrecise(ms / 1000.0);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Up to 1024 interleaved sample frames; null at the end.
         */
        public synchronized short[] nextAudio() throws IOException {
            if (!hasAudio) {
                return null;
            }
            if (audioTrack == null) {
                openAudio();
            }
            Packet packet = audioTrack.nextFrame();
            if (packet == null) {
                return null;
            }
            ByteBuffer data = packet.getData().duplicate()
                    .order(audioLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            short[] samples = new short[data.remaining() / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = data.getShort();
            }
            audioFramesRead += samples.length / Math.max(1, channels);
            return samples;
        }

        /**
         * Time in ms of the next audio chunk nextAudio returns.
         */
        public synchronized long audioPositionMs() {
            return sampleRate > 0 ? audioFramesRead * 1000 / sampleRate : 0;
        }

        public synchronized void seekAudio(long ms) throws IOException {
            if (!hasAudio) {
                return;
            }
            openAudio();
            long target = Math.max(0, ms) * sampleRate / 1000;
            while (audioFramesRead + 1024 <= target) {
                if (nextAudio() == null) {
                    break;
                }
            }
        }

        private void openAudio() throws IOException {
            if (audioChannel != null) {
                audioChannel.close();
            }
            audioChannel = NIOUtils.readableChannel(file);
            audioTrack = MP4Demuxer.createMP4Demuxer(audioChannel).getAudioTracks().get(0);
            audioFramesRead = 0;
        }

        private void closeVideo() throws IOException {
            grab = null;
            if (videoChannel != null) {
                videoChannel.close();
                videoChannel = null;
            }
        }

        @Override
        public synchronized void close() throws IOException {
            closeVideo();
            audioTrack = null;
            if (audioChannel != null) {
                audioChannel.close();
                audioChannel = null;
            }
        }
    }
}
