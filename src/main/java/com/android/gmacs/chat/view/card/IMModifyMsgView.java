/*
 * Renders a modified or revoked-message tip as one line of clickable text. setDataForView works
 * out a display name for the sender and puts it into the message's plain text. It then builds a
 * spannable once and caches it on the message, and appendClickSpan adds a tappable suffix to it.
 * Tapping that suffix runs ClickSpan, which passes the message's replaced text and at-infos back
 * to the message listener for re-editing.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.IMMessageListener;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMModifyMsg;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;

import java.lang.ref.WeakReference;

public class IMModifyMsgView extends IMMessageView {

    /**
     * Appends appendSuffix and marks exactly the appended characters with a ClickSpan, so only the
     * suffix is tappable and the text already in the builder stays plain. Does nothing when there
     * is no text to hand back or the builder is empty.
     */
    private void appendClickSpan(SpannableStringBuilder spannableStringBuilder, String appendSuffix, CharSequence clickText, Message.AtInfo[] atInfos) {
        if (clickText == null || clickText.length() == 0
                || spannableStringBuilder == null || spannableStringBuilder.length() == 0) {
            return;
        }

        int clickSpanStart = spannableStringBuilder.length();
        if (!TextUtils.isEmpty(appendSuffix)) {
            spannableStringBuilder.append(appendSuffix);
        }
        int clickSpanEnd = spannableStringBuilder.length();
        spannableStringBuilder.setSpan(new ClickSpan(clickText, atInfos, messageListener), clickSpanStart, clickSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.gmacs_adapter_msg_content_tip, parent, false);
        ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void setDataForView(IMMessage data) {
        super.setDataForView(data);
        // Only IMModifyMsg carries the replace range and cached spannable used below; any other
        // message leaves the view as the superclass set it.
        if (data == null || data.message == null || chat == null || !(data instanceof IMModifyMsg)) {
            return;
        }
        String name = "";
        IMModifyMsg imModifyMsg = (IMModifyMsg) imMessage;
        boolean isGroupTalk = TalkType.isGroupTalk(imModifyMsg.message);
        // The name comes from the first matching case: own messages get a fixed label, group
        // messages get the member's shown name, and one-to-one messages get the other user's name.
        // An unknown member or user gives an empty name.
        if (data.message.isSentBySelf) {
            name = "你";
        } else if (isGroupTalk) {
            GroupMember groupMember = chat.getGroupMember(data.message.mSenderInfo.mUserId, data.message.mSenderInfo.mUserSource);
            name = groupMember == null ? "" : groupMember.getNameToShow();
        } else {
            name = chat.getOtherUserInfo() == null ? "" : chat.getOtherUserInfo().getNameToShow();
        }
        String messageContent = imModifyMsg.getPlainText();
        if (!TextUtils.isEmpty(messageContent) && imModifyMsg.canReplaceName()) {
            // replaceStart and replaceEnd mark the placeholder for the name; for text "X revoked"
            // with range 0 to 1 the placeholder is "X". String.replace swaps every occurrence of
            // it, an empty name falls back to the placeholder itself, and only other people's
            // names get quotes.
            String replacedText = messageContent.substring(imModifyMsg.replaceStart, imModifyMsg.replaceEnd);
            if (TextUtils.isEmpty(name)) {
                name = replacedText;
            }
            if (!data.message.isSentBySelf) {
                messageContent = messageContent.replace(replacedText, "\"" + name + "\"");
            } else {
                messageContent = messageContent.replace(replacedText, name);
            }
        }

        // Built only once per message and kept on the message object, so later binds reuse the
        // cached text even if the resolved name has changed since.
        if (((IMModifyMsg) imMessage).spannableString == null) {
            ((IMModifyMsg) imMessage).spannableString = new SpannableStringBuilder(messageContent);
            String clickContent = "";
            if (((IMModifyMsg) imMessage).isOriginMessageTextType() && data.message.isSentBySelf) { // 只有自己发的文本类型消息才能进行重新编辑
                clickContent = " 重新编辑";
            }
            appendClickSpan(((IMModifyMsg) imMessage).spannableString, clickContent,
                    ((IMModifyMsg) imMessage).replacedMessageText, imMessage.message.atInfoArray);
        }
        ((TextView) view).setText(((IMModifyMsg) imMessage).spannableString);
    }

    private static class ClickSpan extends ClickableSpan {
        /**
         * Held weakly so a span cached on the message does not keep the listener alive; once the
         * listener is collected, taps do nothing.
         */
        WeakReference<IMMessageListener> listenerRef;
        CharSequence text;
        Message.AtInfo[] atInfos;

        ClickSpan(CharSequence text, Message.AtInfo[] atInfos, IMMessageListener listener) {
            listenerRef = new WeakReference<>(listener);
            this.text = text;
            this.atInfos = atInfos;
        }

        @Override
        public void onClick(View widget) {
            IMMessageListener listener = listenerRef.get();
            if (listener != null) {
                listener.editRevokedMessage(text, atInfos);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides the default link look with a fixed color and no underline.
            ds.setColor(Color.parseColor("#4C8ED8"));
            ds.setUnderlineText(false);
        }
    }
}
