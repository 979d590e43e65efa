package com.android.gmacs.emoji;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.util.List;

/**
 * Sets up the emoji and face resources at IM start and builds the emoji panel of the input bar.
 */
public class FaceManager {

    /**
     * Keeps the recently used emojis (the chat screen stores them per account).
     */
    public interface RecentEmojiStore {
        List<ChatEmoji> getRecentEmoji();

        void saveRecentEmoji(List<ChatEmoji> recentEmojis);
    }

    private static final String FACE_ASSETS_DIR = "face";
    private static volatile FaceManager instance;

    private FaceManager() {
    }

    public static FaceManager getInstance() {
        if (instance == null) {
            synchronized (FaceManager.class) {
                if (instance == null) {
                    instance = new FaceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the face pictures that ship in the app's assets to its files folder.
     */
    public void initFace(Application application) {
        FaceFileUtils.copyAssetsDir2Phone(application, FACE_ASSETS_DIR);
    }

    /**
     * The emoji panel: a tap inserts the emoji into editText and records it as recent.
     */
    public View createEmojiLayout(Context context, EditText editText, final RecentEmojiStore store) {
        final EmojiLayoutBuilder builder = new EmojiLayoutBuilder(context);
        builder.setEditText(editText);
        builder.setEmojiListener(new EmojiLayoutBuilder.RecentEmojiListener() {
            @Override
            public List<ChatEmoji> getRecentEmojis() {
                return store == null ? null : store.getRecentEmoji();
            }

            @Override
            public void saveRecentEmojis(List<ChatEmoji> recentEmojis) {
                if (store != null) {
                    store.saveRecentEmoji(recentEmojis);
                }
            }
        });
        if (EmojiManager.getInstance().getEmojiParser() != null) {
            builder.refreshRecentEmoji();
        }
        return builder.getRootView();
    }
}
