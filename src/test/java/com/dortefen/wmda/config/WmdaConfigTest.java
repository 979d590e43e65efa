/*
 * Checks three pieces through their public calls: per-page settings kept by the ConfigManager
 * singleton, hex round trips through AesCipher, and UTF-8 decoding of a ByteBuffer with
 * StringCodec. Page entries are keyed by an object's hashCode. The singleton keeps them from one
 * test to the next, so the page tests remove what they add before returning.
 */
package com.dortefen.wmda.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortefen.wmda.crypto.AesCipher;
import com.dortefen.wmda.data.BaseProto;
import com.dortefen.wmda.net.codec.StringCodec;
import com.dortefen.wmda.net.socket.error.DecodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * WMDA page settings, the local AES helper and the UTF-8 codec.
 */
@RunWith(RobolectricTestRunner.class)
public class WmdaConfigTest {

    @Test
    public void pagePropertiesKeepNineSlotsAndDropOtherIndexes() {
        ConfigManager manager = ConfigManager.getInstance();
        Object page = new Object();
        manager.setPageExtra(page, 2, "tab", "jobs");
        // Index 12 lies outside the nine slots and must leave no trace. Index 3, given an empty
        // key, must keep its slot's key empty.
        manager.setPageExtra(page, 12, "far", "x");
        manager.setPageExtra(page, 3, "", "ignored");
        // Properties are read by the page's hashCode, the same key removeCustomPageInfo takes at
        // the end.
        BaseProto.Attribute[] properties = manager.getPageProperties(page.hashCode());
        assertEquals(9, properties.length);
        assertEquals("tab", properties[2].key);
        assertEquals("jobs", properties[2].value);
        assertEquals("", properties[3].key);
        manager.removeCustomPageInfo(page.hashCode());
    }

    @Test
    public void theActivityCategoryWinsUnlessItIsEmpty() {
        ConfigManager manager = ConfigManager.getInstance();
        Object activity = new Object();
        Object context = new Object();
        manager.setCustomPageInfo(11, context, "5");
        manager.setCustomPageInfo(11, activity, "");
        // While the activity's id is empty, the context's "5" is returned. Once the activity holds
        // "7", that value is returned instead.
        assertEquals("5", manager.resolvePageCateId(context.hashCode(), activity.hashCode()));
        manager.setCustomPageInfo(11, activity, "7");
        assertEquals("7", manager.resolvePageCateId(context.hashCode(), activity.hashCode()));
        // an empty id removes the entry
        manager.setCustomPageInfo(11, activity, null);
        assertNull(manager.getPageCateId(activity.hashCode()));
        manager.removeCustomPageInfo(context.hashCode());
    }

    @Test
    public void excludedPrefixesSkipEmptyOnes() {
        ConfigManager manager = ConfigManager.getInstance();
        // The test expects the empty entry to be skipped, so "/b" must not match. Passing null
        // afterwards leaves no prefix to match.
        manager.setExcludedPrefixes(Arrays.asList("", "/a"));
        assertTrue(manager.matchesExcludedPrefix("/a/b"));
        assertFalse(manager.matchesExcludedPrefix("/b"));
        manager.setExcludedPrefixes(null);
        assertFalse(manager.matchesExcludedPrefix("/a/b"));
    }

    @Test
    public void aesHexRoundTripsAndAnEmptyKeyLeavesTheText() throws Exception {
        String hex = AesCipher.encryptHex("ragninzoovnnerf", "device-1");
        assertFalse(hex.equals("device-1"));
        // The output must be upper-case hex digits only, and decryptHex with the same key must
        // return the input.
        assertTrue(hex.matches("[0-9A-F]+"));
        assertEquals("device-1", AesCipher.decryptHex("ragninzoovnnerf", hex));
        // With an empty key, encryptHex is expected to hand the text back unchanged instead of
        // failing.
        assertEquals("plain", AesCipher.encryptHex("", "plain"));
    }

    @Test
    public void invalidUtf8FailsWithCode1007AndValidTextKeepsThePosition() throws Exception {
        ByteBuffer ok = ByteBuffer.wrap("héllo".getBytes("UTF-8"));
        assertEquals("héllo", StringCodec.decodeUtf8(ok));
        // Decoding must leave the buffer's position at 0, so a caller can read the same bytes
        // again.
        assertEquals(0, ok.position());
        try {
            // These two bytes are a two-byte lead byte followed by a byte that cannot continue it,
            // so they are not valid UTF-8.
            StringCodec.decodeUtf8(ByteBuffer.wrap(new byte[]{(byte) 0xC3, (byte) 0x28}));
            throw new AssertionError("expected DecodingException");
        } catch (DecodingException e) {
            // The failure must surface as DecodingException with code 1007. A normal return
            // reaches the AssertionError above and fails the test.
            assertEquals(1007, e.getCode());
        }
    }
}
