/*
 * A bottom-sheet DialogFragment for choosing a payment way. The caller must pass a Bundle to
 * setData before it is shown. onCreateView then runs initData, which decodes a string resource
 * with Des3 into a list of WayToPayModel, drops the ways whose "payenable" flag is false, and
 * fills in account, balance and channel ids from the bundle. onViewCreated gives that list and any
 * pay id set earlier to a PaymentWayAdapter. A tap on an enabled row records an analytics event,
 * marks the selection, tells the OnItemClickListener and dismisses. Every dismissal slides the
 * view down for 400 ms before the fragment is removed.
 */
package com.telnetor.sdk.widget.paymentway;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.telnetor.sdk.R;
import com.telnetor.sdk.base.buriedpoint.AnalyzePayment;
import com.telnetor.sdk.core.model.ChannelInfo;
import com.telnetor.sdk.core.model.TransferInfoModel;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.widget.DividerItemDecoration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentWayDialog extends DialogFragment implements PaymentWayAdapter.OnItemClickListener {
    private View mRootView;
    private List<WayToPayModel> mList;
    private ImageView mIvClose;
    private RecyclerView mRecyclerView;
    private PaymentWayAdapter mAdapter;
    private OnItemClickListener mListener;
    /**
     * Set while the slide-down runs, so repeated dismiss calls start only one animation and only
     * one removal.
     */
    private boolean isAnimation = false;

    private HashMap<String, Boolean> mPayEnable;
    private double mPayMoney;
    /**
     * Read by initData without a null check, so setData must be called before the view is created.
     */
    Bundle mBundle;
    /**
     * Holds an id given to setCheckedPayId before the adapter exists, so onViewCreated can apply
     * it.
     */
    private String mPayId;
    private ListView mListView;

    public static PaymentWayDialog newInstance() {
        PaymentWayDialog fragment = new PaymentWayDialog();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart. Bottom gravity, full width, wrapped height and a
        // transparent background make the content sit as a sheet at the bottom of the screen.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch that reaches the decor view, one not consumed by the content, dismisses with the
        // slide-down animation.
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Builds mList before inflating, so the list is ready when onViewCreated hands it to the
        // adapter.
        initData();
        mRootView = inflater.inflate(R.layout.pay58sdk_payment_way_layout, container, false);
        slideToUp(mRootView);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIvClose = view.findViewById(R.id.pay58sdk_payment_way_layout_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mRecyclerView = view.findViewById(R.id.pay58sdk_payment_way_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        // Lets the list measure to its content inside the window's wrapped height.
        layoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        mAdapter = new PaymentWayAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mList);
        // Applies any id stored earlier by setCheckedPayId; before this point setDefCheckedPay did
        // nothing because mAdapter was null.
        mAdapter.setCheckedPayId(mPayId);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(this);
    }

    private void initData() {
        // If decoding or parsing throws, the exception is only printed and mList keeps its earlier
        // value.
        String payString = getString(R.string.sdk_way);
        try {
            String sp = Des3.decode(payString);
            mList = (List<WayToPayModel>) JSON.parseArray(sp, WayToPayModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bundle must map every listed payId to a Boolean under "payenable", and must also
        // carry the transfer and channel models used below.
        mPayEnable = (HashMap<String, Boolean>) mBundle.get("payenable");
        TransferInfoModel transModel = (TransferInfoModel) mBundle.get("pay_transfer_info");
        ChannelInfo channelInfo = (ChannelInfo) mBundle.get("pay_channel_info");
        mPayMoney = mBundle.getDouble("need_to_pay_money");
        // Walks backwards so a removal does not shift rows not yet checked: [wechat, alipay, cash]
        // with alipay false keeps index 2, removes index 1 and ends as [wechat, cash].
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (!mPayEnable.get(mList.get(i).payId)) {
                mList.remove(i);
            }
        }
        for (WayToPayModel model : mList) {
            if (TextUtils.equals(model.payId, "cash")) {
                // Cash is disabled when the amount due is above the free balance: due 50.0 with
                // freeMoney "30" disables it, while an equal amount keeps it enabled. An
                // unparseable balance counts as 0, so any positive amount due disables it.
                if (mPayMoney > parseDouble(transModel.freeMoney)) {
                    model.enable = false;
                }
                model.name = transModel.accountName;
                model.tag = transModel.freeMoney;
                // Each way's id comes from ChannelInfo and is the value later passed to
                // AnalyzePayment when the row is tapped.
                model.id = channelInfo.transfer;
            } else if (TextUtils.equals(model.payId, "wechat")) {
                model.id = channelInfo.wechat;
            } else if (TextUtils.equals(model.payId, "alipay")) {
                model.id = channelInfo.alipay;
            }
        }
    }

    public void setData(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getData() {
        return mBundle;
    }

    /**
     * Moves the view from one full own height below up to its place over 400 ms, and fill-after
     * keeps it at the end position.
     */
    public void slideToUp(View view) {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        view.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Calls the real removal only when the slide-down finishes, and ignores calls made while it is
     * running.
     */
    @Override
    public void dismiss() {
        if (isAnimation) {
            return;
        }
        isAnimation = true;
        slideToDown(mRootView, new AnimationListener() {
            @Override
            public void onFinish() {
                isAnimation = false;
                // Removes the fragment even if its state was already saved, where a plain dismiss
                // would throw.
                PaymentWayDialog.super.dismissAllowingStateLoss();
            }
        });

    }

    /**
     * The reverse of slideToUp. Fill-after keeps the view below its place until the listener
     * removes the fragment.
     */
    public void slideToDown(View view, AnimationListener listener) {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        view.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(WayToPayModel channelModel);
    }

    public interface AnimationListener {
        void onFinish();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Only the wechat, alipay and cash keys with a false value remove rows from mList; other keys
     * and true values are ignored.
     */
    public void setDismissPayView(HashMap<String, Boolean> list) {
        if (list != null && list.size() > 0) {
            Iterator iter = list.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                if (TextUtils.equals("wechat", key)) {
                    boolean val = (boolean) entry.getValue();
                    if (!val) {
                        removePayMath(key);
                    }
                } else if (TextUtils.equals("alipay", key)) {
                    boolean val = (boolean) entry.getValue();
                    if (!val) {
                        removePayMath(key);
                    }
                } else if (TextUtils.equals("cash", key)) {
                    boolean val = (boolean) entry.getValue();
                    if (!val) {
                        removePayMath(key);
                    }
                }
            }
        }
    }

    private void removePayMath(String payId) {
        if (mList != null && mList.size() > 0) {
            for (int i = 0; i < mList.size(); i++) {
                WayToPayModel model = mList.get(i);
                if (TextUtils.equals(model.payId, payId)) {
                    mList.remove(i);
                }
            }
        }
    }

    /**
     * Renames the first cash row. It needs mAdapter, so it can only be called after onViewCreated.
     */
    public void setCashTitle(String name) {
        for (WayToPayModel model : mList) {
            if (TextUtils.equals(model.payId, "cash")) {
                model.name = name;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before the view exists; setCheckedPayId has already stored the id for
     * onViewCreated.
     */
    public void setDefCheckedPay(String id) {
        if (mAdapter != null) {
            mAdapter.setCheckedPayId(id);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty ids are ignored, so the earlier choice stays.
     */
    public void setCheckedPayId(String payId) {
        if (!TextUtils.isEmpty(payId)) {
            mPayId = payId;
            setDefCheckedPay(payId);
        }
    }

    /**
     * Updates only the adapter's enable map, which onItemClick checks; it needs the view to have
     * been created.
     */
    public void setCheckedEnable(String payId, boolean enable) {
        mAdapter.setCheckedEnable(payId, enable);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null array is ignored, and the list is refreshed once after all ids are updated.
     */
    public void setCheckedEnable(boolean enable, String... payId) {
        if (payId != null) {
            for (String id : payId) {
                mAdapter.setCheckedEnable(id, enable);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the last non-empty choice, or "wechat" if there has been none.
     */
    public String getCacheCheckedId() {
        return mAdapter.getCacheCheckedPayId();
    }

    public WayToPayModel getChannelModel() {
        return mAdapter.getCheckedModel();
    }

    /**
     * The adapter shares mList, so the position indexes the same rows. The holder has already
     * required model.enable, and the adapter's enable map must also allow the id. Then analytics,
     * selection, listener and dismiss happen in that order.
     */
    @Override
    public void onItemClick(View view, int position) {
        WayToPayModel payModel = mList.get(position);
        if (TextUtils.isEmpty(payModel.payId)) {
            return;
        }
        if (mAdapter.getCheckedEnableById(payModel.payId)) {
            AnalyzePayment.setViewPayType(payModel.id, AnalyzePayment.getPageId());
            mAdapter.setCheckedPayId(payModel.payId);
            mAdapter.notifyDataSetChanged();
            if (mListener != null) {
                mListener.onItemClick(payModel);
            }
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with commitAllowingStateLoss, so showing it after state is saved does
        // not throw.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Works like the adapter's parseDouble: trimmed text is parsed, and any failure, including
     * null, gives 0.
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
