/*
 * List adapter for the stored biometric users: each row shows the user's mobile or user name and
 * forwards taps on its text and its close icon, with the row position, to an ItemActionListener.
 * The activity keeps the adapter in step with its own list through setUsers followed by
 * notifyDataSetChanged.
 */
package com.dortefen.loginsdk.biometric.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.views.BaseListAdapter;

import java.util.ArrayList;

public class UserListAdapter extends BaseListAdapter<UserBiometricBean> {

    private UserListAdapter.ItemActionListener actionListener;

    /**
     * Replaces the contents with a copy of the given order but does not redraw; the caller must
     * call notifyDataSetChanged.
     */
    public void setUsers(ArrayList<UserBiometricBean> beans) {
        dataList.clear();
        dataList.addAll(beans);
    }

    public UserListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(BaseListAdapter<UserBiometricBean>.ViewHolder vh, final int position) {
        // Holders are recycled, so the icon and text are reset before the bean is read.
        vh.closeView.setBackgroundResource(R.drawable.loginsdk_close);
        vh.textView.setText("");
        UserBiometricBean bean = dataList.get(position);
        if (bean != null) {
            String account = TextUtils.isEmpty(bean.getMobile()) ? bean.getUserName() : bean.getMobile();
            vh.textView.setText(account);
            vh.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemRemove(v, position);
                    }
                }
            });
            vh.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemSelected(v, position);
                    }
                }
            });
        } else {
            // A null bean clears both listeners, so a recycled row cannot report another row's
            // position.
            vh.closeView.setOnClickListener(null);
            vh.textView.setOnClickListener(null);
        }
    }

    /**
     * With no listener set, taps on rows are ignored.
     */
    public void setItemActionListener(UserListAdapter.ItemActionListener listener) {
        this.actionListener = listener;
    }

    public interface ItemActionListener {

        void onItemSelected(View contentView, final int position);

        void onItemRemove(View contentView, final int position);
    }
}
