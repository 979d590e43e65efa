/*
 * The constructor inflates the bar, finds its views and routes their clicks to onClick, which
 * dispatches by view id. The panels share one FrameLayout: showPanel makes a single child visible
 * and hides the keyboard, while hidePanels hides the container and the latest-photo hint. Any
 * change to the text, the voice mode or sendMoreEnable runs updateSendButton, which decides
 * between the send button and the more button. Everything that leaves the bar goes through the
 * SendMoreLayoutListener; it may be unset, so each call checks it first. quoteContent is attached
 * to the next text sent and cleared once that text is sent.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.bean.AiToolsBean;
import com.android.gmacs.emoji.FaceManager;
import com.android.gmacs.logic.IGroupMemberDelegate;
import com.android.gmacs.sound.SoundRecord;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ImageUtil;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's input bar: text (with emojis and @ mentions in groups) or hold-to-talk voice,
 * and below it one panel at a time: emojis, the "more" items, recent pictures to send, or AI quick
 * replies. A quoted message shows above the input until the text is sent.
 */
public class SendMsgLayout extends LinearLayout implements View.OnClickListener {

    /**
     * What the input bar asks of the chat screen.
     */
    public interface SendMoreLayoutListener extends FaceManager.RecentEmojiStore {
        void onSendTextMsg(String text, String extendInfo, ImQuoteContent quoteContent);

        void onSendAudioMsg(String audioPath, int audioDuration, String extendInfo);

        void onSendImageMsg(boolean isRaw, List<String> imagePaths);

        void onOpenAlubm();

        void onOpenCamera();

        /**
         * The newest picture of the album was tapped in the hint above the more panel.
         */
        void onScanLatestPhotoInAlbum(String latestAlbumPath);

        void onRequestPermissions(RequestPermissionsCallBack callBack);

        /**
         * A panel is about to replace the keyboard: keep the message list's height.
         */
        void fixChatContentHeight();

        void onStopScroll();

        void onFocusToLatestMessage();

        /**
         * The switch to a public account's menu was tapped.
         */
        void onPublicAccountMenuClick();
    }

    public interface RequestPermissionsCallBack {
        void done(boolean granted);
    }

    /**
     * Actions on an AI quick reply: send it, or copy it into the input. userInput is the reply's
     * log key for the report.
     */
    public interface QuickReplyListener {
        void onSend(String dataText, String userInput);

        void onCopy(String dataText, String userInput);
    }

    /**
     * Upper bound on the age, in seconds, of a picture offered by showLatestPhotoHint.
     */
    private static final long LATEST_PHOTO_SECONDS = 60;

    /**
     * Public; a tap on it is forwarded to onPublicAccountMenuClick.
     */
    public ImageView publicAccountMenuSwitch;
    /**
     * Whether the soft keyboard shows; the chat screen keeps this up to date from its layout.
     */
    public boolean inputSoftShowing;

    /**
     * The text input; it also keeps @ mentions, which getAtInfo and insertAtText reach through it.
     */
    private AtEditText editText;
    private TextView recordVoiceView;
    private ImageView voiceSwitch;
    private ImageView emojiButton;
    private ImageView moreButton;
    private TextView sendButton;
    /**
     * Shown by showQuoteContent, and hidden again after a send or a tap on the close button.
     */
    private View quoteBar;
    private TextView quoteText;
    private LinearLayout quickFuncView;
    private View quickFuncScroll;
    private LinearLayout quickMsgView;
    private View quickMsgScroll;
    private FrameLayout panels;
    /**
     * Left empty until the emoji panel first opens; toggleEmoji fills it once.
     */
    private FrameLayout emojiContainer;
    private SendMoreLayout sendMoreLayout;
    private SendImageLayout sendImageLayout;
    private LinearLayout quickReplyLayout;
    private TextView latestPhotoHint;

    /**
     * May be null; every call through it is guarded.
     */
    private SendMoreLayoutListener listener;
    private QuickReplyListener quickReplyListener;
    private SoundRecord record;
    private IGroupMemberDelegate groupMemberDelegate;
    /**
     * Set by showQuoteContent, passed along with the next sent text, then cleared by sending or by
     * the close button.
     */
    private ImQuoteContent quoteContent;
    /**
     * True while the hold-to-talk view replaces the input; updateSendButton and canShowInput both
     * read it.
     */
    private boolean voiceMode;
    /**
     * Read when a quick-message chip is tapped, so changing it also affects chips that are already
     * built.
     */
    private boolean justPutQuickMsgToInput;
    /**
     * When false, the send button stays visible even without text and the more button never shows.
     */
    private boolean sendMoreEnable = true;
    /**
     * Path of the picture last offered, so the same picture is not offered twice.
     */
    private String shownLatestPhoto;

    public SendMsgLayout(Context context) {
        this(context, null);
    }

    public SendMsgLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaches the inflated views to this layout; the findViewById calls below depend on that.
        LayoutInflater.from(context).inflate(R.layout.gmacs_send_msg_layout, this, true);
        publicAccountMenuSwitch = findViewById(R.id.iv_public_account_menu_switch);
        editText = findViewById(R.id.et_send_msg);
        recordVoiceView = findViewById(R.id.tv_record_voice);
        voiceSwitch = findViewById(R.id.iv_send_voice);
        emojiButton = findViewById(R.id.iv_send_emoji);
        moreButton = findViewById(R.id.iv_send_more);
        sendButton = findViewById(R.id.tv_send);
        quoteBar = findViewById(R.id.ll_quote_bar);
        quoteText = findViewById(R.id.tv_quote_content);
        quickFuncView = findViewById(R.id.ll_quick_func);
        quickFuncScroll = findViewById(R.id.hs_quick_func);
        quickMsgView = findViewById(R.id.ll_quick_msg);
        quickMsgScroll = findViewById(R.id.hs_quick_msg);
        panels = findViewById(R.id.fl_send_panels);
        emojiContainer = findViewById(R.id.fl_emoji);
        sendMoreLayout = findViewById(R.id.send_more_layout);
        sendImageLayout = findViewById(R.id.send_image_layout);
        quickReplyLayout = findViewById(R.id.ll_quick_reply);
        latestPhotoHint = findViewById(R.id.tv_latest_photo);

        voiceSwitch.setOnClickListener(this);
        publicAccountMenuSwitch.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        latestPhotoHint.setOnClickListener(this);
        findViewById(R.id.iv_quote_close).setOnClickListener(this);
        // Tapping the input closes any open panel (see onClick).
        editText.setOnClickListener(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates send versus more after every edit, including setText calls made in
                // code.
                updateSendButton();
            }
        });
        sendImageLayout.setSendImageCallback(new SendImageLayout.SendImageCallback() {
            @Override
            public void openAlbum() {
                if (listener != null) {
                    listener.onOpenAlubm();
                }
            }

            @Override
            public void sendImage(final boolean perfect, final List<String> orgPaths) {
                // Posted rather than called directly, so onSendImageMsg runs later on the UI
                // thread, and listener is read at that moment.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSendImageMsg(perfect, orgPaths);
                        }
                    }
                });
            }

            @Override
            public void openCamera() {
                if (listener != null) {
                    listener.onOpenCamera();
                }
            }
        });
        // Sets the starting state: with empty text the more button shows, unless sendMoreEnable is
        // false.
        updateSendButton();
    }

    public void setSendMoreLayoutListener(SendMoreLayoutListener listener) {
        this.listener = listener;
    }

    public void setQuickReplyListener(QuickReplyListener listener) {
        this.quickReplyListener = listener;
    }

    public void setRichEditTextListener(AtEditText.RichEditTextListener listener) {
        editText.setRichEditTextListener(listener);
    }

    public void setIGroupMemberDelegate(IGroupMemberDelegate delegate) {
        this.groupMemberDelegate = delegate;
    }

    public void registerOnMoreItemClick(SendMoreLayout.OnMoreItemClickListener listener) {
        sendMoreLayout.registerOnMoreItemClick(listener);
    }

    public void unRegisterOnMoreItemClick(SendMoreLayout.OnMoreItemClickListener listener) {
        sendMoreLayout.unRegisterOnMoreItemClick(listener);
    }

    public void setSendMoreItemResources(List<Integer> icons, List<String> texts) {
        sendMoreLayout.setItems(icons, texts);
    }

    /**
     * Sends recorded voice messages through the listener.
     */
    public void setRecord(SoundRecord record) {
        this.record = record;
        // record must be non-null. A finished recording is sent with an empty extendInfo; a
        // dropped one is ignored.
        record.setRecordListener(new SoundRecord.RecordListener() {
            @Override
            public void onRecordFinished(String path, int seconds) {
                if (listener != null) {
                    listener.onSendAudioMsg(path, seconds, "");
                }
            }

            @Override
            public void onRecordDropped(boolean tooShort) {
            }
        });
    }

    public View getRecordVoice() {
        return recordVoiceView;
    }

    public void stopRecord() {
        // Does nothing unless a recording is in progress.
        if (record != null && record.isRecording()) {
            record.stopRecord(false);
        }
    }

    /**
     * Reloads the pictures shown in the recent-pictures panel.
     */
    public void setMediaDirectories() {
        sendImageLayout.updateMediaDirectories();
    }

    public void setAtSwitch(boolean enabled) {
        editText.setAtEnabled(enabled);
    }

    public void setSendAudioEnable(boolean enable) {
        voiceSwitch.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setSendEmojiEnable(boolean enable) {
        emojiButton.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setSendMoreEnable(boolean enable) {
        // Applied at once, so the buttons change without waiting for an edit.
        sendMoreEnable = enable;
        updateSendButton();
    }

    public String getMsgEditText() {
        // Never returns null; returns "" when the input has no Editable.
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    public void setMsgEditText(String text) {
        editText.setText(text == null ? "" : text);
        // Puts the cursor after the new text.
        editText.setSelection(editText.getText().length());
    }

    public Message.AtInfo[] getAtInfo() {
        return editText.getAtInfo();
    }

    /**
     * Adds a mention of a member; fromAtKey: the "@" typed before is replaced.
     */
    public void insertAtText(boolean fromAtKey, String showName, String userId, int userSource, String realName) {
        // An empty userId inserts nothing and leaves the keyboard as it was.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        editText.insertAt(fromAtKey, showName, userId, userSource, realName);
        // Also closes any open panel, through showInputSoft.
        showInputSoft();
    }

    public void appendText(CharSequence text, Message.AtInfo[] atInfos) {
        // Switches out of voice mode first so the appended text can be seen; this also opens the
        // keyboard.
        switchSendText(true);
        editText.appendWithAt(text, atInfos);
    }

    public void showQuoteContent(ImQuoteContent content) {
        quoteContent = content;
        // content must be non-null; a missing quoted message shows as empty text.
        String quoted = content.quotedContent != null ? content.quotedContent.getPlainText() : "";
        // With show name N and text hi the bar reads "N：hi" (full-width colon); without a name it
        // reads just "hi".
        quoteText.setText(TextUtils.isEmpty(content.quotedUserShowName) ? quoted : content.quotedUserShowName + "：" + quoted);
        quoteBar.setVisibility(VISIBLE);
        switchSendText(true);
    }

    /**
     * Back to the text input; showKeyboard also opens the keyboard.
     */
    public void switchSendText(boolean showKeyboard) {
        // Cleared before updateSendButton so the send button reflects the current text again.
        voiceMode = false;
        editText.setVisibility(VISIBLE);
        recordVoiceView.setVisibility(GONE);
        voiceSwitch.setImageResource(R.drawable.gmacs_ic_input_voice);
        updateSendButton();
        if (showKeyboard) {
            showInputSoft();
        }
    }

    private void switchSendVoice() {
        voiceMode = true;
        // Closes panels and the keyboard; updateSendButton then hides send, since hasText is
        // always false in voice mode.
        hidePanels();
        hideInputSoft();
        editText.setVisibility(GONE);
        recordVoiceView.setVisibility(VISIBLE);
        voiceSwitch.setImageResource(R.drawable.gmacs_ic_input_keyboard);
        updateSendButton();
    }

    /**
     * Whether dragging the list may open the keyboard: the text input shows and no panel is open.
     */
    public boolean canShowInput() {
        // isShown also requires every ancestor to be visible.
        return !voiceMode && isShown() && panels.getVisibility() != VISIBLE;
    }

    public void showInputSoft() {
        // Panels close first so a panel and the keyboard never show together. The flag is set
        // without waiting for the keyboard to appear.
        hidePanels();
        editText.requestFocus();
        GmacsUtils.showSoftInputMethod(editText);
        inputSoftShowing = true;
    }

    public void hideInputSoft() {
        GmacsUtils.hideSoftInputMethod(editText);
        inputSoftShowing = false;
    }

    public void collapseMoreAndInputMethod() {
        hidePanels();
        hideInputSoft();
    }

    /**
     * Closes the open panel; false when none was open (the screen may close).
     */
    public boolean onBackPress() {
        // Only the panels are handled here; an open keyboard still returns false.
        if (panels.getVisibility() == VISIBLE) {
            hidePanels();
            return true;
        }
        return false;
    }

    public void setQuickFuncViewVisible(boolean visible) {
        quickFuncScroll.setVisibility(visible ? VISIBLE : GONE);
    }

    public void addFuncToQuickFuncView(String text, View.OnClickListener listener) {
        // Chips are only ever appended, so repeated calls add more.
        quickFuncView.addView(chip(text, listener));
    }

    /**
     * Ready-made messages above the input; a tap sends one (or puts it into the input, see
     * setJustPutQuickMsgToInput). null hides them.
     */
    public void initQuickMsgView(String[] contents) {
        // Removes the old chips so a new call replaces them.
        quickMsgView.removeAllViews();
        if (contents == null || contents.length == 0) {
            quickMsgScroll.setVisibility(GONE);
            return;
        }
        for (final String content : contents) {
            quickMsgView.addView(chip(content, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (justPutQuickMsgToInput) {
                        setMsgEditText(content);
                    } else if (listener != null) {
                        // Quick messages go out without the pending quote, which stays for the
                        // next typed text.
                        listener.onSendTextMsg(content, "", null);
                    }
                }
            }));
        }
        quickMsgScroll.setVisibility(VISIBLE);
    }

    public void setJustPutQuickMsgToInput(boolean justPut) {
        justPutQuickMsgToInput = justPut;
    }

    /**
     * Shows the AI quick replies, each with "send" and "copy to input".
     */
    public void showQuickReply(List<AiToolsBean> replies) {
        // replies must be non-null; the new list replaces the old one, and the panel then opens.
        quickReplyLayout.removeAllViews();
        for (final AiToolsBean reply : replies) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setPadding(GmacsUtils.dipToPixel(12), GmacsUtils.dipToPixel(8), GmacsUtils.dipToPixel(12), GmacsUtils.dipToPixel(8));
            TextView text = new TextView(getContext());
            text.setText(reply.text);
            text.setTextColor(Color.parseColor("#333333"));
            // Zero width with weight 1 lets the text fill the space left over, keeping the two
            // chips at the right.
            row.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(chip("发送", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quickReplyListener != null) {
                        quickReplyListener.onSend(reply.text, reply.qaLog);
                    }
                }
            }));
            row.addView(chip("复制", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quickReplyListener != null) {
                        quickReplyListener.onCopy(reply.text, reply.qaLog);
                    }
                }
            }));
            quickReplyLayout.addView(row);
        }
        showPanel(quickReplyLayout);
    }

    public void exitQuickReply() {
        // The replies are always cleared. Panels close only when quick reply is the child still
        // marked visible, so another panel that is open stays open.
        quickReplyLayout.removeAllViews();
        if (quickReplyLayout.getVisibility() == VISIBLE) {
            hidePanels();
        }
    }

    /**
     * Opens the recent-pictures panel.
     */
    public void showMiniImg() {
        // The panel becomes visible before sendImageLayout.show is called.
        showPanel(sendImageLayout);
        sendImageLayout.show();
    }

    private TextView chip(String text, View.OnClickListener listener) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        chip.setTextColor(Color.parseColor("#3478F6"));
        chip.setPadding(GmacsUtils.dipToPixel(10), GmacsUtils.dipToPixel(5), GmacsUtils.dipToPixel(10), GmacsUtils.dipToPixel(5));
        chip.setOnClickListener(listener);
        return chip;
    }

    private void updateSendButton() {
        // Text is trimmed, so whitespace alone counts as empty; in voice mode hasText is always
        // false.
        boolean hasText = !voiceMode && editText.getText() != null && editText.getText().toString().trim().length() > 0;
        // Exactly one of send and more shows: send when there is text or when sendMoreEnable is
        // false, otherwise more.
        sendButton.setVisibility(hasText || !sendMoreEnable ? VISIBLE : GONE);
        moreButton.setVisibility(hasText || !sendMoreEnable ? GONE : VISIBLE);
    }

    private void showPanel(View panel) {
        if (listener != null) {
            // Called before the keyboard hides.
            listener.onStopScroll();
            // Read before hideInputSoft clears the flag; the height call is made only when the
            // keyboard was actually up.
            if (inputSoftShowing) {
                listener.fixChatContentHeight();
            }
        }
        hideInputSoft();
        // Every other child is set to GONE, so only the chosen panel shows in the container.
        for (int i = 0; i < panels.getChildCount(); i++) {
            View child = panels.getChildAt(i);
            child.setVisibility(child == panel ? VISIBLE : GONE);
        }
        panels.setVisibility(VISIBLE);
        if (listener != null) {
            // Runs after the container appears, so the list moves to the newest message with the
            // panel in place.
            listener.onFocusToLatestMessage();
        }
    }

    private void hidePanels() {
        // Children keep their own visibility, which is why isPanelShown checks both the container
        // and the child.
        panels.setVisibility(GONE);
        latestPhotoHint.setVisibility(GONE);
    }

    private boolean isPanelShown(View panel) {
        return panels.getVisibility() == VISIBLE && panel.getVisibility() == VISIBLE;
    }

    private void toggleEmoji() {
        // A second tap on the same button swaps the open panel for the keyboard.
        if (isPanelShown(emojiContainer)) {
            showInputSoft();
            return;
        }
        // The emoji view is built on the first open and reused afterwards.
        if (emojiContainer.getChildCount() == 0) {
            emojiContainer.addView(FaceManager.getInstance().createEmojiLayout(getContext(), editText, listener));
        }
        // Leaves voice mode without opening the keyboard, because the panel is about to take its
        // place.
        switchSendText(false);
        showPanel(emojiContainer);
    }

    private void toggleMore() {
        if (isPanelShown(sendMoreLayout)) {
            showInputSoft();
            return;
        }
        showPanel(sendMoreLayout);
        // Runs after showPanel; hidePanels is what hides the hint again.
        showLatestPhotoHint();
    }

    /**
     * Offers a picture taken in the last minute, once per picture.
     */
    private void showLatestPhotoHint() {
        Pair<Long, String> latest = ImageUtil.getLatestPhoto(getContext());
        // Skipped when there is no picture, no path, or a path already offered.
        if (latest == null || latest.second == null || latest.second.equals(shownLatestPhoto)) {
            return;
        }
        // Treats latest.first as epoch seconds: with the clock at 1000 and the photo at 950, the
        // age is 50 and the hint shows; an age of 70, or a negative age, shows nothing.
        long ageSeconds = System.currentTimeMillis() / 1000 - latest.first;
        if (ageSeconds >= 0 && ageSeconds <= LATEST_PHOTO_SECONDS) {
            shownLatestPhoto = latest.second;
            // The tag carries the path to the tv_latest_photo branch of onClick.
            latestPhotoHint.setTag(latest.second);
            latestPhotoHint.setVisibility(VISIBLE);
        }
    }

    private void sendText() {
        String text = getMsgEditText();
        // Whitespace-only text, or no listener, sends nothing and keeps the input as it is.
        if (text.trim().length() == 0 || listener == null) {
            return;
        }
        // The text is sent untrimmed, together with any pending quote.
        listener.onSendTextMsg(text, "", quoteContent);
        // Clearing the input fires afterTextChanged, which brings the more button back.
        editText.setText("");
        quoteContent = null;
        quoteBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_send) {
            sendText();
        } else if (id == R.id.iv_send_emoji) {
            toggleEmoji();
        } else if (id == R.id.iv_send_more) {
            toggleMore();
        } else if (id == R.id.iv_quote_close) {
            quoteContent = null;
            quoteBar.setVisibility(GONE);
        } else if (id == R.id.et_send_msg) {
            hidePanels();
        } else if (id == R.id.tv_latest_photo) {
            // The hint hides before the callback, and a missing tag sends nothing.
            latestPhotoHint.setVisibility(GONE);
            if (listener != null && v.getTag() != null) {
                listener.onScanLatestPhotoInAlbum((String) v.getTag());
            }
        } else if (id == R.id.iv_public_account_menu_switch) {
            if (listener != null) {
                listener.onPublicAccountMenuClick();
            }
        } else if (id == R.id.iv_send_voice) {
            // From voice mode, the bar returns to text with the keyboard. Otherwise it switches to
            // voice only after the listener grants permission, or directly when there is no
            // listener.
            if (voiceMode) {
                switchSendText(true);
                updateSendButton();
            } else if (listener != null) {
                listener.onRequestPermissions(new RequestPermissionsCallBack() {
                    @Override
                    public void done(boolean granted) {
                        if (granted) {
                            switchSendVoice();
                        }
                    }
                });
            } else {
                switchSendVoice();
            }
        }
    }
}
