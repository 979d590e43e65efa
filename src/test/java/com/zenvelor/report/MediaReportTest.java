/*
 * Tests that drive RecorderReportManager, EditorReportManager and TrscodeReportManager, whose
 * reports are uploaded through ReportUploadThread to an AnalyticsServer started once for the class
 * and made known through system properties. setUp runs ReportLifeCycle's onAppCreate through
 * ServiceLoader, registers metadata and one video track for OUT with Robolectric's retriever and
 * extractor shadows so the managers can read the composite's properties, and then empties the
 * server's queue. The tests check each manager's request path and JSON fields, that a composite
 * that cannot be opened is never reported, how ReportUtils.resolverVideo reads an audio-only file,
 * and the retries, which are driven by stepping the upload thread's looper.
 */
package com.zenvelor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;
import com.zenvelor.report.bean.VideoComposite;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.ServiceLoader;

import stubs.analytics.AnalyticsServer;

/**
 * Media report: the recorder, editor and transcode managers collect their keys and upload them
 * through ReportUploadThread to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReportTest {

    /**
     * No file exists at this path; every property the managers read for it comes from the shadow
     * registrations in setUp.
     */
    private static final String OUT = "/sdcard/out.mp4";

    private static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AnalyticsServer().startServer();
        // Makes the managers upload to this server, which queues every request it receives for
        // awaitReport.
        server.applySystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app starts its lifecycles through ServiceLoader; run this part's one
        ServiceLoader<SubScribeService> loader =
                ServiceLoader.load(SubScribeService.class, SubScribeService.class.getClassLoader());
        // Only the ReportLifeCycle provider is started, with an AppStartEvent for the test
        // application.
        loader.stream().filter(p -> p.type() == ReportLifeCycle.class)
                .forEach(p -> p.get().onAppCreate(new AppStartEvent(app)));

        // These values come back in the composite section: "720*1280", a duration of 12500 ms read
        // as "12.5", orient "90" and a container bitrate of 2128000.
        ShadowMediaMetadataRetriever.addMetadata(OUT, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(OUT, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(OUT, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        ShadowMediaMetadataRetriever.addMetadata(OUT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(OUT, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2128000");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        // Read back as fps "30".
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // ShadowMediaExtractor selects one track only, so the output has a video track alone
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(OUT), video, new byte[]{0});
        // awaitReport(0) returns at once, so this loop drops queued reports until none is left and
        // each test sees only its own uploads.
        while (server.awaitReport(0) != null) {
            // drop what earlier tests left
        }
    }

    /**
     * The first object of an array field; each report section is sent as an array.
     */
    private static JSONObject first(JSONObject body, String key) throws Exception {
        return body.getJSONArray(key).getJSONObject(0);
    }

    @Test
    public void recorderEditorAndTranscodeReportsReachTheServer() throws Exception {
        RecorderReportManager recorder = new RecorderReportManager();
        recorder.init("3.2.0.9");
        // 15500 ms comes back as min_time "15", whole seconds.
        recorder.setVideoPreset(15500, 60000, 90, 720, 1280, 1, 2000000, 128000, 30, 44100, "h264", "aac");
        // A 2.5 s section comes back as "2.5", and each action string is parsed into a JSON
        // object, here with the name "beauty".
        recorder.addVideoSectionClip(2.5f, 1.0f, 1, "/sdcard/clip1.mp4",
                Collections.singletonList("{\"name\":\"beauty\"}"));
        // 2500 ms of elapsed time comes back as "2.5" seconds.
        recorder.setVideoComposite(OUT, 2500);
        recorder.report();

        AnalyticsServer.MediaReport report = server.awaitReport(5000);
        assertNotNull(report);
        assertEquals("/report/recorder", report.path);
        JSONObject base = first(report.body, "base");
        assertEquals(ReportLifeCycle.BIZ, base.getString("biz"));
        assertEquals("3.2.0.9", base.getString("sdk_version"));
        assertEquals("15", first(report.body, "preset").getString("min_time"));
        JSONObject section = report.body.getJSONArray("section").getJSONObject(0);
        assertEquals("2.5", section.getString("duration"));
        assertEquals("beauty", section.getJSONArray("actions").getJSONObject(0).getString("name"));
        JSONObject composite = first(report.body, "composite");
        assertEquals("2.5", composite.getString("elapsed_time"));
        assertEquals("720*1280", composite.getString("resolution"));
        assertEquals("12.5", composite.getString("duration"));
        assertEquals("90", composite.getString("orient"));
        assertEquals("h264", composite.getString("video_mime"));
        assertEquals("30", composite.getString("fps"));
        // no bitrate on the video track: the container bitrate less the audio bitrate (none)
        assertEquals("2128000", composite.getString("video_bitrate"));

        EditorReportManager editor = new EditorReportManager();
        editor.init("3.2.0.9");
        editor.setVideoPreset(720, 1280, 2000000, 128000, 30, 44100, "h264", "aac", 1);
        // One image gives img_num "1" and a raw_images resolution of "1080*1920".
        editor.addImageRaw(1080, 1920, 2048, "image/jpeg");
        editor.addVideoRaw(720, 1280, 0, 10000, "/sdcard/raw.mp4", 2000000, 128000, 30, 44100,
                "video/avc", "audio/mp4a-latm", 1.0, 0, 1500);
        editor.setActions("WatermarkAction", "{}");
        editor.setMusics("http://music/1.mp3", 3.5f);
        // The second value is the one reported as music_volume ("0.5").
        editor.setEditorVolume(0.8f, 0.5f);
        editor.setVideoComposite(OUT, 4000);
        editor.report();

        report = server.awaitReport(5000);
        assertNotNull(report);
        assertEquals("/report/editor", report.path);
        assertEquals("0", report.body.getString("watermark"));
        assertEquals("1", report.body.getString("gif"));
        assertEquals("1", report.body.getString("img_num"));
        assertEquals("0.5", report.body.getString("music_volume"));
        assertEquals("1080*1920", report.body.getJSONArray("raw_images").getJSONObject(0).getString("resolution"));
        assertEquals("1.5", report.body.getJSONArray("raw_videos").getJSONObject(0).getString("crop_duration"));

        TrscodeReportManager transcode = new TrscodeReportManager();
        transcode.init("3.2.0.9");
        transcode.setVideoPreset(720, 1280, 2000000, 128000, 30, 44100, "h264", "aac", 1);
        // A raw bitrate of 2500500 comes back as "2500" (divided by 1000 and truncated),
        // "video/hevc" as "h265" and "audio/mp4a-latm" as "aac".
        transcode.setVideoRaw(720, 1280, 0, 10000, "/sdcard/raw.mp4", 2500500, 128000, 30, 44100,
                "video/hevc", "audio/mp4a-latm");
        // 3200 ms comes back as elapsed_time "3.2".
        transcode.setVideoComposite(OUT, 3200);
        transcode.report();

        report = server.awaitReport(5000);
        assertNotNull(report);
        assertEquals("/report/transcode", report.path);
        JSONObject raw = first(report.body, "raw_video");
        assertEquals("2500", raw.getString("video_bitrate"));
        assertEquals("h265", raw.getString("video_mime"));
        assertEquals("aac", raw.getString("audio_mime"));
        assertEquals("3.2", first(report.body, "composite").getString("elapsed_time"));
    }

    @Test
    public void aCompositeThatCannotBeOpenedIsNotReported() throws Exception {
        String missing = "/sdcard/missing.mp4";
        // what the platform's retriever throws for a missing file
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException(missing + " does not exist"));
        RecorderReportManager recorder = new RecorderReportManager();
        recorder.init("3.2.0.9");
        recorder.setVideoPreset(15500, 60000, 90, 720, 1280, 1, 2000000, 128000, 30, 44100, "h264", "aac");
        recorder.addVideoSectionClip(2.5f, 1.0f, 1, "/sdcard/clip1.mp4", Collections.emptyList());
        recorder.setVideoComposite(missing, 2500);
        recorder.report();
        // Nothing reaches the server within 300 ms: the report is dropped instead of being sent
        // without the composite.
        assertNull(server.awaitReport(300));
    }

    @Test
    public void anAudioOnlyFileWithoutBitrateReadsAsNoVideo() {
        String audio = "/sdcard/voice.m4a";
        // Only a duration is registered and the single track is audio, so there is no bitrate
        // metadata and no video track.
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{0});
        VideoComposite composite = ReportUtils.resolverVideo(audio);
        // Without a video track the resolution reads "0*0" and video_bitrate 0, the 5000 ms
        // duration becomes 5 seconds, and the AAC mime is shortened to "aac".
        assertEquals("0*0", composite.resolution);
        assertEquals(5f, composite.duration, 0f);
        assertEquals("aac", composite.audio_mine);
        assertEquals(0, composite.video_bitrate);
    }

    /** Waits for the upload thread, then lets the one-second retry delay pass */
    private static void nextRetry() {
        // idle runs the upload already queued on the thread; idleFor then advances its clock by
        // one second so the delayed retry becomes due.
        shadowOf(ReportUploadThread.getInstance().getLooper()).idle();
        shadowOf(ReportUploadThread.getInstance().getLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aFailedReportIsRetriedThreeTimesThenDropped() throws Exception {
        // Five failures are more than the attempts that follow, so every attempt is refused.
        server.failNext("/report/recorder/error", 5);
        RecorderReportManager recorder = new RecorderReportManager();
        recorder.init("3.2.0.9");
        recorder.reportError(1001, "camera");

        // The first upload plus three retries gives four refused requests, each with the same
        // error code and message.
        for (int attempt = 1; attempt <= 4; attempt++) {
            AnalyticsServer.MediaReport report = server.awaitReport(5000);
            assertNotNull("attempt " + attempt, report);
            assertFalse(report.accepted);
            assertEquals(1001, report.body.getInt("error_code"));
            assertEquals("camera", report.body.getJSONObject("error_msg").getString("error_msg"));
            nextRetry();
        }
        // After the fourth refusal no further upload is scheduled, so nothing arrives within 300
        // ms.
        nextRetry();
        assertNull(server.awaitReport(300));
    }

    @Test
    public void errorsGoToTheirManagersErrorAddressAndARetryCanSucceed() throws Exception {
        // Only the first upload fails, so the single retry is accepted.
        server.failNext("/report/editor/error", 1);
        EditorReportManager editor = new EditorReportManager();
        editor.init("3.2.0.9");
        editor.reportError(2002, "encode");
        assertEquals("/report/editor/error", server.awaitReport(5000).path);
        nextRetry();
        AnalyticsServer.MediaReport retried = server.awaitReport(5000);
        assertNotNull(retried);
        assertTrue(retried.accepted);
        assertEquals(2002, retried.body.getInt("error_code"));

        TrscodeReportManager transcode = new TrscodeReportManager();
        transcode.init("3.2.0.9");
        transcode.reportError(3003, "decode");
        // The transcode manager's errors go to its own error path.
        assertEquals("/report/transcode/error", server.awaitReport(5000).path);
    }
}
