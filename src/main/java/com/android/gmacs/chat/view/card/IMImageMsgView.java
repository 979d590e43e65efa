/*
 * Shows an image message scaled into fixed bounds. Its own messages load from the local file when
 * there is one, and everything else loads from a sized server URL. The status area shows a failure
 * icon or an upload percentage, the long-click menu gains a quote action once the send succeeds,
 * and a tap opens the media preview with the thumbnail's screen bounds. A short lock keeps rapid
 * taps from opening several previews.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;

public class IMImageMsgView extends IMMessageView {
    /**
     * These sizes are read once, when the class initialises, so UIKitEnvi.appContext must be set
     * before the class is first used.
     */
    public static final int picWidth = UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_pic_msg_width);
    public static final int picHeight = UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_pic_msg_height);
    public static final int picMinSize = UIKitEnvi.appContext.getResources().getDimensionPixelOffset(R.dimen.im_chat_msg_pic_min_size);

    /**
     * Set while a preview is opening and cleared 500 ms later by openImagePreview.
     */
    private boolean previewLocked;
    private NetworkImageView picView;
    private TextView progressText;

    @Override
    protected boolean handleAction(String actionName) {
        // The base class handles the action first, and only if it declines is "引用" handled here;
        // the method returns true for every action name.
        if (!super.handleAction(actionName)) {
            switch (actionName) {
                case "引用":
                    ImQuoteContent quoteContent =  new ImQuoteContent();
                    quoteContent.quotedContent = imMessage;
                    quoteContent.quotedShowType = "image";
                    messageListener.onQuoteMessage(quoteContent);
                    break;
            }
        }
        return true;
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> longClickActionArray = new ArrayList<>();
        longClickActionArray.addAll(getLongClickActions(imMessage));
        // The quote entry appears only after the message has been sent successfully.
        if (imMessage != null && imMessage.message != null && imMessage.message.isMsgSendSuccess()) {
            longClickActionArray.add(new MsgLongClickAction("引用",R.drawable.wchat_icon_msg_long_click_quote));
        }
        return longClickActionArray;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup parent,int width) {
        if(sentBySelf) {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_right_picture, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_left_picture, parent, false);
        }
        picView = (NetworkImageView) view.findViewById(R.id.pic);
        progressText = (TextView) view.findViewById(R.id.tv_load_progress);
        // When a listener exists, the soft keyboard is hidden first and the preview opens from its
        // callback; otherwise it opens at once.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (messageListener != null) {
                    messageListener.onHideInputSoft(new Runnable() {
                        @Override
                        public void run() {
                            openImagePreview(view);
                        }
                    });
                } else {
                    openImagePreview(view);
                }
            }
        });
        return view;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMImageMsg imageMsg = ((IMImageMsg) this.imMessage);
        float originPicWidth = imageMsg.getWidth();
        float originPicHeight= imageMsg.getHeight();
        // The fitted size comes back as an array, read below as width at index 0 and height at
        // index 1.
        int[] tmp = ImageUtil.getScaleSize(originPicWidth, originPicHeight, picWidth, picHeight, picMinSize, picMinSize);

        int finalWidth = tmp[0];
        int finalheight = tmp[1];
        // The cast requires the picture's parent in both layouts to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picView.getLayoutParams();
        lp.width = finalWidth;
        lp.height = finalheight;
        picView.setLayoutParams(lp);

        picView.setViewHeight(finalheight).setViewWidth(finalWidth);
        if (imageMsg.message.isSentBySelf) {
            picView.setDefaultImageResId(R.drawable.gmacs_img_msg_default_rectangle)
                    .setErrorImageResId(R.drawable.gmacs_img_msg_default_rectangle);
            String localUrl=imageMsg.getLocalPath();
            // The app's own message prefers its local file; when the path is empty it falls back
            // to the network path, sized by makeUpUrl, which takes height before width.
            if (!TextUtils.isEmpty(localUrl)) {
                picView.setImageUrl(localUrl);
            } else {
                //此处本地不存在所以需要下载
                String url=imageMsg.getNetworkPath();
                picView.setImageUrl(ImageUtil.makeUpUrl(url, finalheight, finalWidth));
            }
        } else {
            // A received image always loads from its network path at the fitted size.
            picView.setDefaultImageResId(R.drawable.gmacs_img_msg_default_rectangle)
                    .setErrorImageResId(R.drawable.gmacs_img_msg_default_rectangle)
                    .setImageUrl(ImageUtil.makeUpUrl(imageMsg.getNetworkPath(), finalheight, finalWidth));
        }
    }

    @Override
    public void updateUIBySendStatus(ImageView retryImgView, ProgressBar sendingBar) {
        if (retryImgView != null && progressText != null) {
            IMImageMsg imageMsg = (IMImageMsg) imMessage;
            switch (imageMsg.message.getSendStatus()) {
                case Message.SEND_STATUS_FAILED:
                    retryImgView.setVisibility(View.VISIBLE);
                    retryImgView.setImageResource(R.drawable.gmacs_ic_failed);
                    retryImgView.setOnClickListener(this);
                    // The message is stored as the retry view's tag alongside the click listener.
                    retryImgView.setTag(imageMsg.message);
                    progressText.setVisibility(View.GONE);
                    break;
                case Message.SEND_STATUS_SENDING:
                    // While uploading, an own image whose local path lies under the package's
                    // files/face/ folder shows no percentage.
                    String prefix = view.getContext().getPackageName() + "/files/face/";
                    if (imageMsg.message.isSentBySelf && imageMsg.getLocalPath() != null
                            && imageMsg.getLocalPath().contains(prefix)) {
                        progressText.setVisibility(View.GONE);
                    } else {
                        // The fraction becomes a truncated percentage. For example, 0.42 shows
                        // "42%", and 0.999 shows "99%".
                        progressText.setText((int) (imageMsg.getSendProgress() * 100)+"%");
                        progressText.setVisibility(View.VISIBLE);
                    }
                    retryImgView.setVisibility(View.GONE);
                    break;
                default:
                    progressText.setVisibility(View.GONE);
                    retryImgView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void updateUIBySendStatusWithAnimation(IMMessage message,ImageView retryImgView, ProgressBar sendingBar) {
        if (message != imMessage) {
            imMessage = message;
        }
        // No animation is played; after adopting the message, this simply reuses the plain status
        // update.
        updateUIBySendStatus(retryImgView, sendingBar);
    }

    private void openImagePreview(View sourceView) {
        // 防止短时间内重复打开预览
        if (previewLocked) {
            return;
        }
        int[] location = new int[2];
        sourceView.getLocationOnScreen(location);
        Intent previewIntent = new Intent();
        previewIntent.putExtra("x", location[0]);
        previewIntent.putExtra("y", location[1]);
        previewIntent.putExtra("width", sourceView.getWidth());
        previewIntent.putExtra("height", sourceView.getHeight());
        // The lock is set before the activity starts and released by a runnable posted on the
        // tapped view, so a second tap within 500 ms is ignored.
        previewLocked = true;
        super.startMediaActivity(previewIntent, this.imMessage);
        sourceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                previewLocked = false;
            }
        }, 500);

    }
}
