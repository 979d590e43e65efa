/*
 * Builds a dialog that cannot be cancelled and shows a title, a close icon and a vertical list of
 * key/value order detail rows. The Builder inflates the layout once, in its constructor, and
 * attaches an OrderDetailDialogAdapter to the list. setTitle, setContent and setOnClickListener
 * write straight into those inflated views, so they take effect whether they are called before or
 * after create(). create() wraps that same content view in a dialog styled with
 * R.style.BaseDialog.
 */
package com.telnetor.sdk.widget.orderdetail;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnetor.sdk.R;
import com.telnetor.sdk.order.OrderDetailModel;
import com.telnetor.sdk.widget.dialog.BaseDialog;

import java.util.List;

public class OrderDetailDialog extends BaseDialog {
    public OrderDetailDialog(Context context) {
        super(context);
    }

    public OrderDetailDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public OrderDetailDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        private Context mContext;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private View mContentView;
        private TextView mTtitle;
        private RecyclerView mRecyclerView;
        private ImageView mClose;
        private OrderDetailDialogAdapter mAdapter;


        public Builder(Context context) {
            this.mContext = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated with no parent, so the root's layout attributes are not
            // applied until the view is placed by setContentView in create().
            mContentView = inflater.inflate(R.layout.pay58sdk_order_detail_dialog, null);
            mTtitle = mContentView.findViewById(R.id.pay58sdk_order_detail_dialog_title);
            mRecyclerView = mContentView.findViewById(R.id.pay58sdk_order_detail_dialog_content);
            mClose = mContentView.findViewById(R.id.pay58sdk_order_detail_dialog_close);
            mAdapter = new OrderDetailDialogAdapter();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setAdapter(mAdapter);
        }

        /**
         * Writes to the title view right away, and returns the builder so calls can be chained.
         */
        public Builder setTitle(String title) {
            mTtitle.setText(title);
            return this;
        }

        /**
         * The adapter only stores the list reference, so notifyDataSetChanged is what makes the
         * list redraw with the new rows.
         */
        public Builder setContent(List<OrderDetailModel> list) {
            mAdapter.setData(list);
            mAdapter.notifyDataSetChanged();
            return this;
        }

        /**
         * The listener goes only on the close icon, and nothing here dismisses the dialog, so this
         * listener has to dismiss it.
         */
        public Builder setOnClickListener(View.OnClickListener listener) {
            mClose.setOnClickListener(listener);
            return this;
        }

        public OrderDetailDialog create() {
            // instantiate the dialog with the custom Theme
            OrderDetailDialog dialog = new OrderDetailDialog(mContext, R.style.BaseDialog);
            dialog.setContentView(mContentView);
            // Back presses cannot close the dialog, which leaves the close icon's listener as the
            // way out.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
