/*
 * Backs a ListView of conversations offered as forward targets, one row per TalkExtend with an
 * avatar, a name and a divider. getView inflates a row once and keeps its child views in a
 * ViewHolder tag, so recycled rows skip findViewById. Group talks and single chats get different
 * placeholder avatars, and the last row's divider is made transparent.
 */
package com.android.gmacs.forward.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.conversation.business.TalkExtend;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;

import java.util.List;

/**
 * 转发消息列表适配器
 */

public class WChatForwardMessageAdapter extends BaseAdapter {

    private Context context;
    /**
     * Must be non-null, since getCount and getView read it without a check.
     */
    private List<TalkExtend> talkExtends;

    public WChatForwardMessageAdapter(Context context, List<TalkExtend> talkExtends) {
        this.context = context;
        this.talkExtends = talkExtends;
    }

    @Override
    public int getCount() {
        return this.talkExtends.size();
    }

    @Override
    public Object getItem(int position) {
        return talkExtends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wchat_forward_message_item, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dividerView = convertView.findViewById(R.id.v_divider);
            convertView.setTag(holder);
        } else {
            // Recycled row: reuse the holder stored when the row was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        TalkExtend talkExtend = talkExtends.get(position);
        Talk talk = talkExtend.getTalk();
        // Group rows use the group placeholder for both the loading and the error state.
        if (TalkType.isGroupTalk(talk)) {
            holder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                    .setErrorImageResId(R.drawable.gmacs_ic_groups_entry);
            // If there is no single avatar URL and the other party is a Group, the list of avatar
            // URLs is used. Otherwise the single URL is set, even when it is empty.
            if (TextUtils.isEmpty(talkExtend.getAvatar()) && talk.mTalkOtherUserInfo instanceof Group) {
                holder.avatarView.setImageUrls(talkExtend.getAvatarUrls());
            } else {
                holder.avatarView.setImageUrl(talkExtend.getAvatar());
            }
        } else {
            holder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setImageUrl(talkExtend.getAvatar());
        }

        // Only the final row hides its divider, and every other row sets the divider colour again,
        // because a recycled view may have been the last row before.
        if (position == talkExtends.size() - 1) {
            holder.dividerView.setBackgroundResource(R.color.transparent);
        } else {
            holder.dividerView.setBackgroundResource(R.color.conversation_list_divider);
        }

        holder.nameView.setText(talkExtend.getTalkOtherName());
        return convertView;
    }

    private class ViewHolder {
        NetworkImageView avatarView;
        TextView nameView;
        View dividerView;
    }
}
