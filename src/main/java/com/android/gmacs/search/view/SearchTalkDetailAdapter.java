package com.android.gmacs.search.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.search.model.SearchedMessage;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.widget.NetworkImageView;

import java.util.List;

/**
 * The messages of one talk that match a search: sender's avatar and name, the message with the
 * keyword marked, and its time.
 */
public class SearchTalkDetailAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<SearchedMessage> messages;
    private String keyword;

    public SearchTalkDetailAdapter(Context context, List<SearchedMessage> messages, String keyword) {
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.keyword = keyword;
    }

    /**
     * Redraws with a new keyword.
     */
    public void notifyWithKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public SearchedMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gmacs_search_result_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.iv_avatar);
            holder.name = convertView.findViewById(R.id.tv_name);
            holder.content = convertView.findViewById(R.id.tv_content);
            holder.time = convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearchedMessage message = getItem(position);
        holder.avatar.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                .setImageUrl(message.getAvatarUrl());
        holder.name.setText(message.getTitle());
        int width = parent.getWidth() > 0 ? parent.getWidth() - GmacsUtils.dipToPixel(80) : GmacsUtils.dipToPixel(260);
        holder.content.setText(message.getHighLightCache(keyword, holder.content.getPaint(), width, 1));
        holder.time.setText(message.getFormattedTime());
        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView avatar;
        TextView name;
        TextView content;
        TextView time;
    }
}
