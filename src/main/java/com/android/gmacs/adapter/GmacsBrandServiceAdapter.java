/*
 * Turns a list of PublicContactInfo into contact rows, each showing an avatar and a user name.
 * Rows are recycled, and the ViewHolder stored in each row's tag keeps its child views.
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
import com.common.gmacs.parse.pubcontact.PublicContactInfo;

import java.util.ArrayList;
import java.util.List;

public class GmacsBrandServiceAdapter extends BaseAdapter {


    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list. It stores a reference to
     * that list, so later changes to it show up after notifyDataSetChanged.
     */
    private List<PublicContactInfo> publicContacts = new ArrayList<>();

    public GmacsBrandServiceAdapter(Context context, List<PublicContactInfo> list) {
        this.context = context;
        publicContacts = list;
    }

    @Override
    public int getCount() {
        return publicContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return publicContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when nothing can be recycled. Otherwise the holder from the
        // recycled row's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gmacs_contact_list_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_contact_name);
            holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Default and error images are set on every bind, so a failed load shows the default
        // avatar. The URL is passed through ImageUtil.makeUpUrl with IMG_RESIZE for both sizes.
        holder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                .setImageUrl(ImageUtil.makeUpUrl(publicContacts.get(position).getAvatar(),
                        NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        holder.nameView.setText(publicContacts.get(position).getUser_name());

        return convertView;
    }

    private class ViewHolder {
        NetworkImageView avatarView;
        TextView nameView;
    }



}
