/*
 * Shows a multi-dimension evaluation card in which the receiver scores each dimension and may add
 * a remark, then submits an EvaluationCard2Result. initView inflates the card and adds one
 * DimensionLayout to the satisfy container. setDataForView rebinds it on every message and chooses
 * the editable layout (mStatus 0) or the read-only one. submitEvaluation turns the draft map in
 * cardMsg.mTemporary into per-dimension results, but only when every dimension has a score.
 * cardMsg is state shared between binding and the click handlers.
 */
package com.android.gmacs.chat.view.card;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.chat.view.widget.DimensionLayout;
import com.android.gmacs.chat.view.widget.EvaluationCardTitleLayout;
import com.android.gmacs.chat.view.widget.IEvaluationViewListener;
import com.android.gmacs.utils.NetworkUtil;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMEvaluationCard2Msg;
import com.common.gmacs.parse.evaluation.BaseEvaluationDimension;
import com.common.gmacs.parse.evaluation.EvaluationCard2Result;
import com.common.gmacs.parse.evaluation.EvaluationDimensionResult;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 评价卡片第二版 view
 */
public class IMEvaluationCard2MsgView extends IMMessageView implements IEvaluationViewListener {
    private EvaluationCardTitleLayout titleLayout;
    private LinearLayout satisfyContainer;
    /**
     * Created once in initView. Each bind pushes the current card into it and registers this view
     * as its listener again.
     */
    private DimensionLayout dimensionLayout;

    private View lineView;
    private TextView tipsText;
    private TextView remarkText;
    private TextView commitButton;

    /**
     * Set by the most recent setDataForView. Both click handlers read it.
     */
    private IMEvaluationCard2Msg cardMsg;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> actions = new ArrayList<>();
        actions.add(new MsgLongClickAction("删除", R.drawable.wchat_icon_msg_long_click_delete));
        actions.add(new MsgLongClickAction("撤回", R.drawable.wchat_icon_msg_long_click_revoke));
        actions.add(new MsgLongClickAction("多选", R.drawable.wchat_icon_msg_long_click_multiselect));
        return actions;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.gmacs_evaluation_card_item, parent, false);
        titleLayout = (EvaluationCardTitleLayout) view.findViewById(R.id.titleContainer);
        satisfyContainer = (LinearLayout) view.findViewById(R.id.satisfyContainer);
        remarkText = (TextView) view.findViewById(R.id.remarkInfo);
        lineView = view.findViewById(R.id.line);
        tipsText = (TextView) view.findViewById(R.id.tips);

        commitButton = (TextView) view.findViewById(R.id.commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvaluation();
            }
        });
        // Inflated without attaching and then added by hand, once per view instance, so rebinding
        // never duplicates it.
        dimensionLayout = (DimensionLayout) inflater.inflate(R.layout.gmacs_dimension_container, satisfyContainer, false);
        satisfyContainer.addView(dimensionLayout);
        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips the tap when no card has been bound yet.
                if (cardMsg != null) {
                    messageListener.openInputActivity(cardMsg);
                }
            }
        });
        return view;
    }

    @Override
    public void refreshUI() {
        // IEvaluationViewListener callback from dimensionLayout, forwarded to messageListener.
        messageListener.refreshUI();
    }

    @Override
    public void setDataForView(IMMessage message) {
        super.setDataForView(message);
        // Clears remark text left over from the card this reused view last showed. Visibility and
        // commit state are set in both branches below.
        resetRemark();
        cardMsg = (IMEvaluationCard2Msg) message;
        if (cardMsg.mStatus == 0) {
            titleLayout.notifyData(cardMsg.mTitle, "对方无法查看本次评价结果，请放心填写");
        } else {
            titleLayout.notifyData(cardMsg.mTitle, "");
        }
        dimensionLayout.notifyData(cardMsg);
        dimensionLayout.setListener(this);
        if (cardMsg.mStatus == 0) {   //可编辑状态
            tipsText.setVisibility(View.GONE);
            // In editable mode the remark row is always visible, so a remark can be opened before
            // any dimension is scored.
            remarkText.setVisibility(View.VISIBLE);
            if (cardMsg.mTemporary != null && !TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
                remarkText.setText(cardMsg.mTemporary.mTemporaryRemark);
            }
            lineView.setVisibility(View.VISIBLE);
            commitButton.setVisibility(View.VISIBLE);
            // Commit stays disabled until the draft map has one entry per dimension. For example,
            // 2 entries against 3 dimensions leaves it grey and unclickable.
            if (cardMsg.mTemporary == null
                    || cardMsg.mTemporary.mTemporaryHashMap.size() != cardMsg.mDimensions.size()) {
                commitButton.setClickable(false);
                commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_satisfy_unSelect));
            } else {
                if (cardMsg.mRemarkInfo.mRequired == 1) {
                    if (!TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
                        commitButton.setClickable(true);
                        commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_label_select));
                    } else {
                        commitButton.setClickable(true);
                        commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_satisfy_unSelect));
                    }
                } else {
                    commitButton.setClickable(true);
                    commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_label_select));
                }
            }
        } else {    //不可编辑状态
            commitButton.setVisibility(View.GONE);
            // Read-only mode shows the submitted remark only if a result exists and its remark is
            // non-empty. Otherwise the row is hidden.
            if (cardMsg.mEvaluationResult != null
                    && !TextUtils.isEmpty(cardMsg.mEvaluationResult.mRemark)) {
                remarkText.setVisibility(View.VISIBLE);
                remarkText.setText(cardMsg.mEvaluationResult.mRemark);
            } else {
                remarkText.setVisibility(View.GONE);
            }
            lineView.setVisibility(View.GONE);
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    private void submitEvaluation() {
        if (sentBySelf) {
            ToastUtil.showToast("自己发起的评价邀请，不可自己评价。");
            return;
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.showToast("网络不通,请重试");
            return;
        }
        if (cardMsg.mTemporary == null) {
            ToastUtil.showToast("请填写评价卡片");
            return;
        }
        // The checks run in order: own card, network, draft present, at least one dimension
        // scored, then a required remark.
        HashMap<Integer, Integer> result = cardMsg.mTemporary.mTemporaryHashMap;
        if (result == null || result.size() == 0) {
            ToastUtil.showToast("请填选择维度");
            return;
        }
        if (cardMsg.mRemarkInfo.mRequired == 1 && TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
            ToastUtil.showToast("请您对本次填写本次评价");
            return;
        }
        EvaluationCard2Result result2 = new EvaluationCard2Result();
        result2.mExtra = cardMsg.extra;
        result2.mRemark = cardMsg.mTemporary.mTemporaryRemark;

        ArrayList<EvaluationDimensionResult> dimensions = new ArrayList<>();
        // Walks the dimensions in card order and emits one result per dimension. A dimension with
        // no draft entry aborts the whole submit with a toast, so a partly scored card is never
        // sent.
        for (int i = 0; i < cardMsg.mDimensions.size(); i++) {
            BaseEvaluationDimension dimension = cardMsg.mDimensions.get(i);
            if (cardMsg.mTemporary.mTemporaryHashMap.containsKey(dimension.mIndex)) {
                EvaluationDimensionResult dimensionResult = new EvaluationDimensionResult();
                // The draft stores a value that is sent plus one. A stored 0 becomes score 1 and a
                // stored 4 becomes score 5.
                dimensionResult.mScore = cardMsg.mTemporary.mTemporaryHashMap.get(dimension.mIndex) + 1;
                dimensionResult.mIndex = dimension.mIndex;
                dimensionResult.mTitle = dimension.mTitle;
                dimensions.add(dimensionResult);
            } else {
                ToastUtil.showToast("请完善选择维度");
                return;
            }
        }
        result2.mDimensions = dimensions;
        Message msg = cardMsg.message;
        // The commit is asynchronous. Only a nonzero errorCode is reported, as a toast of
        // errorMsg.
        chat.getWChatClient().getBusinessManager().commitEvaluationCard2Result(msg.mMsgId, msg.mSenderInfo ,msg.mReceiverInfo, cardMsg.getShowType(), cardMsg.mBusScene, result2, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMsg) {
                if (errorCode != 0) {
                    ToastUtil.showToast(errorMsg);
                }
            }
        });
    }

    //重置备注内容
    private void resetRemark() {
        // Only the text is cleared. The commit button state is decided in setDataForView.
        remarkText.setText("");
    }
}
