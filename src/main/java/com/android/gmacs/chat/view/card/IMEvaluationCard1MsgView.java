/*
 * Shows an evaluation card in which the receiver picks one satisfaction option, optional labels
 * and a remark, then submits the choice as an EvaluationCard1Result. initView inflates the card
 * and wires the commit and remark taps. setDataForView rebinds every widget for each message and
 * picks the editable layout (mStatus 0) or the read-only one. submitEvaluation checks the draft in
 * cardMsg.mTemporary before it sends anything. cardMsg is state shared between binding and the
 * click handlers, and the lazily created satisfy widget reports back through
 * IEvaluationViewListener.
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
import com.android.gmacs.chat.view.widget.EvaluationCardTitleLayout;
import com.android.gmacs.chat.view.widget.EvaluationLabelsLayout;
import com.android.gmacs.chat.view.widget.IEvaluationViewListener;
import com.android.gmacs.chat.view.widget.SatisfyLayout;
import com.android.gmacs.utils.NetworkUtil;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.parse.evaluation.EvaluationCard1Result;
import com.common.gmacs.parse.evaluation.EvaluationOption;
import com.common.gmacs.parse.evaluation.EvaluationOptionResult;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;

/**
 * 评价卡片第一版 view
 */
public class IMEvaluationCard1MsgView extends IMMessageView implements IEvaluationViewListener {

    private EvaluationCardTitleLayout titleLayout;
    private LinearLayout satisfyContainer;
    private EvaluationLabelsLayout labelsLayout;

    private View lineView;
    private TextView tipsText;
    private TextView remarkText;
    private TextView commitButton;
    /**
     * Null until the first updateSatisfyLayout call, which inflates it. It is then kept for the
     * life of this view instance.
     */
    private SatisfyLayout satisfyLayout;

    /**
     * Set by the most recent setDataForView. The commit and remark click handlers read it, so they
     * act on whichever card this reused view last showed.
     */
    private IMEvaluationCard1Msg cardMsg;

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
        // Inflated without attaching to parent. It is also stored in the inherited view field,
        // which later colour lookups through view.getResources() depend on.
        view = inflater.inflate(R.layout.gmacs_evaluation_card_item, parent, false);
        titleLayout = (EvaluationCardTitleLayout) view.findViewById(R.id.titleContainer);
        satisfyContainer = (LinearLayout) view.findViewById(R.id.satisfyContainer);
        labelsLayout = (EvaluationLabelsLayout) view.findViewById(R.id.labelsContainer);
        tipsText = (TextView) view.findViewById(R.id.tips);
        remarkText = (TextView) view.findViewById(R.id.remarkInfo);
        lineView = view.findViewById(R.id.line);

        commitButton = (TextView) view.findViewById(R.id.commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvaluation();
            }
        });
        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the bound card to the listener. The draft remark shown on this card is
                // read back from cardMsg.mTemporary on each bind.
                messageListener.openInputActivity(cardMsg);
            }
        });
        return view;
    }

    @Override
    public void refreshUI() {
        if (messageListener != null) {
            messageListener.refreshUI();
        }
    }

    @Override
    public void setDataForView(IMMessage message) {
        // The base binding runs first. resetRemarkAndCommitButton then clears the remark and greys
        // the commit button, because the view is reused across cards. Everything below re-enables
        // only what the current card allows.
        super.setDataForView(message);
        resetRemarkAndCommitButton();
        cardMsg = (IMEvaluationCard1Msg) message;
        // The privacy hint under the title appears only while the card is editable. Otherwise the
        // subtitle is an empty string.
        if (cardMsg.mStatus == 0) {
            titleLayout.notifyData(cardMsg.mTitle, "对方无法查看本次评价结果，请放心填写");
        } else {
            titleLayout.notifyData(cardMsg.mTitle, "");
        }
        // Both child widgets are rebound on every call, in either status, before visibility is
        // decided below.
        updateSatisfyLayout(cardMsg);
        labelsLayout.notifyData(cardMsg);
        if (cardMsg.mStatus == 0) {   //可编辑状态
            tipsText.setVisibility(View.GONE);
            commitButton.setVisibility(View.VISIBLE);
            // With no draft, or a draft option of -1, nothing is picked yet. The remark row is
            // hidden and the commit button stays grey and unclickable.
            if (cardMsg.mTemporary == null || cardMsg.mTemporary.mTemporaryOption == -1) {
                remarkText.setVisibility(View.GONE);
                commitButton.setClickable(false);
                commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_satisfy_unSelect));
            } else {
                // Finds the listed option whose mIndex equals the drafted option. Commit is
                // enabled unless that option requires a remark (mRequired 1) and the draft remark
                // is empty. For example, a drafted option with a required remark and no text stays
                // grey. If nothing matches, the button keeps the disabled state from the reset.
                for (int i = 0; i < cardMsg.mEvaluationOptions.size(); i++) {
                    EvaluationOption option = cardMsg.mEvaluationOptions.get(i);
                    if (cardMsg.mTemporary.mTemporaryOption == option.mIndex) {
                        if (option.mRemarkInfo.mRequired == 1) {
                            if (TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
                                commitButton.setClickable(false);
                                commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_satisfy_unSelect));
                            } else {
                                commitButton.setClickable(true);
                                commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_label_select));
                            }
                        } else {
                            commitButton.setClickable(true);
                            commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_label_select));
                        }
                        remarkText.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            lineView.setVisibility(View.VISIBLE);
            // Only a non-empty draft remark is written. Otherwise the text stays cleared by
            // resetRemarkAndCommitButton.
            if (cardMsg.mTemporary != null && !TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
                remarkText.setText(cardMsg.mTemporary.mTemporaryRemark);
            }
        } else {    //不可编辑状态
            remarkText.setVisibility(View.GONE);
            commitButton.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            tipsText.setVisibility(View.VISIBLE);
            // Read-only mode shows the remark only when the submitted option matches a listed
            // option and carries non-empty remark text. Otherwise it stays hidden from the GONE
            // set above.
            for (int i = 0; i < cardMsg.mEvaluationOptions.size(); i++) {
                EvaluationOption option = cardMsg.mEvaluationOptions.get(i);
                if (cardMsg.mEvaluationResult.mSelectOption.mIndex == option.mIndex) {
                    if (!TextUtils.isEmpty(cardMsg.mEvaluationResult.mSelectOption.mRemark)) {
                        remarkText.setVisibility(View.VISIBLE);
                        remarkText.setText(cardMsg.mEvaluationResult.mSelectOption.mRemark);
                    } else {
                        remarkText.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    }

    private void submitEvaluation() {
        // Each check shows a toast and returns on failure, in this order: own card, no network, no
        // draft, no option picked, then a required remark missing. The result is built only after
        // all of them pass.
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
        int checkIndex = cardMsg.mTemporary.mTemporaryOption;
        if (checkIndex == -1) {
            ToastUtil.showToast("请填选择满意度");
            return;
        }
        // The drafted option value is used here as a list position. The same entry is read again
        // below for its title and level.
        EvaluationOption option = cardMsg.mEvaluationOptions.get(checkIndex);
        if (option != null && option.mRemarkInfo != null) {
            if (option.mRemarkInfo.mRequired == 1 && TextUtils.isEmpty(cardMsg.mTemporary.mTemporaryRemark)) {
                ToastUtil.showToast("请您对本次填写本次评价");
                return;
            }
        }
        // The result carries the card's extra plus the picked option's index, drafted labels,
        // title, level and draft remark.
        EvaluationCard1Result result = new EvaluationCard1Result();
        result.mExtra = cardMsg.extra;
        EvaluationOptionResult optionResult = new EvaluationOptionResult();
        optionResult.mIndex = cardMsg.mTemporary.mTemporaryOption;
        optionResult.mLabels = cardMsg.mTemporary.mTemporaryLabels;
        optionResult.mTitle = cardMsg.mEvaluationOptions.get(cardMsg.mTemporary.mTemporaryOption).mTitle;
        optionResult.mLevel = cardMsg.mEvaluationOptions.get(cardMsg.mTemporary.mTemporaryOption).mLevel;
        optionResult.mRemark = cardMsg.mTemporary.mTemporaryRemark;
        result.mSelectOption = optionResult;
        Message msg = cardMsg.message;
        // The commit is asynchronous. Only a nonzero errorCode is reported, as a toast of
        // errorMsg, and success neither shows anything nor rebinds the view from here.
        chat.getWChatClient().getBusinessManager().commitEvaluationCard1Result(msg.mMsgId, msg.mSenderInfo, msg.mReceiverInfo, cardMsg.getShowType(), cardMsg.mBusScene, result, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMsg) {
                if (errorCode != 0) {
                    ToastUtil.showToast(errorMsg);
                }
            }
        });
    }

    //重置备注内容与提交按钮状态
    private void resetRemarkAndCommitButton() {
        // Only the text and the commit button are reset. Remark visibility is set per branch in
        // setDataForView.
        remarkText.setText("");
        commitButton.setClickable(false);
        commitButton.setTextColor(view.getResources().getColor(R.color.evaluation_satisfy_unSelect));
    }

    private void updateSatisfyLayout(IMEvaluationCard1Msg msg) {
        // Inflated once into satisfyContainer, with this view registered as its listener. Later
        // binds only push new data, so the container never gets a second copy.
        if (satisfyLayout == null) {
            satisfyLayout = (SatisfyLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.gmacs_evaluation_satisfy, satisfyContainer, false);
            satisfyContainer.addView(satisfyLayout);
            satisfyLayout.setListener(this);
        }
        satisfyLayout.notifyData(msg);
    }
}
