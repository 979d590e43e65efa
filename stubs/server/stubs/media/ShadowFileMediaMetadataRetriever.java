/*
 * Answers metadata keys and frame requests first from Robolectric's registered values. Only when
 * none are registered does it read the data source path as an MP4 through Mp4Media.Reader, caching
 * the reader or the failure until the next setDataSource.
 */
package stubs.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the MediaMetadataRetriever service (extends Robolectric's
 * ShadowMediaMetadataRetriever): values and frames a test registered for the data source come
 * first; otherwise an MP4
 * file at the data source path is read with JCodec: duration, size, rotation, audio/video
 * presence, bit rate, and frames at a time.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFileMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    private String path;
    private Mp4Media.Reader reader;
    private boolean readFailed;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
        this.reader = null;
        this.readFailed = false;
    }

    @Override
    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        super.setDataSource(uri, headers);
        // Unlike Android, which can fetch a network URI, the stub treats the URI string as a local
        // file path.
        this.path = uri;
        this.reader = null;
        this.readFailed = false;
    }

    /**
     * Whether a test registered metadata for this data source (Robolectric answers some keys,
     * such as the rotation, with a default when nothing is registered).
     */
    private boolean registered() {
        Map<DataSource, ?> metadata = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "metadata");
        DataSource dataSource = ReflectionHelpers.getField(this, "dataSource");
        return dataSource != null && metadata.containsKey(dataSource);
    }

    private Mp4Media.Reader reader() {
        if (reader == null && !readFailed && path != null && new File(path).isFile()) {
            try {
                reader = new Mp4Media.Reader(new File(path));
            } catch (Exception e) {
                readFailed = true;
            }
        }
        return reader;
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        Mp4Media.Reader file = registered() ? null : reader();
        if (file == null) {
            return super.extractMetadata(keyCode);
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(file.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return file.hasVideo ? String.valueOf(file.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return file.hasVideo ? String.valueOf(file.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return file.hasVideo ? String.valueOf(file.rotation) : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return file.hasVideo ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return file.hasAudio ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return "video/mp4";
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return file.durationMs > 0 ? String.valueOf(file.fileSize() * 8000 / file.durationMs) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return file.hasVideo ? String.valueOf(file.videoFrames) : null;
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return String.valueOf((file.hasVideo ? 1 : 0) + (file.hasAudio ? 1 : 0));
            default:
                return null;
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option argument is ignored. Android uses it to choose the previous, next,
        // closest-sync or closest frame, but here the frame decoded is always the last one at or
        // before timeUs.
        Bitmap registered = super.getFrameAtTime(timeUs, option);
        return registered != null ? registered : decode(timeUs, 0, 0);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime() {
        Bitmap registered = super.getFrameAtTime();
        return registered != null ? registered : decode(0, 0, 0);
    }

    @Override
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap registered = super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        return registered != null ? registered : decode(timeUs, dstWidth, dstHeight);
    }

    /**
     * The frame at or before timeUs (the first frame for negative times), upright, optionally
     * scaled to fit dstWidth x dstHeight keeping its proportions.
     */
    private Bitmap decode(long timeUs, int dstWidth, int dstHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (Mp4Media.Reader file = new Mp4Media.Reader(new File(path))) {
            if (!file.hasVideo) {
                return null;
            }
            long targetMs = Math.max(0, timeUs / 1000);
            Mp4Media.Reader.VideoFrame chosen = null;
            Mp4Media.Reader.VideoFrame frame;
            while ((frame = file.nextVideo()) != null) {
                if (chosen != null && frame.ptsMs > targetMs) {
                    break;
                }
                chosen = frame;
            }
            if (chosen == null) {
                return null;
            }
            byte[] i420 = Pixels.rotateI420(chosen.i420, chosen.width, chosen.height, file.rotation);
            int width = file.rotation % 180 == 0 ? chosen.width : chosen.height;
            int height = file.rotation % 180 == 0 ? chosen.height : chosen.width;
            if (dstWidth > 0 && dstHeight > 0) {
                float scale = Math.min((float) dstWidth / width, (float) dstHeight / height);
                int scaledWidth = Math.max(2, Math.round(width * scale)) & ~1;
                int scaledHeight = Math.max(2, Math.round(height * scale)) & ~1;
                i420 = Pixels.scaleI420(i420, width, height, scaledWidth, scaledHeight);
                width = scaledWidth;
                height = scaledHeight;
            }
            int[] argb = Pixels.rgbaToArgb(Pixels.i420ToRgba(i420, width, height), width, height);
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
