/*
 * Shows the payment choices. Each row inflates one layout that holds wechat, alipay and cash
 * sections, and setPayId shows only the section that matches the row's payId. The adapter holds
 * the selection state: checkedId is the current choice and may be empty, and cacheCheckedId is the
 * last non-empty choice. It also holds a per-id enable map that the owning dialog reads when a tap
 * arrives. ViewHolder.onClick passes a tap to OnItemClickListener only when that row's model has
 * enable set to true.
 */
package com.telnetor.sdk.widget.paymentway;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnetor.sdk.R;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class PaymentWayAdapter extends RecyclerView.Adapter<PaymentWayAdapter.ViewHolder> {
    private List<WayToPayModel> mList;
    private OnItemClickListener mListener;
    /**
     * getCacheCheckedPayId returns this until a non-empty id is passed to setCheckedPayId.
     */
    private String cacheCheckedId = "wechat";
    private String checkedId = "";
    /**
     * Kept apart from WayToPayModel.enable: rows are styled and taps filtered by model.enable,
     * while getCheckedEnableById reads this map.
     */
    private HashMap<String, Boolean> enableStatus;
    private Context mContext;

    public PaymentWayAdapter(Context context) {
        mContext = context;
        init();
    }

    /**
     * Puts the three known ids in as enabled, so getCheckedEnableById can unbox a value for each
     * of them; any other id needs a setCheckedEnable call first.
     */
    private void init() {
        enableStatus = new HashMap<>();
        enableStatus.put("cash", true);
        enableStatus.put("alipay", true);
        enableStatus.put("wechat", true);
    }

    public void setData(List<WayToPayModel> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent without attaching, so the row keeps the layout params the
        // RecyclerView gives it.
        View itemView = mInflater.inflate(R.layout.pay58sdk_payment_way_wechat_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position is stored so that onClick can find the model for the tapped row.
        holder.setPosition(position)
                .setPayId(mList.get(position).payId);
        // Only cash rows get a name, enabled styling and a balance; wechat and alipay rows keep
        // their layout's own content.
        if (TextUtils.equals(mList.get(position).payId, "cash")) {
            holder.setCashName(mList.get(position).name)
                    .setCashEnable(mList.get(position).enable)
                    .setCashBalance(mList.get(position).tag);
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * An empty id clears the current choice but keeps the cached one, e.g. "alipay" then "" leaves
     * checkedId "" and cacheCheckedId "alipay".
     */
    public void setCheckedPayId(String channelId) {
        if (!TextUtils.isEmpty(channelId)) {
            this.cacheCheckedId = channelId;
        }
        this.checkedId = channelId;
    }

    public String getCheckedPayId() {
        return checkedId;
    }

    /**
     * Returns the last non-empty pay id that was checked.
     */
    public String getCacheCheckedPayId() {
        return cacheCheckedId;
    }

    /**
     * Searches the list in order; returns null when nothing is checked or the checked id has no
     * row.
     */
    public WayToPayModel getCheckedModel() {
        if (!TextUtils.isEmpty(checkedId)) {
            for (WayToPayModel model : mList) {
                if (TextUtils.equals(checkedId, model.payId)) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Changes only the map read by getCheckedEnableById; row colours still follow model.enable.
     */
    public void setCheckedEnable(String payId, boolean enable) {
        enableStatus.put(payId, enable);
    }

    /**
     * Expects payId to have an entry, either one of the seeded ids or one set through
     * setCheckedEnable.
     */
    public boolean getCheckedEnableById(String payId) {
        return enableStatus.get(payId);
    }

    /**
     * An inner class so it can read the adapter's checkedId, mListener, mList and mContext.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View wechatLayout;
        View alipayLayout;
        View cashLayout;
        ImageView selectedIcon;
        ImageView cashIcon;
        TextView cashName;
        TextView cashMoneyText;
        TextView cashMoney;
        String payId;
        int position;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.wechatLayout = itemView.findViewById(R.id.pay58sdk_payment_way_wechat_layout);
            this.alipayLayout = itemView.findViewById(R.id.pay58sdk_payment_way_alipay_layout);
            this.cashLayout = itemView.findViewById(R.id.pay58sdk_payment_way_cash_layout);
            this.selectedIcon = itemView.findViewById(R.id.pay58sdk_payment_way_selected_icon);
            this.cashIcon = itemView.findViewById(R.id.pay58sdk_payment_way_cash_icon);
            this.cashName = itemView.findViewById(R.id.pay58sdk_payment_way_cash_name);
            this.cashMoneyText = itemView.findViewById(R.id.pay58sdk_payment_way_cash_money_text);
            this.cashMoney = itemView.findViewById(R.id.pay58sdk_payment_way_cash_money);
            wechatLayout.setOnClickListener(this);
            alipayLayout.setOnClickListener(this);
            cashLayout.setOnClickListener(this);
        }

        public ViewHolder setPosition(int position) {
            this.position = position;
            return this;
        }

        /**
         * Any id other than the three leaves the sections' visibility as the previous bind of this
         * holder left it.
         */
        public ViewHolder setPayId(String payId) {
            this.payId = payId;
            if (TextUtils.equals("wechat", payId)) {
                wechatLayout.setVisibility(View.VISIBLE);
                alipayLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.GONE);
            } else if (TextUtils.equals("alipay", payId)) {
                wechatLayout.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.VISIBLE);
                cashLayout.setVisibility(View.GONE);
            } else if (TextUtils.equals("cash", payId)) {
                wechatLayout.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.VISIBLE);
            }

            // The tick is recomputed from checkedId on every bind, which is why a selection change
            // is followed by notifyDataSetChanged.
            if (TextUtils.equals(payId, checkedId)) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.GONE);
            }

            return this;
        }

        public ViewHolder setCashName(String name) {
            cashName.setText(name);
            return this;
        }

        /**
         * The balance text goes through parseDouble first, so "12.5" gives 12.5 and null or "abc"
         * gives 0 before Utils.formatMoney is applied.
         */
        public ViewHolder setCashBalance(String balance) {
            double money = parseDouble(balance);
            cashMoney.setText(Utils.formatMoney(money));
            return this;
        }

        /**
         * A disabled cash row turns its name, amount and label grey and swaps in the grey icon;
         * enabled restores black and mid-grey.
         */
        public ViewHolder setCashEnable(boolean enable) {
            if (enable) {
                cashName.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_black));
                cashMoney.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_999999));
                cashMoneyText.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_999999));
                cashIcon.setImageResource(R.drawable.pay58sdk_cash_icon);
            } else {
                cashName.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_cccccc));
                cashMoney.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_cccccc));
                cashMoneyText.setTextColor(ContextCompat.getColor(mContext, R.color.pay58sdk_color_cccccc));
                cashIcon.setImageResource(R.drawable.pay58sdk_cash_gray_icon);
            }
            return this;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pay58sdk_payment_way_wechat_layout
                    || v.getId() == R.id.pay58sdk_payment_way_alipay_layout
                    || v.getId() == R.id.pay58sdk_payment_way_cash_layout) {
                if (mListener != null && mList.get(position).enable) {
                    mListener.onItemClick(v, position);
                }
            }
        }
    }

    /**
     * The text is trimmed and then parsed, so " 3.20 " gives 3.2; any exception, including the one
     * from a null source, gives 0.
     */
    private double parseDouble(String source) {
        double value = 0f;
        try {
            value = Double.parseDouble(source.trim());
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }
}
