/*
 * Shows a list of OrderDetailModel entries as rows of two text views, one for the key and one for
 * the value. setData stores the list reference as given, and every bind reads from it. A null list
 * counts as empty, so the adapter can be attached before any data arrives, but the caller must
 * call notifyDataSetChanged after setData.
 */
package com.telnetor.sdk.widget.orderdetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnetor.sdk.R;
import com.telnetor.sdk.order.OrderDetailModel;

import java.util.List;

public class OrderDetailDialogAdapter extends RecyclerView.Adapter<OrderDetailDialogAdapter.ViewHolder> {
    public List<OrderDetailModel> mList;

    public void setData(List<OrderDetailModel> list) {
        mList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // The row is inflated with no parent, so the row root's XML layout attributes are dropped
        // and the parent's default layout params are used.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pay58sdk_order_detail_dialog_item, null, false);
        final ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Holders are reused, so each bind must overwrite both the key text and the value text
        // from the same index i.
        viewHolder.setKey(mList.get(i).mKey)
                .setValue(mList.get(i).mValue);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView keyView;
        TextView valueView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            keyView = itemView.findViewById(R.id.pay58sdk_order_detail_dialog_content_key);
            valueView = itemView.findViewById(R.id.pay58sdk_order_detail_dialog_content_value);
        }

        public ViewHolder setKey(String key) {
            keyView.setText(key);
            return this;
        }

        public ViewHolder setValue(String value) {
            valueView.setText(value);
            return this;
        }
    }
}
