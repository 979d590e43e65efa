/*
 * Checks how Timeline parses a JSON editing description built around a generated sample video, and
 * how it then takes edits. Before each test, setUp registers the codec, action, editor and
 * timeline generators and writes the clip. The helpers below assemble a description with one video
 * resource "v", one stage and a list of video actions. Each test parses that description,
 * sometimes calls prepare, applies one edit and releases the timeline. The last test feeds broken
 * descriptions and compares the code carried by the CodeMessageException.
 */
package com.zenvelor.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zenvelor.action.ActionGeneratorRegister;
import com.zenvelor.codec.FFMpegCodecGeneratorRegister;
import com.zenvelor.core.IAction;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.editor.EditorCodecManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.media.SampleVideos;

/**
 * How the timeline reads an editing description: stage lengths, and the errors it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Rewritten by setUp before every test; description() uses its absolute path as the path of
     * resource "v".
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These registrations run before any Timeline is built, so parseJson can resolve the
        // action names and the timeline type used below.
        FFMpegCodecGeneratorRegister.register();
        ActionGeneratorRegister.register();
        EditorCodecManager.register();
        TimelineGeneratorRegister.register();
        // The inline comment in aFasterStageIsShorter takes this clip as one second of video; its
        // 500 ms expectation rests on that.
        video = SampleVideos.write(new File(app.getFilesDir(), "t.mp4"), 64, 48, 1000, 10, 0, false);
    }

    /**
     * Tests that need more stages reach into the returned object's "timeline"/"stages" array and
     * append to it.
     */
    private JSONObject description(String type, JSONObject stage, JSONArray actions) throws Exception {
        return new JSONObject().put("json_version", "1.0.0.0")
                .put("resource", new JSONObject().put("video", new JSONArray().put(
                        new JSONObject().put("id", "v").put("path", video.getAbsolutePath()))))
                .put("timeline", new JSONObject().put("type", type).put("stages", new JSONArray().put(stage)))
                .put("actions", new JSONObject().put("video_actions", actions));
    }

    /**
     * Callers change "id" or "resource_id" by calling put on the result, which replaces the key.
     * The speed string is "1" or a percentage such as "200%".
     */
    private JSONObject stage(String speed) throws Exception {
        return new JSONObject().put("name", "VideoStage").put("id", "1").put("resource_id", "v")
                .put("start_point", "0").put("length", "100%").put("speed", speed).put("timeline", new JSONObject().put("base", "timeline").put("start_point", "0"));
    }

    private JSONObject action(String name, String id) throws Exception {
        return new JSONObject().put("name", name).put("id", id);
    }

    /**
     * Returns the code of the CodeMessageException thrown by parseJson. Any other exception is
     * wrapped in an AssertionError so the test fails with its cause.
     */
    private int parseError(JSONObject description) {
        Timeline timeline = new Timeline();
        try {
            timeline.parseJson(description, "t");
            // fail throws an AssertionError, which is an Error, so neither catch below takes it.
            // The return only satisfies the compiler.
            fail("parsed");
            return 0;
        } catch (CodeMessageException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // Runs on every path, including after a parse that threw partway.
            timeline.release();
        }
    }

    @Test
    public void aFasterStageIsShorter() throws Exception {
        Timeline timeline = new Timeline();
        timeline.setExport(true);
        timeline.parseJson(description("adaptive", stage("200%"),
                new JSONArray().put(action("InvertAction", "invert"))), "t");
        // one second of video at twice the speed lasts half a second
        assertEquals(500, timeline.getLength());
        // One InvertAction in the description gives exactly one action message.
        assertEquals(1, timeline.getActionMessage().size());
        assertEquals("InvertAction", timeline.getActionMessage().get(0).name);
        timeline.release();
    }

    @Test
    public void aStageInsertedAtTheFrontPlaysFirst() throws Exception {
        Timeline timeline = new Timeline();
        timeline.setExport(true);
        JSONObject description = description("adaptive", stage("1"), new JSONArray().put(action("GrayAction", "g")));
        // Appends a second stage with id "2", so the timeline starts with stages "1" and "2".
        description.getJSONObject("timeline").getJSONArray("stages").put(stage("1").put("id", "2"));
        timeline.parseJson(description, "t");
        timeline.prepare();
        // Written next to the main clip; 400 is passed where setUp passes 1000.
        File front = SampleVideos.write(new File(video.getParentFile(), "front.mp4"), 64, 48, 400, 10, 0, false);
        // The insert carries its own resource list with id "f" and a stage that points at it. It
        // has no json_version or timeline type.
        JSONObject insert = new JSONObject()
                .put("resource", new JSONObject().put("video", new JSONArray().put(
                        new JSONObject().put("id", "f").put("path", front.getAbsolutePath()))))
                .put("timeline", new JSONObject().put("stages", new JSONArray().put(stage("1").put("resource_id", "f"))));
        assertTrue(timeline.insertVideoStage(insert, 0));
        // Index 0 of the video messages now holds the inserted clip's path.
        assertEquals(front.getAbsolutePath(), timeline.getVideoMessage().get(0).url);
        // the stages behind it are renumbered 2 and 3
        assertNotNull(timeline.getStage("3", 0));
        timeline.release();
    }

    @Test
    public void aGlobalFilterWithoutATimelineSpansTheWholeTimeline() throws Exception {
        Timeline timeline = new Timeline();
        timeline.setExport(true);
        timeline.parseJson(description("adaptive", stage("1"), new JSONArray().put(action("GrayAction", "g"))), "t");
        timeline.prepare();
        // a filter action with no "timeline" object, as a filter panel sends it
        assertTrue(timeline.changeGlobalFilter(new JSONObject()
                .put("timeline", new JSONObject().put("stages", new JSONArray()).put("music", new JSONArray()))
                .put("actions", new JSONObject()
                .put("video_actions", new JSONArray().put(action("WarmAction", "warm")))), false));
        // The filter shows up at the head of the action messages.
        assertEquals("WarmAction", timeline.getActionMessage().get(0).name);
        timeline.release();
    }

    @Test
    public void anInsertedActionLeavesTheTimelinesOwnActionsDrawn() throws Exception {
        Timeline timeline = new Timeline();
        timeline.setExport(true);
        timeline.parseJson(description("adaptive", stage("1"), new JSONArray().put(action("GrayAction", "g"))), "t");
        timeline.prepare();
        // Captured before the insert so that the identity check below can compare against it.
        IAction gray = timeline.getAction("g", 0);
        // the insert pushes an undo record of copies; "g" still draws the timeline's own action
        assertTrue(timeline.insertAction(new JSONObject()
                .put("timeline", new JSONObject().put("stages", new JSONArray()).put("music", new JSONArray()))
                .put("actions", new JSONObject()
                .put("video_actions", new JSONArray().put(action("InvertAction", "i")))), 0, 500, false));
        // assertSame compares identity, so a copy in place of the original would fail here even if
        // it were equal.
        assertSame(gray, timeline.getAction("g", 0));
        timeline.release();
    }

    @Test
    public void descriptionsWithErrorsAreRefused() throws Exception {
        JSONArray gray = new JSONArray().put(action("GrayAction", "g"));
        // "loop" as the timeline type.
        assertEquals(196868, parseError(description("loop", stage("1"), gray)));
        // An action name that no registration supplies.
        assertEquals(196877, parseError(description("adaptive", stage("1"),
                new JSONArray().put(action("NoSuchAction", "x")))));
        // Two actions that share the id "same".
        assertEquals(196876, parseError(description("adaptive", stage("1"),
                new JSONArray().put(action("GrayAction", "same")).put(action("InvertAction", "same")))));
        // resource_id "none" matches no entry in the resource's video list.
        JSONObject missingVideo = stage("1").put("resource_id", "none");
        assertEquals(197122, parseError(description("adaptive", missingVideo, gray)));
    }
}
