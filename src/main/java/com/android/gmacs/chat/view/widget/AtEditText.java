package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The message input. In a group, typing "@" asks for a member to mention (RichEditTextListener);
 * a chosen mention is kept as one unit: the cursor cannot stop inside it and one delete removes
 * it whole. getAtInfo lists the mentions with their place in the text.
 */
public class AtEditText extends AppCompatEditText {

    public interface RichEditTextListener {
        /**
         * "@" was typed: pick the member to mention.
         */
        void onAtCallBack();
    }

    /**
     * Span marking one mention; its text is "@name ".
     */
    static class AtSpan extends ForegroundColorSpan {
        final String userId;
        final int userSource;
        final String realName;

        AtSpan(String userId, int userSource, String realName) {
            super(0xFF3478F6);
            this.userId = userId;
            this.userSource = userSource;
            this.realName = realName;
        }
    }

    private RichEditTextListener listener;
    private boolean atEnabled;

    public AtEditText(Context context) {
        this(context, null);
    }

    public AtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A single "@" typed by hand (not pasted) in a group asks for a member.
                if (atEnabled && count == 1 && before == 0 && s.charAt(start) == '@' && listener != null) {
                    listener.onAtCallBack();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setRichEditTextListener(RichEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Whether "@" asks for a member (group talks).
     */
    public void setAtEnabled(boolean enabled) {
        atEnabled = enabled;
    }

    /**
     * Inserts a mention at the cursor. fromAtKey: the "@" typed before it is already in the text
     * and is replaced.
     */
    public void insertAt(boolean fromAtKey, String showName, String userId, int userSource, String realName) {
        Editable text = getText();
        if (text == null || userId == null) {
            return;
        }
        int cursor = Math.max(getSelectionStart(), 0);
        int start = cursor;
        if (fromAtKey && cursor > 0 && text.charAt(cursor - 1) == '@') {
            start = cursor - 1;
        }
        String mention = "@" + showName + " ";
        text.replace(start, cursor, mention);
        text.setSpan(new AtSpan(userId, userSource, realName), start, start + mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(start + mention.length(), text.length()));
    }

    /**
     * Appends text (e.g. a recalled message to edit again) with its mentions.
     */
    public void appendWithAt(CharSequence content, Message.AtInfo[] atInfos) {
        Editable text = getText();
        if (text == null || content == null) {
            return;
        }
        int offset = text.length();
        text.append(content);
        if (atInfos != null) {
            for (Message.AtInfo atInfo : atInfos) {
                int start = offset + atInfo.startPosition;
                int end = offset + atInfo.endPosition;
                if (atInfo.startPosition >= 0 && start < end && end <= text.length()) {
                    text.setSpan(new AtSpan(atInfo.userId, atInfo.userSource, ""), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setSelection(text.length());
    }

    /**
     * The mentions in the text, in text order; null when there are none.
     */
    public Message.AtInfo[] getAtInfo() {
        Editable text = getText();
        if (text == null) {
            return null;
        }
        AtSpan[] spans = text.getSpans(0, text.length(), AtSpan.class);
        if (spans.length == 0) {
            return null;
        }
        final Spannable spannable = text;
        Arrays.sort(spans, new Comparator<AtSpan>() {
            @Override
            public int compare(AtSpan a, AtSpan b) {
                return spannable.getSpanStart(a) - spannable.getSpanStart(b);
            }
        });
        List<Message.AtInfo> infos = new ArrayList<>();
        for (AtSpan span : spans) {
            infos.add(new Message.AtInfo(span.userId, span.userSource, text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return infos.toArray(new Message.AtInfo[0]);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        Editable text = getText();
        if (text == null || selStart != selEnd) {
            return;
        }
        // The cursor never stops inside a mention: it jumps to the mention's end.
        for (AtSpan span : text.getSpans(selStart, selStart, AtSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (selStart > start && selStart < end) {
                setSelection(end);
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteMention()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes the mention that ends at the cursor; false when there is none.
     */
    boolean deleteMention() {
        Editable text = getText();
        int cursor = getSelectionStart();
        if (text == null || cursor <= 0 || cursor != getSelectionEnd()) {
            return false;
        }
        for (AtSpan span : text.getSpans(cursor, cursor, AtSpan.class)) {
            if (text.getSpanEnd(span) == cursor) {
                int start = text.getSpanStart(span);
                text.removeSpan(span);
                text.delete(start, cursor);
                return true;
            }
        }
        return false;
    }
}
