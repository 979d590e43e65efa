/*
 * Shows a grid-like list of users waiting on an invitation, each with an avatar and a name. The
 * number of rows comes from updateSettings, not from the size of the user list. When there are
 * more users than totalCount, the last slot shows a "more" icon instead of a user. updateData
 * swaps in the user list and redraws.
 */
package com.android.gmacs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.UserInfo;

import java.util.List;

public class InviteWaitingListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Set only by the two-argument updateSettings.
	 */
	private boolean hasMore = false;
	/**
	 * getCount returns this value, so the list can have rows with no matching user.
	 */
	private int displayCount;
	private int totalCount;

	private List<UserInfo> users;

	public InviteWaitingListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.displayCount;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gmacs_invite_waiting_list_item, parent, false);
		}

		NetworkImageView avatar = (NetworkImageView) convertView.findViewById(R.id.waitinglist_avatar);
		TextView name = (TextView) convertView.findViewById(R.id.waitinglist_name);

		avatar.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar);
		// 若有更多,展示更多图标
		if (hasMore && position == totalCount - 1) {
			avatar.setImageResource(R.drawable.wchat_ic_invite_more);
		} else { // 否则为正常
			// Rows beyond the end of users, or all rows while users is null, get no avatar URL or
			// name.
			if (users != null && position < users.size()) {
				avatar.setImageUrl(users.get(position).getAvatar());
				name.setText(users.get(position).getName());
			}
		}

		return convertView;
	}

	/**
	 * 更新数据
	 */
	public void updateData(List<UserInfo> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	/***
	 * 更新设置，是否显示更多
	 * 
	 * @param displayCount
	 *            item数量
	 * @param totalCount
	 *            最多展示的item数量
	 */
	public void updateSettings(int displayCount, int totalCount) {
		this.totalCount = totalCount;
		// hasMore is set here on each call and kept by updateSettings(int).
		if (displayCount > totalCount) {
			// Only totalCount rows are shown, and the last of them becomes the more slot.
			this.displayCount = totalCount;
			hasMore = true;
		} else {
			this.displayCount = displayCount;
			hasMore = false;
		}
	}

	public void updateSettings(int displayCount) {
		// Leaves totalCount and hasMore as the last two-argument call set them. It does not redraw
		// the list.
		this.displayCount = displayCount;
	}

}
