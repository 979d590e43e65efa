/*
 * Bottom action bar shown while chat messages are multi-selected, offering forward, collect and
 * delete on the messages supplied by an OnSelectedMsgsProvider. A forward or collect click first
 * runs checkSelectable, which reads the current selection and keeps in selectedMsgs only messages
 * whose show type is allowed for that action and that were sent successfully. If any were dropped,
 * the user gets either a hint (nothing left) or a confirmation before going on. Forward then
 * offers one-by-one or merged forwarding through WChatForwardMessageActivity, collect hands the
 * filtered list to the message manager, and delete acts on the unfiltered selection. The code
 * expects the chat VV, client index and provider to be set before any option is clicked.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.CustomerDefine;
import com.android.gmacs.R;
import com.android.gmacs.bean.BatchForwardMsgModel;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.GmacsHintDialog;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMBatchForwardCardMsg;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.MessagePair;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.logic.chat.vv.IChatVV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoreOptionLayout extends LinearLayout implements View.OnClickListener {

    private ViewGroup forwardView;
    private ViewGroup collectView;
    private ViewGroup deleteView;
    /**
     * Source of the conversation context: role, peer id and source, shop params and the two users'
     * info used for delete, collect and the merged-forward title.
     */
    private IChatVV chatVV;
    /**
     * Index passed to WChatClient.at for every delete, collect and forward action.
     */
    private int clientIndex;
    private OnSelectedMsgsProvider selectedMsgsProvider;
    /**
     * Filtered selection written by checkSelectable; forward and collect read it, so they rely on
     * checkSelectable having run earlier in the same click.
     */
    private List<BatchForwardMsgModel> selectedMsgs;
    /**
     * Notified with the collect result code, or with 0 after delete requests are issued.
     */
    private OnSetCollectionInfoCallback collectionInfoCallback;

    public MoreOptionLayout(Context context) {
        super(context);
    }

    public MoreOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoreOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        // Forward: if filtering removed messages and none remain, only a hint is shown; if some
        // remain, a confirmation precedes the forward chooser; if nothing was removed, the chooser
        // opens directly. Example: 3 selected with one unsupported card gives true and 2 kept, so
        // the confirmation appears.
        if (v.getId() == R.id.more_option_forward) {
            if (checkSelectable(2)) {
                if (selectedMsgs.size() == 0) {
                    showUnsupportedHint(2);
                } else {
                    showContinueDialog(2);
                }
            } else {
                showForwardDialog();
            }
        } else if (v.getId() == R.id.more_option_delete) {
            showDeleteDialog();
        } else if (v.getId() == R.id.more_option_collect) {
            // Collect follows the same three cases with type 1, except that with nothing filtered
            // the kept list is collected at once with no chooser.
            if (checkSelectable(1)) {
                if (selectedMsgs.size() == 0) {
                    showUnsupportedHint(1);
                } else {
                    showContinueDialog(1);
                }
            } else {
                collectSelectedMsgs();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated XML must contain these three ids; a missing one fails when its listener is
        // set.
        forwardView = (ViewGroup) findViewById(R.id.more_option_forward);
        collectView = (ViewGroup) findViewById(R.id.more_option_collect);
        deleteView = (ViewGroup) findViewById(R.id.more_option_delete);
        forwardView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    public void setChatVV(IChatVV chatVV) {
        this.chatVV = chatVV;
    }

    public void setClientIndex(int clientIndex) {
        this.clientIndex = clientIndex;
    }

    public void setOnSetCollectionInfoCallback(OnSetCollectionInfoCallback collectionInfoCallback) {
        this.collectionInfoCallback = collectionInfoCallback;
    }

    public void setSelectedMsgsProvider(OnSelectedMsgsProvider selectedMsgsProvider) {
        this.selectedMsgsProvider = selectedMsgsProvider;
    }

    /**
     * filteredHide hides forward and collect but leaves delete visible in both cases.
     */
    public void show(boolean filteredHide) {
        setVisibility(VISIBLE);
        if (filteredHide) {
            forwardView.setVisibility(GONE);
            collectView.setVisibility(GONE);
        } else {
            forwardView.setVisibility(VISIBLE);
            collectView.setVisibility(VISIBLE);
        }
        deleteView.setVisibility(VISIBLE);
    }

    private void deleteSelectedMsgs() {
        // Reads the provider's selection afresh rather than selectedMsgs, so every selected
        // message is deleted by its local id.
        for (BatchForwardMsgModel msg : selectedMsgsProvider.getSelectedMsgs()) {
            long localId = msg.getMessage().mLocalId;
            // Shop customer-service role uses the message manager bound to the shop params; any
            // other role uses the default manager. Collect branches the same way.
            if (chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
                WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams()).
                        deleteMsgByLocalIdAsync(chatVV.getOtherId(), chatVV.getOtherSource(), localId, null);
            } else {
                WChatClient.at(clientIndex).getMessageManager().
                        deleteMsgByLocalIdAsync(chatVV.getOtherId(), chatVV.getOtherSource(), localId, null);
            }
        }
        // No callback is passed to the delete calls, so 0 is reported as soon as they have been
        // issued, not when they finish.
        if (collectionInfoCallback != null) {
            collectionInfoCallback.onResult(0);
        }
    }

    private void batchForward() {
        // Merges the kept messages into one card message that summarizes each of them.
        IMBatchForwardCardMsg imBatchForwardCardMsg = new IMBatchForwardCardMsg();
        List<BatchForwardMsgModel> forwardMsgList = selectedMsgs;
        // A null or empty filtered list starts nothing.
        if (forwardMsgList != null && forwardMsgList.size() > 0) {
            List<IMBatchForwardCardMsg.MsgSummary> msgSummaryList = new ArrayList<>();
            for (int i = 0; i < forwardMsgList.size(); i++) {
                BatchForwardMsgModel forwardMsgModel = forwardMsgList.get(i);
                IMBatchForwardCardMsg.MsgSummary msgSummary = new IMBatchForwardCardMsg.MsgSummary();
                // Each summary keeps the message id as text, the sender/receiver pair, the
                // sender's display name and the content, in selection order.
                msgSummary.setMsgId(String.valueOf(forwardMsgModel.getMessage().mMsgId));
                msgSummary.setBilateralUserInfo(new MessagePair(forwardMsgModel.getMessage().mSenderInfo,
                        forwardMsgModel.getMessage().mReceiverInfo));
                msgSummary.setSenderName(forwardMsgModel.getSenderName());
                msgSummary.setIMMessage(forwardMsgModel.getMessage().getMsgContent());
                msgSummaryList.add(msgSummary);
            }
            imBatchForwardCardMsg.mMsgSummaryList = msgSummaryList;
            // A peer source below 10000 gets a title naming both users; any higher source gets a
            // fixed group-chat title.
            if (chatVV.getOtherSource() < 10000) {
                imBatchForwardCardMsg.mTitle = chatVV.getSelfUserInfo().getName() + "和" + chatVV.getOtherUserInfo().getName() + "的聊天记录";
            } else {
                imBatchForwardCardMsg.mTitle = "群聊的聊天记录";
            }
            WChatForwardMessageActivity.startSelf(clientIndex, GmacsUiUtil.getActivity(getContext()), true, imBatchForwardCardMsg);
        }
    }

    /**
     * 过滤掉所选消息中不支持该操作的消息
     *
     * @param type 1 为收藏, 2 为转发
     * @return 有消息被过滤时返回true
     */
    private boolean checkSelectable(int type) {
        // With no provider, selectedMsgs is left as it was and false is returned.
        if (selectedMsgsProvider != null) {
            selectedMsgs = selectedMsgsProvider.getSelectedMsgs();
            // For a type other than 1 or 2 the blocked set stays empty, so only send status
            // filters.
            Set<String> unSelectableType = new HashSet<>();
            if (type == 1) {
                // Collect and forward use different blocked show-type lists, so one message can be
                // collectable but not forwardable, or the reverse.
                unSelectableType = new HashSet<>(Arrays.asList(CustomerDefine.cardTypeNamesFiltered));
            } else if (type == 2) {
                unSelectableType = new HashSet<>(Arrays.asList(CustomerDefine.cardTypeNames));
            }
            List<BatchForwardMsgModel> processedMsgs = new ArrayList<>();
            boolean hasMsgFiltered = false;
            for (int i = 0; i < selectedMsgs.size(); i++) {
                BatchForwardMsgModel selectedMessage = selectedMsgs.get(i);
                // A message is kept only if its show type is not blocked and it was sent
                // successfully; a failed text message is therefore dropped even though its type is
                // allowed.
                if (!unSelectableType.contains(selectedMessage.getMessage().getMsgContent().getShowType()) &&
                        selectedMessage.getMessage().getMsgContent().message.isMsgSendSuccess()) {
                    processedMsgs.add(selectedMessage);
                } else {
                    hasMsgFiltered = true;
                }
            }
            // Replaces selectedMsgs with a new list; the provider's list is not modified here.
            selectedMsgs = processedMsgs;
            return hasMsgFiltered;
        }
        return false;
    }

    private void forwardOneByOne() {
        List<BatchForwardMsgModel> forwardMsgList = selectedMsgs;
        // A null or empty filtered list starts nothing.
        if (forwardMsgList != null && forwardMsgList.size() > 0) {
            List<IMMessage> imMessageList = new ArrayList<>();
            for (int i = 0; i < forwardMsgList.size(); i++) {
                BatchForwardMsgModel forwardMsgModel = forwardMsgList.get(i);
                // Passes copy() of each content rather than the message's own content object,
                // keeping selection order.
                imMessageList.add(forwardMsgModel.getMessage().getMsgContent().copy());
            }
            WChatForwardMessageActivity.startSelf(clientIndex, GmacsUiUtil.getActivity(getContext()), true, imMessageList);
        }
    }

    private void showDeleteDialog() {
        // Inflated without a parent; the dialog shows it as a full-width bottom sheet with the
        // popup animation.
        LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wchat_delete_bottom_dialog_layout, null);
        final GmacsDialog.Builder dialog = new GmacsDialog.Builder(getContext(), GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(viewGroup).setGravity(Gravity
                .BOTTOM | Gravity.CENTER_HORIZONTAL).setCancelable(true);
        dialog.create().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setWindowAnimations(R.style
                .popupwindow_anim);
        dialog.show();
        TextView batchDeleteView = (TextView) viewGroup.findViewById(R.id.batch_delete);
        TextView cancelView = (TextView) viewGroup.findViewById(R.id.cancel_delete);
        batchDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before deleting, so the sheet closes even though deletion runs over
                // every selected message.
                dialog.dismiss();
                deleteSelectedMsgs();
            }
        });
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showForwardDialog() {
        LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wchat_forward_bottom_dialog_layout, null);
        final GmacsDialog.Builder dialog = new GmacsDialog.Builder(getContext(), GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(viewGroup).setGravity(Gravity
                .BOTTOM | Gravity.CENTER_HORIZONTAL).setCancelable(true);
        dialog.create().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setWindowAnimations(R.style
                .popupwindow_anim);
        dialog.show();
        TextView oneByOneView = (TextView) viewGroup.findViewById(R.id.one_by_one_forward);
        TextView batchView = (TextView) viewGroup.findViewById(R.id.batch_forward);
        TextView cancelView = (TextView) viewGroup.findViewById(R.id.cancel_forward);
        oneByOneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One by one forwards each kept content as its own message; batch forwards the
                // single merged card.
                forwardOneByOne();
                dialog.dismiss();
            }
        });
        batchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                batchForward();
                dialog.dismiss();
            }
        });
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 提示选择特殊消息
     */
    private void showUnsupportedHint(int type) {
        // Single-button hint; type 2 says forwarding is unsupported and any other type says
        // collecting is unsupported.
        String content = "特殊消息" + (type == 2 ? "不支持转发" : "不支持收藏");
        final GmacsHintDialog hintDialog = new GmacsHintDialog(getContext(), GmacsHintDialog.ButtonMode.ONLY_RIGHT, content);
        hintDialog.show();
        hintDialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
    }

    /**
     * 收藏消息
     */
    private void collectSelectedMsgs() {
        // Collects the filtered selection, not the provider's full list.
        List<Message> messageList = new ArrayList<>();
        for (BatchForwardMsgModel msgModel : selectedMsgs) {
            messageList.add(msgModel.getMessage());
        }
        if (chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
            WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams()).
                    collectMessage(messageList, new Pair(chatVV.getOtherId(), chatVV.getOtherSource()), new ClientManager.CallBack() {

                        @Override
                        public void done(int resultCode, String resultMessage) {
                            // A nonzero code shows "code:message" as a toast, zero shows the
                            // collected success toast; the callback receives the code in both
                            // cases.
                            if (resultCode != 0) {
                                ToastUtil.showToast(resultCode + ":" + resultMessage);
                            } else {
                                ToastUtil.imageToast(R.string.collected, R.drawable.wchat_ic_toast_success);
                            }
                            if (collectionInfoCallback != null) {
                                collectionInfoCallback.onResult(resultCode);
                            }
                        }
                    });
        } else {
            // Same handling as the shop branch, on the default message manager.
            WChatClient.at(clientIndex).getMessageManager().
                    collectMessage(messageList, new Pair(chatVV.getOtherId(), chatVV.getOtherSource()), new ClientManager.CallBack() {

                        @Override
                        public void done(int resultCode, String resultMessage) {
                            if (resultCode != 0) {
                                ToastUtil.showToast(resultCode + ":" + resultMessage);
                            } else {
                                ToastUtil.imageToast(R.string.collected, R.drawable.wchat_ic_toast_success);
                            }
                            if (collectionInfoCallback != null) {
                                collectionInfoCallback.onResult(resultCode);
                            }
                        }
                    });
        }
    }

    private void showContinueDialog(final int type) {
        // Two-button prompt; confirming continues with the already filtered selectedMsgs.
        String continueTips = "你选择的消息中，特殊消息不支持" + (type == 2 ? "转发" : "收藏") + "是否继续？";
        final GmacsHintDialog dialog = new GmacsHintDialog(getContext(), GmacsHintDialog.ButtonMode.ALL, continueTips);
        dialog.show();

        dialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 opens the forward chooser rather than forwarding directly; type 1
                // collects at once.
                if (type == 2) {
                    showForwardDialog();
                } else if (type == 1) {
                    collectSelectedMsgs();
                }
                dialog.dismiss();
            }
        });

        dialog.setCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Supplies the full current selection; read on every click, so it should reflect the live
     * selection.
     */
    public interface OnSelectedMsgsProvider {
        List<BatchForwardMsgModel> getSelectedMsgs();
    }

    /**
     * tag is the collect result code, or 0 after delete requests.
     */
    public interface OnSetCollectionInfoCallback {
        void onResult(int tag);
    }
}
