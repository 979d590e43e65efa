/*
 * Lists friend-request messages, each row showing the requester's avatar and name and an accept
 * control. Messages whose content is not an IMReqFriendMsg are drawn as an empty View. Tapping the
 * accept control of a pending request hands the message to ContactLogic.acceptContact. The adapter
 * holds the caller's list, and addNewMsgToTop puts new messages at the front.
 */
package com.android.gmacs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.logic.ContactLogic;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMReqFriendMsg;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.List;

public class GmacsNewFriendsListAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
	private ArrayList<Message> messages;
	private ContactLogic contactLogic;
	private WChatClient client;

	public GmacsNewFriendsListAdapter(WChatClient client, Context context, ArrayList<Message> messages) {
		this.inflater = LayoutInflater.from(context);
		this.messages = messages;
		this.client = client;
		contactLogic = new ContactLogic(client);
	}

	public void addNewMsgToTop(List<Message> msgs) {
		// Keeps the order of msgs and places them all before the existing rows. This changes the
		// list the caller passed in.
		messages.addAll(0, msgs);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = messages.get(position);
		IMMessage imMessage = message.getMsgContent();
		if (!(imMessage instanceof IMReqFriendMsg)) {
			// This placeholder has no tag, which is why getView checks getTag before reusing a
			// row.
			return new View(inflater.getContext());
		}

		ViewHolder viewHolder;
		// A recycled view without a tag is the empty placeholder, so a real row is inflated
		// instead.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.gmacs_new_friends_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.avatarView = (NetworkImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.acceptView = (TextView) convertView.findViewById(R.id.tv_accept);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
				.setErrorImageResId(R.drawable.gmacs_ic_default_avatar);
		IMReqFriendMsg reqFriendMsg = (IMReqFriendMsg) imMessage;
		viewHolder.avatarView.setImageUrl(ImageUtil.makeUpUrl(reqFriendMsg.reqUrl, NetworkImageView.IMG_RESIZE,
				NetworkImageView.IMG_RESIZE));
		// An acceptTime of 0 marks a request that is still pending. Any other value marks it as
		// accepted.
		boolean isAccepted = reqFriendMsg.acceptTime != 0;
		viewHolder.nameView.setText(reqFriendMsg.reqName);
		viewHolder.acceptView.setText(isAccepted ? R.string.new_friends_accepted : R.string.new_friends_request);
		viewHolder.acceptView.setTextColor(isAccepted ? Color.parseColor("#353535") : Color.WHITE);
		// A resource id of 0 removes the button background, so an accepted row shows plain dark
		// text.
		viewHolder.acceptView.setBackgroundResource(isAccepted ? 0 : R.drawable.gmacs_bg_new_friends_list_accept);
		// The message is stored on the view so that onClick can find which request was tapped.
		viewHolder.acceptView.setTag(message);
		if (isAccepted) {
			// Clearing the listener stops a recycled row from keeping a click handler that
			// belonged to a pending request.
			viewHolder.acceptView.setOnClickListener(null);
		} else {
			viewHolder.acceptView.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		Message message = (Message) v.getTag();
		if (message != null) {
			// The cast matches getView, which attaches this listener only to rows whose content is
			// an IMReqFriendMsg. The message id is sent as a decimal string.
			IMReqFriendMsg reqFriendMsg = (IMReqFriendMsg) message.getMsgContent();
			contactLogic.acceptContact(message, reqFriendMsg.reqId, reqFriendMsg.reqSource,
					String.valueOf(message.mMsgId));
		}
	}

	private final class ViewHolder {
		NetworkImageView avatarView;
		TextView nameView;
		TextView acceptView;
	}
}
