/*
 * Builds the fixed emoji set by pairing each string of CHARACTERS with the drawable at the same
 * index of PICTURES. The pairs are keyed by their characters and kept in insertion order.
 * getEmojis hands out that order as a read-only snapshot, and getEmoji looks up one emoji by its
 * exact characters.
 */
package com.android.gmacs.emoji;

import android.content.Context;

import com.android.gmacs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat kit's emoji set: Unicode emojis, each with its picture.
 */
public class EmojiConversionUtil implements IEmojiParser {

    /**
     * Must match PICTURES in length and order: the constructor reads both arrays with one index,
     * so an extra entry here throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] CHARACTERS = {
            "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03",
            "\uD83D\uDE04", "\uD83D\uDE05", "\uD83D\uDE06", "\uD83D\uDE09",
            "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0E", "\uD83D\uDE0D",
            "\uD83D\uDE18", "\uD83D\uDE22", "\uD83D\uDE20", "\uD83D\uDC4D"};
    private static final int[] PICTURES = {
            R.drawable.gmacs_emoji_01, R.drawable.gmacs_emoji_02, R.drawable.gmacs_emoji_03, R.drawable.gmacs_emoji_04,
            R.drawable.gmacs_emoji_05, R.drawable.gmacs_emoji_06, R.drawable.gmacs_emoji_07, R.drawable.gmacs_emoji_08,
            R.drawable.gmacs_emoji_09, R.drawable.gmacs_emoji_10, R.drawable.gmacs_emoji_11, R.drawable.gmacs_emoji_12,
            R.drawable.gmacs_emoji_13, R.drawable.gmacs_emoji_14, R.drawable.gmacs_emoji_15, R.drawable.gmacs_emoji_16};

    private final Map<String, ChatEmoji> emojis = new LinkedHashMap<>();

    public EmojiConversionUtil(Context context) {
        for (int i = 0; i < CHARACTERS.length; i++) {
            // A repeated string would replace the earlier emoji but keep that emoji's first
            // position, because LinkedHashMap keeps insertion order on a re-put.
            emojis.put(CHARACTERS[i], new ChatEmoji(PICTURES[i], CHARACTERS[i]));
        }
    }

    @Override
    public List<ChatEmoji> getEmojis() {
        return Collections.unmodifiableList(new ArrayList<>(emojis.values()));
    }

    @Override
    public ChatEmoji getEmoji(String character) {
        // Null returns null at once; any other string that is not in CHARACTERS also returns null.
        return character == null ? null : emojis.get(character);
    }
}
