/*
 * Renders a voice message bubble whose width grows with the clip's duration and plays the clip on
 * tap through the shared SoundPlayer singleton. Binding a message either shows it as ready, when a
 * local path is known, or starts a download. The download's success and error listeners only touch
 * the view if it is still waiting for that same URL. Tapping marks a received clip as read, both
 * in memory and through MessageLogic, and starts playback. When a clip finishes, the completion
 * listener can chain into the next unread received voice message. The speaker/earpiece toggle in
 * the long-press menu is offered by getLongClickActionArray and carried out by handleAction, which
 * match each other by label text.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.chat.view.IMMessageListener;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.downloader.oneshot.Request;
import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.Response;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.audio.AudioRequest;
import com.android.gmacs.event.UpdateSpecificCardContentForMessageEvent;
import com.android.gmacs.logic.CommandLogic;
import com.android.gmacs.sound.SoundPlayer;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.GmacsDialog;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.message.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class IMAudioMsgView extends IMMessageView {

    private TextView durationText;
    private ImageView playImage;
    private View playImageLayout;
    private ImageView leftFailedImage;
    /**
     * The download currently in flight for this view. It is replaced by each downloadAudio call
     * and cancelled whenever new data is bound, so a recycled view never applies a result meant
     * for an earlier message.
     */
    private Request audioRequest;
    /**
     * These three widths are static, so every bubble shares them. They are computed once by the
     * first initView call, and -1 means not yet computed.
     */
    private static int widthPerSecond = -1;
    private static int minBubbleWidth = -1;
    private static int maxBubbleWidth = -1;

    /**
     * Each view loads its own copy of the side-specific animation. It is swapped into playImage
     * only while this message is the one SoundPlayer is playing.
     */
    private AnimationDrawable playAnimation;
    private ImageView voiceNoReadImage;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> longClickActionArrayList = new ArrayList<>();

        // The route toggle appears only when neither a wired headset nor Bluetooth SCO is active.
        // Its label reflects the current speakerphone state, so picking it flips the route, and
        // handleAction recognises it by this exact label text.
        if (!SoundPlayer.getInstance().isWiredHeadsetOn() && !SoundPlayer.getInstance().isBluetoothScoOn()) {
            longClickActionArrayList.add(new MsgLongClickAction(SoundPlayer.getInstance().isSpeakerphoneOn() ? "切换到听筒播放" : "切换到扬声器播放",
                    SoundPlayer.getInstance().isSpeakerphoneOn() ? R.drawable.wchat_icon_msg_long_click_ear : R.drawable.wchat_icon_msg_long_click_speaker));
        }

        longClickActionArrayList.addAll(getLongClickActions(imMessage));

        // Removing through the iterator avoids a ConcurrentModificationException while the forward
        // action is stripped from the shared actions.
        Iterator<MsgLongClickAction> iterator = longClickActionArrayList.iterator();
        while (iterator.hasNext()) {
            String action = iterator.next().getAction();
            if (action.equals("转发"))
                iterator.remove();
        }

        return longClickActionArrayList;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {

        if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_right_voice, parentView, false);
            playAnimation = (AnimationDrawable) parentView.getContext().getResources().
                    getDrawable(R.drawable.gmacs_anim_right_sound);
        } else {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_left_voice, parentView, false);
            playAnimation = (AnimationDrawable) parentView.getContext().getResources().
                    getDrawable(R.drawable.gmacs_anim_left_sound);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果正在通话中就不允许收听语音
                if (CommandLogic.isChatting()) {
                    // A chatting type of 2 puts 视频 into the calling message, and any other value
                    // puts 音频.
                    int wrtcChattingType = CommandLogic.getWRTCChattingType();
                    ToastUtil.showToast(v.getContext().getResources().
                            getString(R.string.calling, wrtcChattingType == 2 ? "视频" : "音频"));
                    return;
                }
                // When a chat is present, an unread received clip is marked played before playback
                // starts, and a completion listener is attached so auto-play can continue. Without
                // a chat, the clip plays with no listener, and nothing is marked or persisted.
                if (chat != null) {
                    //假如这段语音没有被读过，就把它处于已读状态
                    if (!sentBySelf && imMessage.message.getMsgPlayStatus() == 0) {
                        voiceNoReadImage.setVisibility(View.GONE);
                        imMessage.message.setMsgPlayStatus(1);
                        Message message = imMessage.message;
                        Message.MessageUserInfo otherInfo = message.getTalkOtherUserInfo();
                        new MessageLogic(chat.getWChatClient()).updatePlayStatusByLocalId(otherInfo.mUserId, otherInfo.mUserSource, message.mLocalId, 1, chat.getShopParams());
                    }
                    SoundPlayer.getInstance().startPlaying(getPlayableUrl((IMAudioMsg) imMessage), new VoiceOnCompletionListener(chat.getWChatClient(), messageListener, (IMAudioMsg) imMessage), imMessage.message.mLocalId);
                } else {
                    SoundPlayer.getInstance().startPlaying(getPlayableUrl((IMAudioMsg) imMessage), null, imMessage.message.mLocalId);
                }
                // This runs after startPlaying so the icon is checked against the player's state
                // following this request.
                updatePlayAnimation();
            }
        });

        leftFailedImage = view.findViewById(R.id.left_failed_down);
        playImage = view.findViewById(R.id.play_img);
        voiceNoReadImage = view.findViewById(R.id.voice_no_read);
        durationText = view.findViewById(R.id.duration);
        playImageLayout = view.findViewById(R.id.play_img_layout);

        // 如果还没有初始化，先初始化
        if (widthPerSecond < 0) {
            // The maximum is clamped only against the maxWidth of the first initView call, and
            // later calls reuse the stored value even if their maxWidth differs.
            if (maxBubbleWidth < 0) {
                maxBubbleWidth = view.getContext().getResources().getDimensionPixelOffset(R.dimen.im_voice_max_width);
                // 如果最大宽度大于可用宽度，则使用可用宽度，否则会显示不全
                if (maxBubbleWidth > maxWidth) {
                    maxBubbleWidth = maxWidth;
                }
            }

            if (minBubbleWidth < 0) {
                minBubbleWidth = view.getContext().getResources().getDimensionPixelOffset(R.dimen.im_voice_min_width);
            }

            // The 13 width steps are shared between the 2 to 10 second range and the 10 to 60
            // second range. For example, with a max of 260 and a min of 80, integer division gives
            // 180 / 13 = 13 px per step.
            widthPerSecond = (maxBubbleWidth - minBubbleWidth) / 13;
        }

        //初始化下载失败图标的点击事件
        initFailedImageClick();

        return view;
    }

    /**
     * Shows the failure icon in place of the duration text, so the user can tap it to retry.
     */
    private void showDownloadFailed() {
        playImage.setVisibility(View.VISIBLE);
        playImage.setTag("");
        durationText.setVisibility(View.GONE);
        if (leftFailedImage != null) {
            leftFailedImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 父类未处理时，处理长按菜单中切换听筒/扬声器播放的操作，始终返回true
     */
    @Override
    protected boolean handleAction(String action) {
        // Labels the parent does not recognise and that match neither case are still reported as
        // handled.
        if (super.handleAction(action)) {
            return true;
        } else {
            switch (action) {
                case "切换到听筒播放": {
                    SoundPlayer.getInstance().saveAndSetAudioMessageRoute(false);
                    ToastUtil.showToast("切换到听筒播放");
                    break;
                }
                case "切换到扬声器播放": {
                    SoundPlayer.getInstance().saveAndSetAudioMessageRoute(true);
                    ToastUtil.showToast("切换到扬声器播放");
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void setDataForView(IMMessage message) {
        super.setDataForView(message);
        IMAudioMsg audioMsg = (IMAudioMsg) imMessage;
        // The view may be recycled for another message, so its pending download is cancelled. The
        // listeners' isCanceled check then drops that download's result.
        if (audioRequest != null) {
            audioRequest.cancel();
        }

        // A local path takes priority. A remote URL that starts with "/" is also treated as a file
        // path. Any other URL is downloaded with showToast set to true. If both are empty, the
        // download state is left untouched.
        if (!TextUtils.isEmpty(audioMsg.mLocalUrl)) {
            showDownloaded();
        } else if (!TextUtils.isEmpty(audioMsg.mUrl)) {
            if (audioMsg.mUrl.startsWith("/")) {
                showDownloaded();
            } else {
                downloadAudio(audioMsg.mUrl, true);
            }
        }

        if (voiceNoReadImage != null) {
            if (audioMsg.message.getMsgPlayStatus() == 1) {
                voiceNoReadImage.setVisibility(View.GONE);
            } else {
                voiceNoReadImage.setVisibility(View.VISIBLE);
            }

            // The unread dot is always hidden when there is no chat, because tapping would not
            // mark the clip read in that case.
            if (chat == null) {
                voiceNoReadImage.setVisibility(View.GONE);
            }
        }

        updateBubbleWidth(audioMsg);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(audioMsg.mDuration + "秒");

    }

    /**
     * This is static so VoiceOnCompletionListener can call it without a view. A stored local path
     * is used only while its file still exists on disk.
     */
    private static String getPlayableUrl(IMAudioMsg audioMsg) {
        // 如果没有本地地址，说明本地没有
        // 或者本地地址不存在，可能是文件被删除，则直接读url
        if (TextUtils.isEmpty(audioMsg.mLocalUrl) ||
                !(new File(audioMsg.mLocalUrl).exists())) {
            return audioMsg.mUrl;
        }

        return audioMsg.mLocalUrl;
    }

    private void updateBubbleWidth(@NonNull IMAudioMsg audioMsg) {
        int bubbleWidth;
        // Worked example with min 80 and 13 px per step: 1 to 2 s gives 80, 5 s gives 80 + 3*13 =
        // 119, 35 s gives 80 + 8*13 + (25/10)*13 = 210, 60 s gives 249, and anything over 60 s
        // gives the maximum.
        if (audioMsg.mDuration <= 10) {
            if (audioMsg.mDuration > 0 && audioMsg.mDuration <= 2) {
                bubbleWidth = minBubbleWidth;
            } else {
                // 设置2秒的宽度，再加上剩余秒数
                bubbleWidth = minBubbleWidth + (audioMsg.mDuration - 2) * widthPerSecond;
            }
        } else if (audioMsg.mDuration <= 60) {
            // 第一个10秒的宽度 + 剩余的秒数的宽度
            bubbleWidth = minBubbleWidth + widthPerSecond * 8 + ((audioMsg.mDuration - 10) / 10) * widthPerSecond;
        } else {
            bubbleWidth = maxBubbleWidth;
        }

        // If no layout params exist yet, new ones are built using the voice bubble height
        // dimension.
        ViewGroup.LayoutParams layoutParams = playImageLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(bubbleWidth, view.getContext().getResources().getDimensionPixelOffset(R.dimen.im_voice_height));
        }

        layoutParams.width = bubbleWidth;
        playImageLayout.setLayoutParams(layoutParams);

    }

    private void showStaticPlayIcon() {
        if (sentBySelf) {
            playImage.setImageResource(R.drawable.gmacs_ic_right_sound1);
        } else {
            playImage.setImageResource(R.drawable.gmacs_ic_left_sound1);
        }
    }

    private void updatePlayAnimation() {
        // The message whose local id matches SoundPlayer's current play id gets the running
        // animation, and every other bubble shows the static first frame.
        if (SoundPlayer.getInstance().currentPlayId() == imMessage.message.mLocalId) {
            playImage.setImageDrawable(playAnimation);
            if (!playAnimation.isRunning()) {
                playAnimation.start();
            }
        } else {
            if (playAnimation.isRunning()) {
                playAnimation.stop();
            }
            showStaticPlayIcon();
        }
    }

    private void showDownloaded() {
        if (leftFailedImage != null) {
            leftFailedImage.setVisibility(View.GONE);
        }
        playImage.setVisibility(View.VISIBLE);
        updatePlayAnimation();
    }


    private void downloadAudio(final String url, final boolean showToast) {

        // Clips are cached under the app's WChat/audio cache directory, and the request reports
        // the saved local path on success.
        File fileDir = FileUtil.getCacheDir(view.getContext(), "WChat/audio");
        audioRequest = new AudioRequest(url, fileDir,
                new ErrorListener(this, url, showToast),
                new Listener(this, url));
        RequestManager.getInstance().postRequest(audioRequest);
    }

    private void initFailedImageClick() {
        if (leftFailedImage != null) {
            leftFailedImage.setVisibility(View.GONE);
            leftFailedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying from the failure icon downloads the message's remote URL again with
                    // showToast set to false.
                    final GmacsDialog.Builder dialog = new GmacsDialog.Builder(view.getContext(), GmacsDialog.Builder.MODE_TWO_BUTTON);
                    dialog.initDialog(R.string.retry_download_or_not,
                            R.string.no, R.string.yes,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    downloadAudio(((IMAudioMsg) imMessage).mUrl, false);
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
        }

    }

    /**
     * The listener is static and holds the view only weakly, so a pending download does not keep a
     * discarded view alive.
     */
    static class Listener implements Response.Listener<String> {
        WeakReference<IMAudioMsgView> viewRef;
        String url;

        Listener(IMAudioMsgView view, String url) {
            this.viewRef = new WeakReference<>(view);
            this.url = url;
        }

        @Override
        public void onResponse(final String localUrl) {
            final IMAudioMsgView view = viewRef.get();
            if (view != null) {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is applied only if this view's current request is still live
                        // and was made for the same URL. Otherwise the view has since been
                        // rebound, and the response is ignored.
                        if (view.audioRequest != null &&
                                !view.audioRequest.isCanceled()
                                && TextUtils.equals(view.audioRequest.getUrl(), url)) {
                            ((IMAudioMsg) view.imMessage).mLocalUrl = localUrl;
                            // The local path is stored on the message object itself, so later
                            // binds and getPlayableUrl find the file without downloading again.
                            view.showDownloaded();
                        }
                    }
                });
            }
        }
    }

    /**
     * The error listener applies the same weak reference and URL guard as Listener before it
     * touches the view.
     */
    static class ErrorListener implements Response.ErrorListener {
        WeakReference<IMAudioMsgView> viewRef;
        String url;
        boolean showToast;

        ErrorListener(IMAudioMsgView view, String url, boolean showToast) {
            this.viewRef = new WeakReference<>(view);
            this.url = url;
            this.showToast = showToast;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            final IMAudioMsgView view = viewRef.get();
            if (view != null) {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view.audioRequest != null &&
                                !view.audioRequest.isCanceled()
                                && TextUtils.equals(view.audioRequest.getUrl(), url)) {
                            view.showDownloadFailed();
                            if (!showToast) {
                                // The status code is appended only when a network response exists,
                                // for example "获取语音信息失败(404)". This toast appears only when
                                // showToast is false.
                                ToastUtil.showToast("获取语音信息失败(" + (error.networkResponse != null ? error.networkResponse.statusCode + ")" : ""));
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * The messages listener is held weakly, so completion does nothing once the chat UI is gone.
     * The client and the message are held strongly.
     */
    static class VoiceOnCompletionListener implements SoundPlayer.VoiceCompletion {
        private WeakReference<IMMessageListener> listenerRef;
        private IMAudioMsg audioMsg;
        private WChatClient wChatClient;

        VoiceOnCompletionListener(WChatClient wChatClient, IMMessageListener listener, IMAudioMsg audioMsg) {
            this.listenerRef = new WeakReference<>(listener);
            this.audioMsg = audioMsg;
            this.wChatClient = wChatClient;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer, final boolean autoPlay) {
            final IMMessageListener listener = listenerRef.get();
            if (listener != null) {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posts an event so the card for the message that just finished refreshes
                        // its play state.
                        EventBus.getDefault().post(new UpdateSpecificCardContentForMessageEvent(wChatClient, audioMsg.message));
                        if (autoPlay) {
                            // The chain continues only when the next message is an unread voice
                            // message received from the other side. Anything else ends auto-play.
                            IMMessage message = listener.getNextIMMessage(audioMsg);
                            if (message instanceof IMAudioMsg) {
                                final Message msg = message.message;
                                //假如这段语音没有被读过，就把它处于已读状态
                                if (!msg.isSentBySelf && msg.getMsgPlayStatus() == 0) {
                                    // audioMsg is reassigned so that the next completion
                                    // refreshes, and advances from, the clip that is about to
                                    // play.
                                    audioMsg = (IMAudioMsg) message;

                                    audioMsg.message.setMsgPlayStatus(1);
                                    Message.MessageUserInfo otherInfo = msg.getTalkOtherUserInfo();
                                    ShopParams shopParams = msg.getTalkShopParams();
                                    new MessageLogic(wChatClient).updatePlayStatusByLocalId(otherInfo.mUserId, otherInfo.mUserSource, msg.mLocalId, 1, shopParams);
                                    // The listener passes itself in, so each finished clip can
                                    // start the following one.
                                    SoundPlayer.getInstance().autoStartPlaying(getPlayableUrl(audioMsg), VoiceOnCompletionListener.this, msg.mLocalId);
                                    EventBus.getDefault().post(new UpdateSpecificCardContentForMessageEvent(wChatClient, msg));
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
