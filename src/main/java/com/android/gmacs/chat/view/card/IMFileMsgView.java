/*
 * Renders a chat message that carries a file as a card. It inflates a left or right layout
 * depending on the sender, fills the icon, name and size from the message, and shows upload state
 * through a status button and a progress overlay. initView must run before setDataForView, because
 * setDataForView writes into the views found there. setDataForView stores the cast file message,
 * which onClick and the animated status update then read. Tapping the card opens the file preview,
 * and tapping the send_failed view resumes a failed upload or stops a running one before the
 * status UI is redrawn.
 */
package com.android.gmacs.chat.view.card;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.WChatFilePreviewActivity;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.widget.ProgressView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMFileMsg;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;

public class IMFileMsgView extends IMMessageView {
    private TextView fileNameView;
    private TextView fileSizeView;
    private ProgressView progressView;
    private FrameLayout progressBgLayout;
    private RelativeLayout iconLayout;

    /**
     * The message cast to a file message, stored by setDataForView; onClick and
     * updateUIBySendStatusWithAnimation dereference it, so they rely on a non-null message having
     * been bound first.
     */
    private IMFileMsg fileMsg;
    /**
     * Fallback client index for the preview when no chat is attached; it stays 0 unless
     * setClientIndex is called.
     */
    private int clientIndex;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        // The menu holds only the base actions for this message, with no file-specific entries.
        return getLongClickActions(imMessage);
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup parent,int width) {
        // sentBySelf must already be set when initView runs, since it picks the right-aligned or
        // left-aligned layout.
        if (sentBySelf) {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_right_file, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_left_file, parent, false);
        }
        // The card takes the exact width passed in by the caller, and its height wraps the
        // content.
        view.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT));
        // The whole card routes taps to onClick, which tells a card tap from a status-button tap
        // by comparing the view with this.view.
        view.setOnClickListener(this);
        fileNameView=(TextView) view.findViewById(R.id.tv_fileName);
        fileSizeView=(TextView)view.findViewById(R.id.tv_fileSize);
        progressBgLayout=(FrameLayout) view.findViewById(R.id.fl_msg_file_bg);
        iconLayout=(RelativeLayout) view.findViewById(R.id.rl_msg_file_icon);
        progressView=(ProgressView) view.findViewById(R.id.pv_msg_file_bar);
        return view;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send_failed) {
            // The upload listener is set before resumeSendingMessage so that it is in place when
            // the resumed send starts; a message in any status other than failed or sending is
            // left alone.
            if (imMessage.message.isMsgSendFailed()) {
                fileMsg.setUploadListener(new MessageLogic(chat.getWChatClient()));
                chat.getWChatClient().getMessageManager().resumeSendingMessage(imMessage.message,null);
            } else if (imMessage.message.isMsgSending()) {
                chat.getWChatClient().getMessageManager().stopSendingMessage(imMessage.message);
            }
            // Redraws the status button at once from the message's new status; the sending bar is
            // passed as null because this card does not use one.
            updateUIBySendStatus((ImageView) view, null);
        } else if (view == this.view) {
            // With a chat attached, the index comes from its client; otherwise it falls back to
            // the clientIndex field set through setClientIndex.
            if(chat!=null){
                int clientIndex= WChatClient.indexOf(chat.getWChatClient());
                WChatFilePreviewActivity.startFilePreview(clientIndex,this.view.getContext(), fileMsg, String.valueOf(fileMsg.message.mReceiverInfo.mUserSource));
            }else{
                WChatFilePreviewActivity.startFilePreview(clientIndex, this.view.getContext(), fileMsg, String.valueOf(fileMsg.message.mReceiverInfo.mUserSource));

            }

        }
    }

    public void setClientIndex(int clientIndex){
        this.clientIndex=clientIndex;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        // The base class stores the message first; on a null message the method returns before
        // touching any view, so the card keeps whatever it showed before.
        super.setDataForView(imMessage);
        if (imMessage == null) {
            return;
        }
        fileMsg=(IMFileMsg)imMessage;
        //设置图标
        String format=fileMsg.format;
        // With a null or empty format, the icon background falls back to the generic icon.
        if (!TextUtils.isEmpty(format)) {
            // The match is exact and case-sensitive, so a value such as "text/plain;
            // charset=utf-8" falls to the default icon.
            switch (format) {
                case "application/pdf":
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_pdf);
                    break;
                case "text/plain":
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_txt);
                    break;
                case "application/msword":
                // The older binary type and the OOXML type of each office format share one icon.
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_doc);
                    break;
                case "application/vnd.ms-excel":
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_xls);
                    break;
                case "application/vnd.ms-powerpoint":
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_ppt);
                    break;
                default:
                    iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_others);
            }
        } else {
            iconLayout.setBackgroundResource(R.drawable.wchat_ic_file_others);
        }
        //设置名称
        String name=fileMsg.originalFileName;
        fileNameView.setText(name);
        //设置大小
        long size=fileMsg.size;
        // Turning the raw byte count into readable text is left to FileUtil.formatFileSize.
        fileSizeView.setText(FileUtil.formatFileSize(size));
    }

    /**
     * The status is read from imMessage rather than the fileMsg field, and nothing happens unless
     * both the retry view and the progress view exist; sendingBar is ignored.
     */
    @Override
    public void updateUIBySendStatus(ImageView retryImgView, ProgressBar sendingBar) {
        // A failed status shows the failed icon, a sending one the pause icon with the progress
        // overlay, and any other status hides both.
        if (retryImgView != null && progressView != null) {
            IMFileMsg fileMsg = (IMFileMsg) imMessage;
            switch (fileMsg.message.getSendStatus()) {
                case Message.SEND_STATUS_FAILED:
                    retryImgView.setVisibility(View.VISIBLE);
                    retryImgView.setImageResource(R.drawable.gmacs_ic_failed);
                    retryImgView.setOnClickListener(this);
                    progressView.setState(0);
                    progressBgLayout.setVisibility(View.GONE);
                    break;
                case Message.SEND_STATUS_SENDING:
                    retryImgView.setVisibility(View.VISIBLE);
                    retryImgView.setImageResource(R.drawable.gmacs_ic_pause);
                    retryImgView.setOnClickListener(this);
                    progressView.setState(1);
                    // The overlay jumps straight to sendProgress here, while the animated variant
                    // below eases toward it with smoothToPercent.
                    progressView.setPercent(fileMsg.sendProgress);
                    progressBgLayout.setVisibility(View.VISIBLE);
                    retryImgView.setVisibility(View.VISIBLE);
                    break;
                default:
                    retryImgView.setVisibility(View.GONE);
                    progressView.setState(0);
                    progressBgLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void updateUIBySendStatusWithAnimation(IMMessage message,ImageView retryImgView, ProgressBar sendingBar) {
        // The new message is adopted first, so the status switch below reads the message passed
        // in.
        if (message != imMessage) {
            imMessage = message;
        }
        // The guard reads isSentBySelf from the fileMsg field bound earlier, not from the message
        // just passed in, so incoming files never get the overlay; retryImgView is used without a
        // null check.
        if (fileMsg.message.isSentBySelf&&progressBgLayout!=null) {
            IMFileMsg fileMsg = (IMFileMsg) imMessage;
            switch (fileMsg.message.getSendStatus()) {
                case Message.SEND_STATUS_FAILED:
                    retryImgView.setVisibility(View.VISIBLE);
                    retryImgView.setImageResource(R.drawable.gmacs_ic_failed);
                    retryImgView.setOnClickListener(this);
                    progressBgLayout.setVisibility(View.GONE);
                    progressView.setState(0);
                    break;
                case Message.SEND_STATUS_SENDING:
                    retryImgView.setVisibility(View.VISIBLE);
                    retryImgView.setImageResource(R.drawable.gmacs_ic_pause);
                    retryImgView.setOnClickListener(this);
                    progressBgLayout.setVisibility(View.VISIBLE);
                    progressView.setState(1);
                    progressView.smoothToPercent(fileMsg.sendProgress,null);

                    // Shows progress as "sent/total". For example, with size 2048 and sendProgress
                    // 0.5 the first part is 2048*0.5/1024 = 1.0, followed by "/" and the formatted
                    // total; String.format uses the default locale, so the decimal mark can be a
                    // comma.
                    fileSizeView.setText(String.format("%.1f", ((float)fileMsg.size*fileMsg.sendProgress)/1024) + "/" + FileUtil.formatFileSize(fileMsg.size));

                    retryImgView.setVisibility(View.VISIBLE);
                    break;
                // A successful send animates to the final progress and hides the overlay only when
                // the animation finishes. The status button is left as it was.
                case Message.SEND_STATUS_SUCCESS:
                    progressView.smoothToPercent(fileMsg.sendProgress, new ProgressView.AnimListener() {
                        @Override
                        public void onAnimationFinish() {
                            progressBgLayout.setVisibility(View.GONE);
                        }
                    });
                    // The same sent/total text is written with the final progress value.
                    fileSizeView.setText(String.format("%.1f", ((float)fileMsg.size*fileMsg.sendProgress)/1024) + "/" + FileUtil.formatFileSize(fileMsg.size));
                    break;
                default:
                    // Any other status hides the status button and the overlay and resets the
                    // progress view.
                    retryImgView.setVisibility(View.GONE);
                    progressView.setState(0);
                    progressBgLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
