/*
 * Binds contact entries to list rows showing an avatar, a display name and a letter separator, and
 * feeds the same first-letter grouping to the list's pinned header. Both getView and the
 * pinned-header methods derive each entry's letter with StringUtil.getFirstLetter on its spell
 * value, so groups only form when the list is ordered with equal letters adjacent.
 */
package com.android.gmacs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.android.gmacs.widget.PinnedHeaderListView;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserInfoAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderListAdapter {

    private Context context;
    /**
     * Replaced by the caller's list in the constructor and held by reference; a null list makes
     * getCount and every lookup throw NullPointerException.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();

    public UserInfoAdapter(Context context, List<UserInfo> userInfoList) {
        this.context = context;
        this.userInfoList = userInfoList;
    }

    @Override
    public void configurePinnedHeader(View hearderView, int position, int alpha) {
        // Header text is the group letter of the given position, written into the header view's
        // tv_separator.
        String joinSpell = StringUtil.getFirstLetter(userInfoList.get(position).getSpellToCompare());
        TextView tvInitials = hearderView.findViewById(R.id.tv_separator);
        tvInitials.setText(joinSpell);
    }

    @Override
    public int getCount() {
        return userInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // With no entries the method returns 0 before any index lookup.
        if (userInfoList.size() == 0) {
            return 0;
        }
        String first = StringUtil.getFirstLetter(userInfoList.get(position).getSpellToCompare());
        String second;
        if (position + 1 < userInfoList.size()) {
            second = StringUtil.getFirstLetter(userInfoList.get(position + 1).getSpellToCompare());
        } else {
            // The last entry compares against an empty string, so it returns 2 unless its own
            // letter is empty.
            second = "";
        }
        // 2 marks the last entry of its letter group, 1 an entry followed by the same letter; e.g.
        // letters A, A, B give 1, 2, 2.
        if (!first.equals(second)) {
            return 2;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches the three child views on first use; recycled rows reuse the tagged
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gmacs_contact_list_item, parent, false);
            viewHolder.avatarView = convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = convertView.findViewById(R.id.tv_contact_name);
            viewHolder.separatorView = convertView.findViewById(R.id.tv_separator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        UserInfo info = userInfoList.get(position);
        viewHolder.nameView.setText(info.getNameToShow());
        viewHolder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                .setImageUrl(ImageUtil.makeUpUrl(info.getAvatar(), NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));

        viewHolder.separatorView.setVisibility(View.VISIBLE);
        // 上一个首字母不等于当前的，显示首字母
        String spellToCompare = StringUtil.getFirstLetter(info.getSpellToCompare());
        String lastSpellToCompare = "";
        if (position - 1 >= 0) {
            lastSpellToCompare = StringUtil.getFirstLetter(userInfoList.get(position - 1).getSpellToCompare());
        }
        // Position 0 always shows its letter; later rows hide it when the previous letter matches,
        // e.g. A, A, B shows A at 0, nothing at 1, B at 2.
        if (position != 0 && spellToCompare.equals(lastSpellToCompare)) {
            viewHolder.separatorView.setVisibility(View.GONE);
        } else {
            viewHolder.separatorView.setText(spellToCompare);
            viewHolder.separatorView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private class ViewHolder {
        // 头像
        NetworkImageView avatarView;
        // 用户名
        TextView nameView;
        // 分隔符
        TextView separatorView;
    }

}
