/*
 * Shows a video message as a sized thumbnail with its duration and, during upload, a progress ring
 * with a pause or retry button. Binding scales the thumbnail within fixed bounds and chooses a
 * local or a remote image. A tap opens the player with sound after hiding the keyboard, and the
 * "静音播放" long-press action opens it muted. The send-status button stops a running upload or
 * resumes a failed one, while the status methods swap its icon and drive the progress view. Player
 * launches are debounced through lastClickTime.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.android.gmacs.widget.ProgressView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;

public class IMVideoMsgView extends IMMessageView {
    /**
     * Typed copy of imMessage, taken at binding; onClick and openVideoPlayer use it.
     */
    private IMVideoMsg videoMsg;
    /**
     * Index passed to the player as "clientIndex"; callers set it through setClientIndex.
     */
    private int clientIndex;
    /**
     * Whether the next player launch is muted: a plain tap sets it false and the mute action sets
     * it true just before opening.
     */
    private boolean muted;
    private long lastClickTime;

    private NetworkImageView thumbnailView;
    private ProgressView progressView;
    private TextView durationView;


    /**
     * These sizes are read from resources when the class loads, so UIKitEnvi.appContext must be
     * set before this class is first used.
     */
    public static final int maxThumbnailWidth = UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_video_msg_width);
    public static final int maxThumbnailHeight = UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_video_msg_height);
    public static final int minThumbnailSize =
            UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_video_min_size);

    /**
     * Always reports the action as handled; the mute action runs only when the parent class did
     * not handle it.
     */
    @Override
    protected boolean handleAction(String action) {
        if (!super.handleAction(action)) {
            if (TextUtils.equals(action, "静音播放")) {
                muted = true;
                openVideoPlayer();
            }
        }
        return true;
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> actionArray = new ArrayList<>();
        actionArray.add(new MsgLongClickAction("静音播放", R.drawable.wchat_icon_msg_long_click_mute));
        // The mute entry always comes first, followed by the message's standard actions.
        actionArray.addAll(getLongClickActions(imMessage));
        return actionArray;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup, int parentWidth) {
        if (sentBySelf) {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_right_video, viewGroup, false);
        } else {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_left_video, viewGroup, false);
        }
        // When a listener exists, the soft keyboard is hidden first and the player opens from that
        // runnable.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = false;
                if (messageListener != null) {
                    messageListener.onHideInputSoft(new Runnable() {
                        @Override
                        public void run() {
                            openVideoPlayer();
                        }
                    });
                } else {
                    openVideoPlayer();
                }
            }
        });
        thumbnailView = view.findViewById(R.id.pic);
        progressView = view.findViewById(R.id.progress_view);
        durationView = view.findViewById(R.id.video_duration);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the send-status button is handled here. A failed send gets a fresh upload listener
        // and resumes, a sending one is stopped, and the icon is then refreshed from the new
        // status.
        if (v.getId() == R.id.send_failed) {
            if (imMessage.message.isMsgSendFailed()) {
                videoMsg.setUploadListener(new MessageLogic(chat.getWChatClient()));
                chat.getWChatClient().getMessageManager().resumeSendingMessage(imMessage.message, null);
            } else if (imMessage.message.isMsgSending()) {
                chat.getWChatClient().getMessageManager().stopSendingMessage(imMessage.message);
            }
            updateUIBySendStatus((ImageView) v, null);
        }
    }

    /**
     * 设置视频的索引，播放时随 Intent 一并传出
     */
    public void setClientIndex(int clientIndex) {
        this.clientIndex = clientIndex;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        videoMsg = (IMVideoMsg) this.imMessage;
        // The thumbnail is scaled to fit between the minimum size and the maximum width and
        // height. The result sets both the layout params and the requested image size.
        int[] sizes = ImageUtil.getScaleSize(videoMsg.getThumbnailWidth(), videoMsg.getThumbnailHeight(), maxThumbnailWidth,
                maxThumbnailHeight, minThumbnailSize, minThumbnailSize);
        int width = sizes[0];
        int height = sizes[1];
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
        params.width = width;
        params.height = height;
        thumbnailView.setLayoutParams(params);
        thumbnailView.setViewHeight(height).setViewWidth(width);
        //自己发送的消息，需要读取本地的图片地址
        if (videoMsg.message.isSentBySelf) {
            // Own messages prefer the local thumbnail path and fall back to the remote URL only
            // when that path is empty. Remote URLs request an image resized to height, then width.
            thumbnailView.setDefaultImageResId(R.drawable.gmacs_img_msg_default_rectangle).setErrorImageResId(R
                    .drawable.gmacs_img_msg_default_rectangle);
            String localUrl = videoMsg.getThumbnailLocalUrl();
            if (!TextUtils.isEmpty(localUrl)) {
                thumbnailView.setImageUrl(localUrl);
            } else {
                thumbnailView.setImageUrl(ImageUtil.makeUpUrl(videoMsg.getThumbnailUrl(), height, width));
            }
        } else {
            thumbnailView.setDefaultImageResId(R.drawable.gmacs_img_msg_default_rectangle).setErrorImageResId(R
                    .drawable.gmacs_img_msg_default_rectangle).setImageUrl(ImageUtil.makeUpUrl(videoMsg.getThumbnailUrl
                    (), height, width));
        }
        durationView.setText(formatDuration());
    }


    @Override
    public void updateUIBySendStatus(ImageView failButton, ProgressBar progressBar) {
        // Returns early when either view is missing; the progress bar argument is not used,
        // because progressView takes its place.
        if (failButton == null || progressView == null) {
            return;
        }
        int status = imMessage.message.getSendStatus();
        switch (status) {
            case Message.SEND_STATUS_FAILED:
                failButton.setVisibility(View.VISIBLE);
                failButton.setImageResource(R.drawable.gmacs_ic_failed);
                failButton.setOnClickListener(this);
                //重发按钮下的进度条状态也变为不可见
                progressView.setState(0);
                break;
            case Message.SEND_STATUS_SENDING:
                failButton.setVisibility(View.VISIBLE);
                failButton.setImageResource(R.drawable.gmacs_ic_pause);
                failButton.setOnClickListener(this);
                progressView.setState(1);
                // While sending, the pause icon shows and the ring jumps straight to the current
                // progress.
                progressView.setPercent(((IMVideoMsg) imMessage).getSendProgress());
                break;
            default:
                progressView.setState(0);
                failButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void updateUIBySendStatusWithAnimation(IMMessage imMessage, final ImageView failButton, final ProgressBar progressBar) {
        if (failButton == null) {
            return;
        }
        if (imMessage != this.imMessage) {
            // Adopts the passed message as this view's message before reading its status, so later
            // clicks act on it.
            this.imMessage = imMessage;
        }
        int status = this.imMessage.message.getSendStatus();
        switch (status) {
            case Message.SEND_STATUS_FAILED:
                failButton.setVisibility(View.VISIBLE);
                failButton.setImageResource(R.drawable.gmacs_ic_failed);
                failButton.setOnClickListener(this);
                progressView.setState(0);
                break;
            case Message.SEND_STATUS_SUCCESS:
                // On success the ring animates to the final progress, and only then is it hidden
                // along with the button.
                progressView.smoothToPercent(((IMVideoMsg) this.imMessage).getSendProgress(), new ProgressView.AnimListener() {
                    @Override
                    public void onAnimationFinish() {
                        progressView.setState(0);
                        failButton.setVisibility(View.GONE);
                    }
                });//渐变
                break;
            case Message.SEND_STATUS_SENDING:
                failButton.setVisibility(View.VISIBLE);
                failButton.setImageResource(R.drawable.gmacs_ic_pause);
                failButton.setOnClickListener(this);
                progressView.setState(1);
                progressView.smoothToPercent(((IMVideoMsg) this.imMessage).getSendProgress(), null);//渐变
                break;
            default:
                progressView.setState(0);
                failButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Ignores launches within 500 ms of the last one. After a launch at 1000 ms, a tap at 1400 ms
     * is dropped and one at 1600 ms opens; lastClickTime moves only on a launch. The intent
     * carries the bubble's on-screen position and size, the mute flag and the index.
     */
    private void openVideoPlayer() {
        long longTime = SystemClock.uptimeMillis();
        if (longTime - lastClickTime > 500) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Intent intent = new Intent();
            intent.putExtra("x", location[0]);
            intent.putExtra("y", location[1]);
            intent.putExtra("width", view.getWidth());
            intent.putExtra("height", view.getHeight());
            intent.putExtra("isMute", muted);
            intent.putExtra("clientIndex", clientIndex);
            super.startMediaActivity(intent, videoMsg);
            lastClickTime = longTime;
        }
    }

    /**
     * Treats the duration as seconds and pads only the seconds: 125 gives "2:05", 605 gives
     * "10:05" and 0 gives "0:00".
     */
    private String formatDuration() {
        IMVideoMsg videoMsg = (IMVideoMsg) imMessage;
        String string;
        int seconds = videoMsg.getDuration() % 60;
        int minute = videoMsg.getDuration() / 60;
        string = String.valueOf(minute) + ":" + (seconds < 10 ? "0" + seconds : seconds);
        return string;
    }
}
