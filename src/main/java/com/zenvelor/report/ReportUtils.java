/*
 * Reads media metadata from a file path and turns codec names and rotation values into short
 * report forms. resolverVideo() fills a VideoComposite from MediaMetadataRetriever for size,
 * duration and rotation. It then reads MediaExtractor track formats for codecs, bitrates, frame
 * rate and sample rate, using the MIME and orientation helpers along the way.
 */
package com.zenvelor.report;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.zenvelor.report.bean.VideoComposite;

import java.io.IOException;

public class ReportUtils {
    /**
     * Reads the file at uri with MediaMetadataRetriever and MediaExtractor and fills a
     * VideoComposite with its resolution, duration, orientation, codecs, bitrates, fps and sample
     * rate. Metadata the file lacks, such as the size of an audio-only file, reads as 0. It returns
     * null when uri is null or the retriever cannot open the file.
     */
    public static VideoComposite resolverVideo(String uri) {
        if (uri == null) {
            return null;
        }
        VideoComposite composite = new VideoComposite();
        composite.url = uri;
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(uri);
        } catch (IllegalArgumentException e) {
            try { retr.release(); } catch (IOException ignored) { }
            return null;
        }
        // orZero turns missing metadata into "0", so the parse yields 0 instead of failing on
        // null.
        int width = Integer.valueOf(orZero(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        int height = Integer.valueOf(orZero(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        long time = Long.valueOf(orZero(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        int orient = Integer.valueOf(orZero(retr.extractMetadata(24)));
        // For example, width 720 and height 1280 give "720*1280".
        composite.resolution = width + "*" + height;
        // Milliseconds become seconds as a float: 15300 gives 15.3.
        composite.duration = time / 1000f;
        composite.orient = getInterpretOrient(orient);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set to 1 once a video track reports its own bitrate; otherwise the container bitrate, if
        // the file has one, is used after the loop.
        int videoBitRateTag = 0;
        // Each track is classed by its MIME prefix; when a file has several video or audio tracks,
        // a later track's values overwrite earlier ones.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                if (format.containsKey(MediaFormat.KEY_MIME))
                    composite.video_mine = getInterpretVideoMime(format.getString(MediaFormat.KEY_MIME));
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    videoBitRateTag = 1;
                    composite.video_bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                }
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                    composite.fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            } else if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                if (format.containsKey(MediaFormat.KEY_MIME))
                    composite.audio_mine = getInterpretAudioMime(format.getString(MediaFormat.KEY_MIME));
                if (format.containsKey(MediaFormat.KEY_BIT_RATE))
                    composite.audio_bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    composite.audio_simple_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
        }
        // When no video track gave a bitrate, the container's overall bitrate minus the audio
        // bitrate left by the loop is stored as the video bitrate: 2128000 total with 128000 audio
        // gives 2000000.
        if (videoBitRateTag == 0 && retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) != null) {
            int videoTagSelected = Integer.valueOf(retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            composite.video_bitrate = videoTagSelected - composite.audio_bitrate;
        }
        // Both native readers are released here; the early return above releases only the
        // retriever, since the extractor does not exist yet.
        extractor.release();
        try { retr.release(); } catch (IOException e) { } // release() declares IOException from API 33
        return composite;
    }

    private static String orZero(String metadata) {
        return metadata == null ? "0" : metadata;
    }

    /**
     * Maps the four listed MIME types to short codec names and returns any other MIME unchanged;
     * null returns a fixed message string instead of throwing.
     */
    public static String getInterpretVideoMime(String mime) {
        if (mime == null) return "没有获取到video_mime";
        switch (mime) {
            case "video/avc":
                return "h264";
            case "video/hevc":
                return "h265";
            case "video/x-vnd.on2.vp8":
                return "vp8";
            case "video/x-vnd.on2.vp9":
                return "vp9";
        }
        return mime;
    }


    /**
     * Only audio/mp4a-latm is renamed, to aac; other values pass through, and null gives a fixed
     * message string.
     */
    public static String getInterpretAudioMime(String mime) {
        if (mime == null) return "没有获取到audio_mime";
        switch (mime) {
            case "audio/mp4a-latm":
                return "aac";
        }
        return mime;
    }

    /**
     * Adding 360 before the modulo keeps results in 0 to 359 for any input from -360 up: -90 gives
     * 270, 90 gives 90 and 360 gives 0.
     */
    public static int getInterpretOrient(int orient) {
        return (orient + 360) % 360;
    }
}
