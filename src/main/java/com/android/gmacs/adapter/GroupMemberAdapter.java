/*
 * Shows group members in a list with letter sections and a pinned section header. A member's
 * section is the first letter of getSpellToCompare. Each row gets a separator when its section
 * differs from the row above it. getPinnedHeaderState compares each row with the one below to
 * decide whether the header is shown or pushed up. Sections are contiguous only if the member list
 * is ordered by that spelling.
 */
package com.android.gmacs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.android.gmacs.widget.PinnedHeaderListView;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.utils.StringUtil;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderListAdapter {

	private Context context;
	private List<GroupMember> members;

	/**
	 * When true, getView shows the selected icon on rows for the group owner.
	 */
	private boolean showSelectedIcon = false;

	public void setGroupMemberList(List<GroupMember> members) {
		// Stores the caller's list and redraws the list with it.
		this.members = members;
		notifyDataSetChanged();
	}

	public GroupMemberAdapter(Context context) {
		this.context = context;
	}

	public GroupMemberAdapter(Context context, List<GroupMember> members) {
		this.context = context;
		this.members = members;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		GroupMember contactInfo = members.get(position);
		// The header text is the section letter of the row at position, the same value getView
		// uses for its separators.
		String section = StringUtil.getFirstLetter(contactInfo.getSpellToCompare());
		TextView sectionTextView = (TextView) header.findViewById(R.id.tv_separator);
		sectionTextView.setText(section);
	}

	@Override
	public int getCount() {
		// A null list shows as empty. Other methods read members directly and expect it to be set.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		if (members.size() == 0) {
			// header hidden
			return 0;
		}
		GroupMember contactInfo = members.get(position);
		String section = StringUtil.getFirstLetter(contactInfo.getSpellToCompare());
		String nextSection;
		// For the last row, nextSection is "" and so differs from any non-empty section. For
		// example, with Alice, Amy and Bob, Alice gives 1 and Amy gives 2 because Bob starts "B".
		// Bob gives 2 because he is last.
		if (position + 1 < members.size()) {
			nextSection = StringUtil.getFirstLetter(members.get(position + 1).getSpellToCompare());
		} else {
			nextSection = "";
		}
		if (!section.equals(nextSection)) {
			// last item of its section: header gets pushed up
			return 2;
		} else {
			// header visible
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gmacs_contact_list_item, parent, false);
			viewHolder.avatarView = (NetworkImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_contact_name);
			viewHolder.separatorView = (TextView) convertView.findViewById(R.id.tv_separator);
			viewHolder.selectedIconView = (ImageView) convertView.findViewById(R.id.iv_selected_member);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		GroupMember contactInfo = members.get(position);
		viewHolder.nameView.setText(contactInfo.getNameToShow());
		viewHolder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
				.setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
				.setImageUrl(ImageUtil.makeUpUrl(contactInfo.getAvatar(), NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
		viewHolder.separatorView.setVisibility(View.VISIBLE);
		String section = StringUtil.getFirstLetter(contactInfo.getSpellToCompare());
		String preSection;
		if (position - 1 >= 0) {
			preSection = StringUtil.getFirstLetter(members.get(position - 1).getSpellToCompare());
		} else {
			preSection = "";
		}
		// For example, with Alice, Amy and Bob: position 0 always shows "A", Amy hides her
		// separator, and Bob shows "B".
		if (position == 0 || !section.equals(preSection)) {
			viewHolder.separatorView.setText(section);
			viewHolder.separatorView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.separatorView.setVisibility(View.GONE);
		}

		// When showSelectedIcon is false the icon is hidden, so a recycled row does not keep its
		// earlier state.
		if (showSelectedIcon) {
			// Only the group owner shows the icon.
			if (contactInfo.getAuthority() == GroupMember.AUTHORITY_OWNER) {
				viewHolder.selectedIconView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selectedIconView.setVisibility(View.GONE);
			}
		} else {
			viewHolder.selectedIconView.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setShowSelectedIcon(boolean showSelectedIcon) {
		// This does not call notifyDataSetChanged, so rows already drawn change only on their next
		// bind.
		this.showSelectedIcon = showSelectedIcon;
	}

	private static class ViewHolder {
		NetworkImageView avatarView;
		TextView nameView;
		TextView separatorView;
		ImageView selectedIconView;
	}
}
