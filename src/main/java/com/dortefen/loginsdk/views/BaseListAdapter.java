/*
 * Builds each row in code as a horizontal LinearLayout holding a weighted TextView and a 48x48
 * ImageView, and recycles rows through a ViewHolder kept in the row's tag. Items live in dataList,
 * which subclasses fill. getCount and getItem read it directly, so the adapter must be notified
 * after the list changes. Subclasses set text, icon and clicks per position in bindView.
 */
package com.dortefen.loginsdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are a text and a close icon; subclasses fill them in bindView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> dataList = new ArrayList<>();

    public class ViewHolder {
        public TextView textView;
        public ImageView closeView;
    }

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract void bindView(ViewHolder vh, int position);

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as id, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 24, 24, 24);
            vh = new ViewHolder();
            vh.textView = new TextView(context);
            vh.closeView = new ImageView(context);
            // Width 0 with weight 1 lets the text take all the space left of the close icon.
            row.addView(vh.textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(vh.closeView, new LinearLayout.LayoutParams(48, 48));
            row.setTag(vh);
            convertView = row;
        } else {
            // Recycled rows carry the holder that was set when they were created.
            vh = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so bindView must reset everything it may have set
        // for an earlier position.
        bindView(vh, position);
        return convertView;
    }
}
