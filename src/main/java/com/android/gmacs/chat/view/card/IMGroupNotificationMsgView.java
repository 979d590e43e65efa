/*
 * Shows a group notice as tip text in which user placeholders are swapped for display names. The
 * current user becomes "你", and any other user becomes the member name looked up through the chat.
 * The rewritten text is cached on the message, so the replacement runs once per message. replace
 * is public and takes a cap on how many spans it processes.
 */
package com.android.gmacs.chat.view.card;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.logic.IGroupMemberDelegate;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMGroupNotificationMsg;
import com.common.gmacs.parse.contact.GroupMember;

import java.util.List;

public class IMGroupNotificationMsgView extends IMMessageView {
    /**
     * Looks members up through the chat field at call time, so chat must be set whenever replace
     * calls into it.
     */
    private IGroupMemberDelegate memberDelegate = new IGroupMemberDelegate() {
        @Override
        public GroupMember getGroupMember(String groupId, int czGroupSource) {
            return chat.getGroupMember(groupId, czGroupSource);
        }
    };

    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup parent, int width) {
        view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_tip,parent,false);
        return view;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMGroupNotificationMsg groupNotificationMsg= (IMGroupNotificationMsg) this.imMessage;
        // The cache is built on the first bind only; names resolved later do not change the text
        // already shown.
        if(groupNotificationMsg.showTextCache==null){
            groupNotificationMsg.showTextCache = new SpannableStringBuilder(groupNotificationMsg.text);
            replaceUserSpans(chat.getWChatClient(),groupNotificationMsg.showTextCache,
                    groupNotificationMsg.users, memberDelegate);
        }
        ((TextView)view).setText(groupNotificationMsg.showTextCache);
    }

    private static void replaceUserSpans(WChatClient wChatClient, Editable editable, List<IMGroupNotificationMsg.UserSpan> users, IGroupMemberDelegate memberDelegate) {
        // Integer.MAX_VALUE means the cap never limits the list.
        replace(wChatClient, editable, users, memberDelegate, Integer.MAX_VALUE);
    }

    public static void replace(WChatClient wChatClient, Editable editable, List<IMGroupNotificationMsg.UserSpan> users, IGroupMemberDelegate memberDelegate,int maxReplaceCount) {
        // Empty text, a null user list or an empty user list leaves the text unchanged.
        if (TextUtils.isEmpty(editable) || users == null || users.size() <= 0) {
            return;
        }
        // 从后往前替换，前面的位置不受替换长度变化影响
        for (int i = Math.min(maxReplaceCount, users.size()) - 1; i >= 0; i--) {
            IMGroupNotificationMsg.UserSpan userSpan=users.get(i);
            if (userSpan == null) continue;

            String newStr="";
            // The self check comes before the member lookup, so the current user always reads "你"
            // even when a member entry exists.
            if(wChatClient.isSelf(userSpan.id,userSpan.source)) {
                newStr="你";
            } else {
                    if (memberDelegate != null) {
                        GroupMember groupMember = memberDelegate.getGroupMember(userSpan.id, userSpan.source);
                        if(groupMember != null){
                            newStr = groupMember.getNameToShow();
                        }
                    }

            }
            // A user that cannot be resolved keeps the original placeholder text.
            if(TextUtils.isEmpty(newStr)){
                continue ;
            }

            // Offsets are checked against the current length. For example, for "AB joined" with
            // span 0 to 2, replacing it with "Tom" gives "Tom joined".
            if(userSpan.posStart>=0&&userSpan.posEnd<=editable.length()&&userSpan.posStart<userSpan.posEnd){
                editable.replace(userSpan.posStart, userSpan.posEnd, newStr);
            }

        }
    }
}
