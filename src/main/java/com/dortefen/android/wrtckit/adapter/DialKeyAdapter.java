/*
 * Feeds a dial-pad grid: each position is one map from the list, whose "name" value goes into the
 * key's main text view and whose "letter" value goes into the smaller letter view. getView
 * inflates a cell only when no recycled view is offered, and caches both text views in a
 * ViewHolder stored as the view's tag so later binds skip the lookups. The list is held by
 * reference, and positions double as item ids.
 */
package com.dortefen.android.wrtckit.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;

import java.util.ArrayList;
import java.util.Map;

public class DialKeyAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Map<String, String>> items;

    public DialKeyAdapter(Context context,
                          ArrayList<Map<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.wrtc_grid_item_dial_key,
                    null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.btn_keys);
            holder.letterText = (TextView) convertView.findViewById(R.id.tv_letter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.letterText.setText(items.get(position).get("letter"));
        // Set visible on every bind, so a recycled cell shows its key whatever its earlier
        // visibility was.
        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setText(items.get(position).get("name"));
        return convertView;
    }

    public final class ViewHolder {
        public TextView nameText;
        public TextView letterText;
    }
}
