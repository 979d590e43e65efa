/*
 * Holds the single process-wide IEmojiParser that EmojiLayoutBuilder reads; getEmojiParser returns
 * null until setEmojiPaser is called.
 */
package com.android.gmacs.emoji;

public class EmojiManager {
    private static volatile EmojiManager instance;

    private EmojiManager() {

    }

    public static EmojiManager getInstance() {// 单例模式
        if (instance == null) {
            // The volatile field and the second null check inside the lock make concurrent first
            // calls create one instance.
            synchronized (EmojiManager.class) {
                if (instance == null) {
                    instance = new EmojiManager();
                }
            }
        }
        return instance;
    }

    public IEmojiParser getEmojiParser() {
        return emojiParser;
    }

    public void setEmojiPaser(IEmojiParser emojiPaser) {
        this.emojiParser = emojiPaser;
    }

    private IEmojiParser emojiParser;

}
