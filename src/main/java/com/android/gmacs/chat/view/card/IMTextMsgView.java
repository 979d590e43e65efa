/*
 * Shows a text message as a card and handles its long-press actions. setDataForView builds a
 * spannable copy of the text: it first rewrites @ mentions through the chat's group member lookup,
 * then turns emoji characters into image spans, then links web addresses and phone numbers. A
 * quoted message, if any, goes into a separate view. The long-press labels also serve as action
 * keys, so the labels in getLongClickActionArray must match the ones in handleAction.
 */
package com.android.gmacs.chat.view.card;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.emoji.ChatEmoji;
import com.android.gmacs.emoji.EmojiManager;
import com.android.gmacs.emoji.IEmojiParser;
import com.android.gmacs.logic.IGroupMemberDelegate;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;

/**
 * Text message card: the text with its emojis drawn as pictures, @ mentions written with the
 * member's name and links made clickable; a quoted message shows above it. Long press offers copy
 * and quote besides the common actions.
 */
public class IMTextMsgView extends IMMessageView {

    private TextView textView;
    private TextView quoteView;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int maxWidth) {
        if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_right_text, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_left_text, parent, false);
        }
        textView = (TextView) view.findViewById(R.id.tv_content);
        quoteView = (TextView) view.findViewById(R.id.tv_quote);
        // A maxWidth of zero or less keeps whatever width the layout gives.
        if (maxWidth > 0) {
            textView.setMaxWidth(maxWidth);
        }
        textView.setOnLongClickListener(longClickListener);
        textView.setOnTouchListener(touchListener);
        return view;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMTextMsg textMsg = (IMTextMsg) this.imMessage;
        // A null body shows as an empty card instead of failing.
        SpannableStringBuilder text = new SpannableStringBuilder(textMsg.mMsg == null ? "" : textMsg.mMsg);
        // Without a chat or a parent message, mentions are not rewritten and show as raw text.
        if (chat != null && textMsg.message != null) {
            extractAtInfo(text, textMsg.message.atInfoArray, new IGroupMemberDelegate() {
                @Override
                public GroupMember getGroupMember(String userId, int userSource) {
                    return chat.getGroupMember(userId, userSource);
                }
            });
        }
        // Emojis are placed after the mentions are rewritten, so they are looked for in the final
        // text, including any emojis inside inserted member names.
        extractEmoji(text, 0, text.length(), 18);
        textView.setText(text);
        // addLinks returns true only when it found a link, and only then is the movement method
        // that makes links clickable set.
        if (Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        ImQuoteContent quote = textMsg.imQuoteContent;
        if (quote != null && quoteView != null) {
            String quoted = quote.quotedContent != null ? quote.quotedContent.getPlainText() : "";
            // Example: quoted user "Ann" and quoted text "hi" show "Ann：hi"; with no name, just
            // "hi" shows.
            quoteView.setText(TextUtils.isEmpty(quote.quotedUserShowName) ? quoted : quote.quotedUserShowName + "：" + quoted);
            quoteView.setVisibility(View.VISIBLE);
        } else if (quoteView != null) {
            quoteView.setVisibility(View.GONE);
        }
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        // Menu order: copy first, then the common actions, then quote last.
        ArrayList<MsgLongClickAction> actions = new ArrayList<>();
        actions.add(new MsgLongClickAction("复制", R.drawable.wchat_icon_msg_long_click_copy));
        actions.addAll(getLongClickActions(imMessage));
        // Quoting is offered only for messages that were sent successfully.
        if (imMessage != null && imMessage.message != null && imMessage.message.isMsgSendSuccess()) {
            actions.add(new MsgLongClickAction("引用", R.drawable.wchat_icon_msg_long_click_quote));
        }
        return actions;
    }

    @Override
    protected boolean handleAction(String action) {
        // Actions handled by the base card are tried first; only the ones it does not handle reach
        // the labels below.
        if (super.handleAction(action)) {
            return true;
        }
        switch (action) {
            // Returns true even when no clipboard service is available, so the press still counts
            // as handled.
            case "复制":
                ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", imMessage.getPlainText()));
                    ToastUtil.showToast("已复制");
                }
                return true;
            // Quotes the whole message with show type "text". With no listener nothing happens,
            // but the action is still consumed.
            case "引用":
                if (messageListener != null) {
                    ImQuoteContent quoteContent = new ImQuoteContent();
                    quoteContent.quotedContent = imMessage;
                    quoteContent.quotedShowType = "text";
                    messageListener.onQuoteMessage(quoteContent);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Draws the emojis of text[start, end) as pictures sizeDip high (the characters stay in the
     * text).
     */
    public static void extractEmoji(Spannable text, int start, int end, int sizeDip) {
        IEmojiParser parser = EmojiManager.getInstance().getEmojiParser();
        // Nothing is drawn without a parser, without text, or when the range is empty.
        if (parser == null || text == null || start >= end) {
            return;
        }
        int size = GmacsUtils.dipToPixel(sizeDip);
        // Matches are searched in a String copy. Spans do not change the characters, so indexes
        // found in the copy stay valid for the spannable.
        String content = text.toString();
        for (ChatEmoji emoji : parser.getEmojis()) {
            String character = emoji.getCharacter();
            if (TextUtils.isEmpty(character)) {
                continue;
            }
            // Every occurrence in range gets its own Drawable and span. The loop stops at the
            // first match that would run past end, because later matches start even further on.
            // Example: a two-character emoji at index 5 with end 6 needs 7 ≤ 6, so it is not
            // marked.
            int index = content.indexOf(character, start);
            while (index >= 0 && index + character.length() <= end) {
                Drawable drawable = UIKitEnvi.appContext.getResources().getDrawable(emoji.getId());
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + character.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = content.indexOf(character, index + character.length());
            }
        }
    }

    /**
     * Writes each @ mention of the text with the mentioned member's name ("@name "), from the last
     * mention to the first so earlier positions stay valid. Mentions of unknown members and
     * mentions outside the text stay as they are.
     */
    public static void extractAtInfo(SpannableStringBuilder text, Message.AtInfo[] atInfoArray, IGroupMemberDelegate delegate) {
        if (text == null || atInfoArray == null || delegate == null) {
            return;
        }
        for (int i = atInfoArray.length - 1; i >= 0; i--) {
            Message.AtInfo atInfo = atInfoArray[i];
            // Skipped examples: start 4 with end 4 (an empty span), or an end beyond the text's
            // current length.
            if (atInfo == null || atInfo.startPosition < 0 || atInfo.endPosition > text.length()
                    || atInfo.startPosition >= atInfo.endPosition) {
                continue;
            }
            GroupMember member = delegate.getGroupMember(atInfo.userId, atInfo.userSource);
            if (member == null || TextUtils.isEmpty(member.getNameToShow())) {
                continue;
            }
            // Example: text "@u1 hi" with a mention at [0,4) for a member shown as "Ann" becomes
            // "@Ann hi".
            text.replace(atInfo.startPosition, atInfo.endPosition, "@" + member.getNameToShow() + " ");
        }
    }
}
