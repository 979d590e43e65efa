package com.android.gmacs.emoji;

/**
 * One emoji of the panel: the characters it stands for in a message and its picture.
 */
public class ChatEmoji {

    public interface EmojiClickListener {
        void onClick(ChatEmoji emoji);
    }

    private final int id;
    private final String character;

    public ChatEmoji(int id, String character) {
        this.id = id;
        this.character = character;
    }

    /**
     * The picture (drawable resource).
     */
    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
