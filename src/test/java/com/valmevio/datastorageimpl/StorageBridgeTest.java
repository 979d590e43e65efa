/*
 * Drives the storage routes through BridgeCall on a plain AppCompatActivity, as a web page would.
 * It covers single and batch set and get, removing one key, dropping the memory cache, removing
 * everything, and the failure answers for empty keys or missing parameters. setUp clears all
 * stored values before each test so none leak from one test into the next.
 */
package com.valmevio.datastorageimpl;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.jiuyetong.BridgeCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: the storage bridge routes, called as a web page calls them. */
@RunWith(RobolectricTestRunner.class)
public class StorageBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Any activity works as the host, since the routes only need a context to run in.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Clearing runs through the same route under test, so stored values from an earlier test
        // never reach the next.
        BridgeCall.call(activity, "college://storage/removeAll", "{}");
    }

    @Test
    public void setGetRemoveThroughTheBridge() {
        BridgeCall set = BridgeCall.call(activity, "college://storage/setValue", "{\"key\":\"city\",\"value\":\"Beijing\"}");
        assertEquals(0, set.success.get("code"));
        assertEquals("call-1", set.successId);
        assertEquals("call-1", set.finishedId);
        // getValue answers with a map keyed by the asked key, here city.
        assertEquals("Beijing", BridgeCall.call(activity, "college://storage/getValue", "{\"key\":\"city\"}").success.get("city"));

        // The item with an empty key is skipped while a and b are still stored, so the call as a
        // whole still succeeds.
        BridgeCall multiSet = BridgeCall.call(activity, "college://storage/multiSetValue",
                "{\"items\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},{\"key\":\"\",\"value\":\"x\"}]}");
        assertEquals(0, multiSet.success.get("code"));
        BridgeCall multiGet = BridgeCall.call(activity, "college://storage/multiGetValue", "{\"keys\":[\"a\",\"b\",\"\",\"city\"]}");
        assertEquals("1", multiGet.success.get("a"));
        assertEquals("2", multiGet.success.get("b"));
        assertEquals("Beijing", multiGet.success.get("city"));
        // An empty key in multiGetValue is left out of the answer rather than answered with an
        // empty value.
        assertFalse(multiGet.success.containsKey(""));

        assertEquals(0, BridgeCall.call(activity, "college://storage/removeByValue", "{\"key\":\"a\"}").success.get("code"));
        // A removed key reads back as an empty string, not as a missing entry.
        assertEquals("", BridgeCall.call(activity, "college://storage/getValue", "{\"key\":\"a\"}").success.get("a"));

        // the memory cache goes, the stored values stay
        assertEquals(0, BridgeCall.call(activity, "college://storage/removeCache", "{}").success.get("code"));
        // After removeCache, b still reads as "2", so its value comes from persistent storage.
        assertEquals("2", BridgeCall.call(activity, "college://storage/getValue", "{\"key\":\"b\"}").success.get("b"));

        assertEquals(0, BridgeCall.call(activity, "college://storage/removeAll", "{}").success.get("code"));
        // After removeAll, every key reads as an empty string, whether it was set singly or in a
        // batch.
        assertEquals("", BridgeCall.call(activity, "college://storage/getValue", "{\"key\":\"b\"}").success.get("b"));
        assertEquals("", BridgeCall.call(activity, "college://storage/getValue", "{\"key\":\"city\"}").success.get("city"));
    }

    @Test
    public void emptyKeysFail() {
        BridgeCall set = BridgeCall.call(activity, "college://storage/setValue", "{\"value\":\"x\"}");
        assertNull(set.success);
        // Failures carry the status "ERROR" and a JSON message with code -1.
        assertEquals("ERROR", set.failStatus);
        assertEquals("{\"code\":-1,\"message\":\"the key is empty\"}", set.failMessage);

        // When the only item has an empty value the whole batch fails, unlike the empty key above
        // that was just skipped.
        assertTrue(BridgeCall.call(activity, "college://storage/multiSetValue", "{\"items\":[{\"key\":\"k\",\"value\":\"\"}]}")
                .failMessage.contains("all value or key is empty"));
        assertTrue(BridgeCall.call(activity, "college://storage/multiGetValue", "{\"keys\":[\"\"]}")
                .failMessage.contains("all key is empty"));
        assertTrue(BridgeCall.call(activity, "college://storage/removeByValue", "{}").failMessage.contains("key is empty"));

        // no params, or no list
        assertTrue(BridgeCall.call(activity, "college://storage/getValue", null).failMessage.contains("key is empty"));
        // A missing items list and a missing keys list give the same messages as lists made only
        // of empty entries.
        assertTrue(BridgeCall.call(activity, "college://storage/multiSetValue", "{}").failMessage.contains("all value or key is empty"));
        assertTrue(BridgeCall.call(activity, "college://storage/multiGetValue", "{}").failMessage.contains("all key is empty"));
    }
}
