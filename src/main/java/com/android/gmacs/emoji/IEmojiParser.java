package com.android.gmacs.emoji;

import java.util.List;

/**
 * The emoji set: all emojis of the panel, and the emoji for some characters.
 */
public interface IEmojiParser {
    List<ChatEmoji> getEmojis();

    /**
     * The emoji written as these characters, or null.
     */
    ChatEmoji getEmoji(String character);
}
