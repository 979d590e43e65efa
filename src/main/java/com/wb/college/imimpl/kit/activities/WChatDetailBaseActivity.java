/*
 * Drives one chat screen. It reads the peer and talk type from the launching intent and sets up
 * the chat view model through chatViewWrapper. It then wires the input bar, title bar,
 * public-account menu and message list to this activity. Input-bar actions come back through the
 * implemented listener interfaces and end in sendIMMsg calls on the client's message manager.
 * Results from album, camera, location, mention and remark screens arrive in onActivityResult,
 * keyed by request code. Event-bus subscribers and a command listener refresh visible rows, the
 * menu configuration and merged contacts, and each one ignores events from another client.
 */
package com.wb.college.imimpl.kit.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.android.gmacs.activity.GmacsCommonInputActivity;
import com.android.gmacs.activity.SelectForUserAtActivity;
import com.android.gmacs.album.view.WChatAlbumBrowserActivity;
import com.android.gmacs.bean.AiToolsBean;
import com.android.gmacs.bean.BatchForwardMsgModel;
import com.android.gmacs.chat.business.MessageExtend;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.chat.view.ChatScrollListener;
import com.android.gmacs.chat.view.IChatView;
import com.android.gmacs.chat.view.IChatViewWrapper;
import com.android.gmacs.chat.view.IMMessageListener;
import com.android.gmacs.chat.view.card.IMLocationMsgView;
import com.android.gmacs.chat.view.widget.AtEditText;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.chat.view.widget.MoreOptionLayout;
import com.android.gmacs.chat.view.widget.PublicAccountMenu;
import com.android.gmacs.chat.view.widget.SendMoreLayout;
import com.android.gmacs.chat.view.widget.SendMsgLayout;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.emoji.ChatEmoji;
import com.android.gmacs.emoji.EmojiManager;
import com.android.gmacs.event.KfEvent;
import com.android.gmacs.event.MessageExtendEvent;
import com.android.gmacs.event.MessageUploadingEvent;
import com.android.gmacs.event.PAFunctionConfigEvent;
import com.android.gmacs.event.UpdateSpecificCardContentForMessageEvent;
import com.android.gmacs.loading.LoadingManager;
import com.android.gmacs.logic.BangBangLogic;
import com.android.gmacs.logic.CommandLogic;
import com.android.gmacs.logic.ContactLogic;
import com.android.gmacs.logic.ExceptionMsgLogic;
import com.android.gmacs.logic.IGroupMemberDelegate;
import com.android.gmacs.logic.NotifyHelper;
import com.android.gmacs.logic.PersonShopParams;
import com.android.gmacs.logic.WRTCExtendWrapper;
import com.android.gmacs.photo.GmacsAlbumActivity;
import com.android.gmacs.photo.GmacsAlbumBrowserActivity;
import com.android.gmacs.photo.MediaUrlArrayListWrapper;
import com.android.gmacs.record.VideoModel;
import com.android.gmacs.sound.SoundPlayer;
import com.android.gmacs.sound.SoundRecord;
import com.android.gmacs.sound.SoundRecordUtil;
import com.android.gmacs.utils.FileProviderUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.GmacsConfig;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.common.gmacs.core.CommandManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.IContactManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.WithAttachment;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.msg.data.IMEvaluationCard2Msg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.clientconfig.ClientConfig;
import com.common.gmacs.parse.command.Command;
import com.common.gmacs.parse.command.EventCommand;
import com.common.gmacs.parse.command.UserMergeCommand;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.evaluation.EvaluationCard1Temporary;
import com.common.gmacs.parse.evaluation.EvaluationCard2Temporary;
import com.common.gmacs.parse.evaluation.EvaluationOption;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.MessagePair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.wb.college.imimpl.R;
import com.wb.college.imimpl.kit.delegate.WChatRVDelegateWrapper;
import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.dortefen.wchat.logic.IView;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.IChatVVCallBack;
import com.dortefen.wchat.logic.chat.vv.ILoadAnimation;
import com.dortefen.wchat.logic.talk.vm.TalkInterface;
import com.dortefen.wchat.logic.talk.vm.TalkVM;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the callbacks of the input bar, public-account menu, rich edit text, unread counter,
 * exception handling and command manager, so those components all report back into this one
 * activity. Most members read chatVV, talkVM and clientIndex, so they need a successful initChat
 * first.
 */
public class WChatDetailBaseActivity extends BaseActivity
        implements SendMoreLayout.OnMoreItemClickListener, SendMsgLayout.SendMoreLayoutListener, SendMsgLayout.QuickReplyListener,
        PublicAccountMenu.PublicAccountMenuListener, IGroupMemberDelegate, AtEditText.RichEditTextListener, TalkInterface.ITalkUnReadCallBack,
        IMMessageListener, ExceptionMsgLogic.ExceptionMsgCallback, MoreActionListener, CommandManager.OnReceivedCommandListener {

    public static final String TAG = WChatDetailBaseActivity.class.getSimpleName();
    /**
     * Built during field initialisation with this activity passed in twice. The chatVV field below
     * reads from it, so it must stay declared above chatVV because field initialisers run in
     * textual order.
     */
    public IChatViewWrapper chatViewWrapper = new WChatRVDelegateWrapper(this, this);
    /**
     * Set and bound in initChat. It is unbound while multi-select mode is active, bound again when
     * that mode ends, and unbound in onDestroy.
     */
    public TalkVM talkVM;
    public SendMsgLayout sendMsgLayout;
    public PublicAccountMenu publicAccountMenu;
    /**
     * Copied from the client config in initChat and may be null when no config exists.
     * requestOpenCamera looks for the substring video in it to choose photo capture over video
     * capture.
     */
    public String hiddenEntrance;
    public TitleBar titleBar;
    /**
     * Absolute path of the file the photo camera writes to. requestOpenCamera sets it, the
     * instance state saves and restores it, and the 306 and 3061 results read it.
     */
    public String picturePath;
    /**
     * Created only when the device supports the proximity screen-off level. It is not reference
     * counted, so one release undoes any number of acquires.
     */
    public PowerManager.WakeLock wakeLock;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * True while the sensor reports something close during audio playback. onStop leaves playback
     * running while this is set.
     */
    public boolean nearEar;
    public SensorEventListener sensorEventListener;
    public TextView reminderBar;
    /**
     * Created in initChat with this activity as its callback. Failed sends are handed to it from
     * onSendMessageResult.
     */
    public ExceptionMsgLogic exceptionMsgLogic;
    public IChatView chatView;
    /**
     * The evaluation card whose remark is being edited. openInputActivity sets it, and the 307
     * result writes the entered text back into it.
     */
    public IMMessage evaluationMsg;
    public LinearLayout resizeLayout;
    public RelativeLayout contentLayout;
    /**
     * True after fixChatContentHeight pins contentLayout to a pixel height with weight 0. The
     * layout listener clears it and restores weight 1 once the keyboard state changes.
     */
    public boolean contentHeightFixed;
    /**
     * Shop id and source from the intent. They become part of the talk key in initChat and fill a
     * built contact during a user merge; they may be null and -1.
     */
    public String otherShopId;
    public int otherShopSource;
    public LoadingManager loadingManager;
    public MoreOptionLayout moreOptionLayout;
    /**
     * Read once at construction, which works only because chatViewWrapper is initialised earlier
     * in declaration order. Later methods use this reference instead of asking the wrapper again.
     */
    public IChatVV chatVV = chatViewWrapper.getChatVV();
    public SoundRecord soundRecord = new SoundRecord();
    /**
     * Gates the drag-up gesture on the list that opens the keyboard. setSendMsgLayoutVisibility
     * forces it to false while the input bar is hidden.
     */
    public boolean shouldShowInputSoftAuto = true;
    /**
     * Index of the WChatClient this screen talks through. It comes from the intent extra
     * clientIndex, with 0 when the extra is absent.
     */
    public int clientIndex = 0;
    /**
     * True while messages are being multi-selected. It changes what the back button does and hides
     * the input bar.
     */
    public boolean moreOptionMode;
    public GmacsDialog.Builder mergeDialogBuilder;
    /**
     * Work waiting for the keyboard to close. onHideInputSoft sets it, and the layout listener
     * runs it once and clears it.
     */
    public Runnable afterHideInputSoftAction;
    /**
     * Watches resizeLayout to tell when the soft keyboard opens or closes.
     */
    public View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a change of the bottom edge matters. The adjustment is posted so it runs after
            // the current layout pass, when window positions are final.
            if (oldBottom != bottom) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustLayout();
                    }
                });
            }
        }

        // Recomputes sendMsgLayout.inputSoftShowing from where resizeLayout ends. It then reacts
        // only when that flag has flipped compared with its value before this pass.
        private void adjustLayout() {
            boolean inputSoftShowed = sendMsgLayout.inputSoftShowing;


            //触发引起重新布局是键盘弹起，还是顶部虚拟按钮出现？
            int[] loc = new int[2];
            resizeLayout.getLocationInWindow(loc);
            // The keyboard counts as showing when the layout ends above the decor bottom less the
            // navigation bar. Example: decor bottom 2340 and navigation bar 126 give a limit of
            // 2214. A layout at y 0 with height 1500 ends at 1500, which is below 2214, so the
            // keyboard is showing.
            sendMsgLayout.inputSoftShowing = loc[1] + resizeLayout.getHeight() < getWindow().getDecorView().getBottom() - UIKitEnvi.navigationBarHeight;
            // When the input bar cannot show input, each bottom change scrolls the list to the
            // newest message.
            if (!sendMsgLayout.canShowInput()) {
                chatVV.focusToLatestMessage();
            }

            // The steps below run only on a transition, not on repeated layouts with the same
            // keyboard state.
            if (inputSoftShowed != sendMsgLayout.inputSoftShowing) {
                // Undoes fixChatContentHeight. Weight 1 lets the content area stretch again now
                // that the keyboard change it was frozen for has happened.
                if (contentHeightFixed) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                    lp.weight = 1;
                    contentLayout.setLayoutParams(lp);
                    contentHeightFixed = false;
                }
                // the keyboard has just been hidden: run the action waiting for it
                if (inputSoftShowed) {
                    // Run once and cleared so that a later hide does not repeat it.
                    if (null != afterHideInputSoftAction) {
                        afterHideInputSoftAction.run();
                        afterHideInputSoftAction = null;
                    }
                }
            }
        }
    };

    /**
     * Adds an @ mention for a member picked inside the chat. The last argument is the group
     * nickname when one is set, otherwise the member's own name. Nothing happens before initView
     * has found sendMsgLayout.
     */
    public void insertAtText(@NonNull GroupMember member) {
        if (sendMsgLayout != null) {
            sendMsgLayout.insertAtText(false, member.getNameToShow(), member.getId(), member.getSource(),
                    TextUtils.isEmpty(member.getGroupNickName()) ? member.getName() : member.getGroupNickName());
        }
    }

    public GroupMember getGroupMember(String userId, int userSource) {
        return chatVV.getGroupMember(userId, userSource);
    }

    /**
     * Puts the text of a revoked message, with its @ entries, back into the input box so it can be
     * edited again.
     */
    public void editRevokedMessage(CharSequence revokeContent, Message.AtInfo[] atArr) {
        sendMsgLayout.appendText(revokeContent, atArr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        GLog.d("audio_msg", "dispatchTouchEvent=" + event.getAction());
        // Every touch in the window goes to SoundRecordUtil, together with the record-voice view,
        // before normal dispatch.
        SoundRecordUtil.dispatchTouchEvent(event, soundRecord, sendMsgLayout.getRecordVoice());
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the current account's recent emoji from the recent_emoji_list setting. The setting is
     * a JSON object keyed by user id and source joined with a bar, e.g. key u1|2 mapping to an
     * array of emoji characters. Each character is resolved through the emoji parser in stored
     * order. The method returns null when the key is missing or when parsing fails, including when
     * the stored value is not a JSON object.
     */
    public List<ChatEmoji> getRecentEmoji() {
        try {
            List<ChatEmoji> recentEmojis = new ArrayList<ChatEmoji>();
            String emojiGeneralStr = GmacsConfig.UserConfig.getParam("recent_emoji_list", "");
            JsonParser parser = new JsonParser();  //创建JSON解析器
            JsonObject object = parser.parse(emojiGeneralStr).getAsJsonObject();  //创建JsonObject对象
            if (null == object) {
                return null;
            }
            JsonArray key = object.getAsJsonArray(WChatClient.at(clientIndex).getUserId() + "|" + WChatClient.at(clientIndex).getSource());
            GLog.e(TAG, "get emoji:" + key);
            if (key == null) {
                return null;
            }
            Iterator<JsonElement> iterator = key.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String character = iterator.next().getAsString();
                    recentEmojis.add(EmojiManager.getInstance().getEmojiParser().getEmoji(character));
                }
            }
            return recentEmojis;
        } catch (Exception e) {
            String result = e.toString() + "int getRecentEmoji()";
            return null;
        }
    }

    /**
     * Writes the given list, in order, as the current account's array. The setting is rebuilt from
     * a fresh object that holds only this account's key, so the written string carries no other
     * keys. Parse and storage errors are logged and swallowed.
     */
    public void saveRecentEmoji(List<ChatEmoji> selectedEmoji) {
        for (ChatEmoji chatEmoji : selectedEmoji) {
            GLog.e(TAG, " activiyt saveRecentEmoji:" + chatEmoji.getCharacter());
        }
        try {
            String emojiGeneralStr = GmacsConfig.UserConfig.getParam("recent_emoji_list", "");
            if (!TextUtils.isEmpty(emojiGeneralStr)) {
                JsonParser parser = new JsonParser();  //创建JSON解析器
                JsonObject object = parser.parse(emojiGeneralStr).getAsJsonObject();  //创建JsonObject对象
                JsonArray key = object.getAsJsonArray(WChatClient.at(clientIndex).getUserId() + "|" + WChatClient.at(clientIndex).getSource());
                // A missing or empty array for this account removes the setting before it is
                // written again below.
                if (key == null || key.size() == 0) {
                    GmacsConfig.UserConfig.removeParam("recent_emoji_list");
                }
            }
            JsonObject emojiObject = new JsonObject();
            JsonArray emojiListArr = new JsonArray();
            for (ChatEmoji emoji : selectedEmoji) {
                String emojiText = emoji.getCharacter();
                emojiListArr.add(emojiText);
            }
            emojiObject.add(WChatClient.at(clientIndex).getUserId() + "|" + WChatClient.at(clientIndex).getSource(), emojiListArr);
            String str = emojiObject.toString();
            GmacsConfig.UserConfig.setParam("recent_emoji_list", str);
            GLog.e(TAG, "save emoji:" + str);
        } catch (Exception e) {
            GLog.e(TAG, e.toString() + "in saveRecentEmoji()");
        }
    }

    public UserInfo getOtherUserInfo() {
        return chatVV.getOtherUserInfo();
    }

    /**
     * Finds the content that follows message among the rows now on screen. Visible positions
     * become adapter indexes by subtracting the header count, e.g. first visible 3 with 1 header
     * gives index 2. Matching is by reference. The result is null when the message is not visible
     * or sits in the last visible row.
     */
    @Override
    public IMMessage getNextIMMessage(IMMessage message) {
        IView view = chatView;
        if (view != null) {
            int firstPosition = view.getFirstVisiblePosition() - chatView.getHeaderViewsCount();
            int lastPosition = chatView.getLastVisiblePosition() - chatView.getHeaderViewsCount();
            for (int index = Math.max(firstPosition, 0); index < chatVV.getCount() && index <= lastPosition; index++) {
                MessageWrapper item = chatVV.getItem(index);
                if (item != null && message == item.getMessage().getMsgContent()) {
                    int nextIndex = index + 1;
                    if (nextIndex < chatVV.getCount() && nextIndex <= lastPosition) {
                        return chatVV.getItem(nextIndex).getMessage().getMsgContent();
                    }
                }
            }
        }
        return null;
    }


    @Override
    public int getLayoutId() {
        return R.layout.im_activity_chat_detail;
    }

    /**
     * Runs setup in a fixed order: event-bus registration, the optional proximity sensor and wake
     * lock, then initChat. A failed initChat finishes the activity before anything else, and the
     * command listener is registered only after initChat succeeds.
     */
    @Override
    public void initData() {
        EventBus.getDefault().register(this);
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null && powerManager != null
                && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.android.gmacs.chat.view:wakeLock");
            this.wakeLock.setReferenceCounted(false);
            // A null sensor makes the listener below ignore every event.
            this.proximitySensor = this.sensorManager.getDefaultSensor(8);
            this.sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (proximitySensor == null) {
                        return;
                    }
                    // A reading at or beyond half the sensor's maximum range counts as far, which
                    // drops the wake lock and clears nearEar. Example: a maximum of 5 gives a
                    // threshold of 2.5, so a reading of 5 is far and 0 is near.
                    float distance = proximitySensor.getMaximumRange();
                    if (event.values[0] >= distance / 2) {
                        if (SoundPlayer.getInstance().isSpeakerphoneOn()) {
                            SoundPlayer.getInstance().setSpeakerphoneOn(true);
                        }
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        nearEar = false;
                    } else {
                        // Near readings matter only while audio plays. The first near reading
                        // moves sound off the speaker, and the held wake lock lets the proximity
                        // sensor turn the screen off.
                        if (!SoundPlayer.getInstance().isSoundPlaying()) {
                            return;
                        }

                        if (!nearEar) {
                            SoundPlayer.getInstance().setSpeakerphoneOn(false);
                        }
                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                        nearEar = true;
                    }

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
        }

        // initChat needs the views from initView, because it writes into titleBar and
        // sendMsgLayout.
        if (!initChat(getIntent())) {
            finish();
            return;
        }
        WChatClient.at(clientIndex).getCommandManager().registerOnReceivedCommandListener(this);

        boolean isLogin = GmacsConfig.ClientConfig.getParam("login_status", true);
        WChatClient wChatClient = WChatClient.at(clientIndex);
        Message.MessageUserInfo userInfo = new Message.MessageUserInfo(wChatClient.getUserId(), wChatClient.getSource());
        Message.MessageUserInfo otherUserInfo = new Message.MessageUserInfo(chatVV.getOtherId(), chatVV.getOtherSource());
        MessagePair messagePair = new MessagePair(userInfo, otherUserInfo);
        if (isLogin) {
            TalkType.isAnonymousTalk(talkVM.getTalk(wChatClient.getTalkIdBySenderTo(messagePair)));
        }


        initPublicAccountMenu();
        // Without storage read permission, the media strip in the input bar is reloaded once
        // CollegePermission reports a grant.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            CollegePermission.getInstance().requestPermissions(this, new String[]{"STORAGE"}, new GrantPermissionCallBack() {
                @Override
                public void grand() {
                    reloadMedia();
                }
            });
        }

        // Clears the system notification for this talk now that the talk is open.
        cancelNotification();
    }

    /**
     * Returns the refer string BangBangLogic holds for this self and peer pair. When that is
     * empty, it falls back to the stored talk's sessionInfo. The result can still be null or
     * empty: sendTextMsg turns null into an empty string, while onSend passes it on unchanged.
     */
    public final String getRefer() {
        String refer = BangBangLogic.getRefer(chatVV.getSelfId(), chatVV.getSelfSource(), chatVV.getOtherId(), chatVV.getOtherSource());
        if (TextUtils.isEmpty(refer)) {
            TalkOtherPair talkOtherPair = new TalkOtherPair(chatVV.getOtherId(), chatVV.getOtherSource(), chatVV.getShopParams());
            Talk talk = talkVM.getTalk(chatVV.getWChatClient().getTalkIdByOtherShop(talkOtherPair));
            if (null != talk) {
                String sessionInfo = talk.sessionInfo;
                if (!TextUtils.isEmpty(sessionInfo)) {
                    refer = sessionInfo;
                }
            }
        }
        return refer;
    }

    /**
     * Builds the extend payload with the id and both category fields set to the account source as
     * text, and with role, title, scene and url all set to the app name.
     */
    public String getWRTCExtend() {
        String selfItemId = String.valueOf(WChatClient.at(clientIndex).getSource());
        String selfItemName = UIKitEnvi.appContext.getString(R.string.app_name);
        WRTCExtendWrapper wrtcExtendWrapper = new WRTCExtendWrapper();
        wrtcExtendWrapper.setId(selfItemId);
        wrtcExtendWrapper.setCateid(selfItemId);
        wrtcExtendWrapper.setRootcateid(selfItemId);
        wrtcExtendWrapper.setRole(selfItemName);
        wrtcExtendWrapper.setTitle(selfItemName);
        wrtcExtendWrapper.setScene(selfItemName);
        wrtcExtendWrapper.setUrl(selfItemName);
        return wrtcExtendWrapper.extend();
    }

    @Override
    public void initViewModel() {

    }

    /**
     * Finds the views and registers this activity as listener of the input bar and the menu.
     * chatView is added to contentLayout before the reminder bar, so the bar is drawn over the
     * list.
     */
    @Override
    public void initView() {
        View toolbar = findViewById(R.id.im_detail_toolbar);
        this.titleBar = new TitleBar(toolbar);
        this.sendMsgLayout = (SendMsgLayout) findViewById(R.id.send_msg_layout);
        this.publicAccountMenu = (PublicAccountMenu) findViewById(R.id.public_account_menu);
        this.contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        this.chatView = chatViewWrapper.createChatViewDelegate(this.contentLayout);
        this.contentLayout.addView(this.chatView.getRealView());
        this.reminderBar = (TextView) LayoutInflater.from(this).inflate(R.layout.wchat_activity_message_reminder_bar, contentLayout, false);
        this.contentLayout.addView(this.reminderBar);
        this.publicAccountMenu.setPublicAccountMenuListener(this);
        this.sendMsgLayout.setRecord(soundRecord);
        this.sendMsgLayout.registerOnMoreItemClick(this);
        this.sendMsgLayout.setSendMoreLayoutListener(this);
        this.sendMsgLayout.setIGroupMemberDelegate(this);
        this.sendMsgLayout.setRichEditTextListener(this);
        this.sendMsgLayout.setQuickReplyListener(this);
        this.sendMsgLayout.setMediaDirectories();
        resizeLayout = findViewById(R.id.resizeLayout);
        // resizeLayout is the view the keyboard detection in layoutChangeListener measures.
        resizeLayout.addOnLayoutChangeListener(layoutChangeListener);
        moreOptionLayout = findViewById(R.id.more_option_layout);
        // Scrolling the message list up collapses the more panel and the soft keyboard.
        chatViewWrapper.setScrollListener(new ChatScrollListener() {
            @Override
            public void scrollUp() {
                sendMsgLayout.collapseMoreAndInputMethod();
            }

            @Override
            public void scrollDown() {
            }
        });
        // Tracks vertical drags on the list to open or close the keyboard. A value of zero in
        // startY and lastY means unset, and returning false leaves scrolling to the list itself.
        chatView.getRealView().setOnTouchListener(new View.OnTouchListener() {
            public float startY;
            public float currentY;
            public float lastY;
            public boolean movingUp;
            public boolean reachedBottom;
            public final int showInputMaxSpan = getResources().getDimensionPixelOffset(R.dimen.show_input_method_max_span);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // CANCEL falls through to UP, so both reset the tracked positions.
                    case MotionEvent.ACTION_CANCEL:

                    case MotionEvent.ACTION_UP:
                        startY = 0;
                        currentY = 0;
                        lastY = 0;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        currentY = startY;
                        lastY = currentY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentY = event.getY();
                        if (startY == 0) {
                            startY = currentY;
                        }
                        if (lastY == 0) {
                            lastY = currentY;
                        }
                        // Equal positions keep the previous direction, so a pause mid-drag does
                        // not flip movingUp.
                        if (lastY != currentY) {
                            if (currentY - lastY < 0) {
                                movingUp = true;
                            } else {
                                movingUp = false;
                            }
                        }
                        boolean wasAtBottom = reachedBottom;
                        ViewGroup listView = chatView.getRealView();
                        // The list counts as at its bottom when its last child ends within the
                        // list height.
                        View view = listView.getChildAt(listView.getChildCount() - 1);
                        if (view.getBottom() > listView.getHeight()) {
                            reachedBottom = false;
                        } else {
                            reachedBottom = true;
                        }

                        // On the move that first reaches the bottom, the drag start is moved
                        // there. The span test below then counts only the distance dragged after
                        // reaching the bottom.
                        if (reachedBottom && !wasAtBottom) {
                            startY = currentY;
                        }

                        // dragging up at the bottom of the list opens the keyboard
                        if (shouldShowInputSoftAuto && reachedBottom && (startY - currentY > showInputMaxSpan)) {
                            // Example with a span of 100 pixels: startY 800 and currentY 690 give
                            // 110, so the keyboard opens. startY then moves to 690, so a further
                            // full span is needed before another attempt.
                            if (movingUp && sendMsgLayout.canShowInput()) {
                                sendMsgLayout.showInputSoft();
                                startY = currentY;
                            }
                        }
                        // Any move that is not upward closes the more panel and the keyboard.
                        if (!movingUp) {
                            sendMsgLayout.collapseMoreAndInputMethod();
                        }

                        // A downward step of more than 5 pixels since the previous event also
                        // hides the new-message reminder.
                        if (currentY - lastY > 5) {
                            reminderBar.setVisibility(View.GONE);
                            sendMsgLayout.collapseMoreAndInputMethod();
                        }
                        lastY = currentY;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void initListeners() {

    }

    /**
     * Redraws the row of one message, matched by reference, only when it is on screen. The child
     * view index is the adapter index minus firstPosition, which keeps header rows in the count.
     * Example: first visible 0 with 1 header gives firstPosition -1, so item 0 is child 1.
     */
    public final void refreshMessageItem(Message message) {
        int itemHeaderCount = chatView.getHeaderViewsCount();
        int firstPosition = chatView.getFirstVisiblePosition() - itemHeaderCount;
        int lastPosition = chatView.getLastVisiblePosition() - itemHeaderCount;
        for (int index = Math.max(firstPosition, 0); index < chatVV.getCount() && index <= lastPosition; ++index) {
            MessageWrapper item = chatVV.getItem(index);
            if (item != null) {
                if (message == item.getMessage()) {
                    View view = chatView.getRealView().getChildAt(index - firstPosition);
                    chatView.refresh(index, view);
                    break;
                }
            }
        }
    }

    /**
     * Starts with the menu and its switch hidden. For official talks it applies the cached
     * configuration stored under the peer's unique key plus pa_function_config. System talks hide
     * the input bar, and every other talk shows it.
     */
    public final void initPublicAccountMenu() {
        sendMsgLayout.publicAccountMenuSwitch.setVisibility(View.GONE);
        publicAccountMenu.setVisibility(View.GONE);
        if (chatVV.getTalkType() == Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue()) {
            String key = Gmacs.getUniqueKey(chatVV.getOtherId(), chatVV.getOtherSource());
            String configStr = GmacsConfig.ClientConfig.getParam(key + "pa_function_config", "");
            PAFunctionConfig config = PAFunctionConfig.buildPAFunctionConfig(configStr);
            // A true result from setConfig keeps the normal input bar and hides the menu and its
            // switch. A false result shows the menu in place of the input bar.
            boolean isConfigChanged = publicAccountMenu.setConfig(this, config);
            if (isConfigChanged) {
                publicAccountMenu.setVisibility(View.GONE);
                setSendMsgLayoutVisibility(View.VISIBLE);
                sendMsgLayout.publicAccountMenuSwitch.setVisibility(View.GONE);
            } else {
                publicAccountMenu.setVisibility(View.VISIBLE);
                setSendMsgLayoutVisibility(View.GONE);
                sendMsgLayout.publicAccountMenuSwitch.setVisibility(View.VISIBLE);
            }

            // A fresh configuration is requested only when an active network exists.
            // onPAFunctionConfigEvent applies a configuration delivered on the event bus with the
            // same visibility rule.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                new ContactLogic(chatVV.getWChatClient()).getPAFunctionConfig(chatVV.getOtherId(), chatVV.getOtherSource());
            }
        } else if (chatVV.getTalkType() == Gmacs.TalkType.TALKTYPE_SYSTEM.getValue()) {
            setSendMsgLayoutVisibility(View.GONE);
        } else {
            setSendMsgLayoutVisibility(View.VISIBLE);
        }
    }

    public final void cancelNotification() {
        // The notification id is derived from the client index and the talk id. An id of zero
        // means there is nothing to cancel.
        int generateNotifyId = NotifyHelper.generateNotifyId(clientIndex, WChatClient.at(clientIndex).getTalkIdByOtherShop(new TalkOtherPair(chatVV.getOtherId(), chatVV.getOtherSource(), chatVV.getShopParams())));
        if (generateNotifyId != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(generateNotifyId);
            }
        }
    }

    /**
     * Loads the peer, talk type, focus message and shop from the intent and builds the chat view
     * model with the callbacks below. It then configures the title bar, input bar and more-item
     * list for that talk. It returns false, and the caller finishes the activity, when the intent
     * names no valid peer, the client is missing or the peer is the logged-in user. initData and
     * onNewIntent both call it, so it must leave no state from an earlier peer.
     */
    public boolean initChat(Intent intent) {
        clientIndex = intent.getIntExtra("clientIndex", 0);
        int talkType = intent.getIntExtra("talkType", 0);
        String otherUserId = intent.getStringExtra("userId");
        int otherUserSource = intent.getIntExtra("userSource", -1);
        long focusId = intent.getLongExtra("focusId", -1L);
        boolean isFromBackGroupActivity = intent.getBooleanExtra("back_group", false);
        otherShopId = intent.getStringExtra("shopId");
        otherShopSource = intent.getIntExtra("shopSource", -1);
        // A talkType of 0, an empty user id or a user source of -1 means the intent has no usable
        // peer.
        if (talkType == 0 || TextUtils.isEmpty(otherUserId) || otherUserSource == -1) {
            return false;
        }
        talkVM = TalkVM.getTalkVM(WChatClient.at(clientIndex), TalkStrategy.systemTalkTypes);
        talkVM.bind(this);
        exceptionMsgLogic = new ExceptionMsgLogic(clientIndex, this, this, this);
        WChatClient wChatClient = WChatClient.at(clientIndex);
        if (wChatClient == null) {
            return false;
        }

        // Opening a chat with one's own account is refused in the same way.
        if (wChatClient.isSelf(otherUserId, otherUserSource)) {
            return false;
        }

        ChatParam chatParam = new ChatParam(new TalkOtherPair(otherUserId, otherUserSource, new ShopParams(otherShopId, otherShopSource)), talkType);
        // focusId defaults to -1 when the intent carries no message to focus.
        chatParam.setFocusMessageLocalId(focusId);
        chatParam.setTalkCache(talkVM);
        IChatVVCallBack chatVVCallBack = new IChatVVCallBack() {

            // Callbacks from the chat view model. Each one writes into views that initView
            // created.
            @Override
            public void onSelfUserInfoChanged(UserInfo newUser) {
                IView view = chatView;
                if (view != null) {
                    view.refresh();
                }
            }

            @Override
            public void onTalkOtherUserInfoChanged(UserInfo newOtherUser) {
                // Group titles show the name plus the member count. Without a name, the count
                // alone is shown inside the group-chat text.
                if (newOtherUser instanceof Group) {
                    Group group = (Group) newOtherUser;
                    String title = group.getNameToShow();
                    boolean hasADName = !TextUtils.isEmpty(title);
                    if (!hasADName) {
                        title = String.format("群聊(%s)", group.getCurrentCount());
                    } else {
                        // The room left for the name is the screen width minus both title margins
                        // and the width of the count suffix. Example: 1080 - 2 * 48 - 60 = 864
                        // pixels. The name is ellipsized to that width, and the suffix is then
                        // appended.
                        float countWidth = titleBar.titleText.getPaint().measureText("(" + group.getCurrentCount() + ")");
                        title = TextUtils.ellipsize(title, titleBar.titleText.getPaint(), UIKitEnvi.screenWidth -
                                getResources().getDimensionPixelOffset(R.dimen.title_margin) * 2 -
                                countWidth, TextUtils.TruncateAt.END) +
                                String.format("(%s)", group.getCurrentCount());
                    }
                    titleBar.setTitle(title);
                    // Strangers to the group get no more button.
                    titleBar.moreBtn.setVisibility(group.isStranger() ? View.GONE : View.VISIBLE);
                } else if (newOtherUser instanceof Contact) {
                    Contact contact = (Contact) newOtherUser;
                    // A non-empty extra string from the session attribute is shown in parentheses
                    // after the contact's name.
                    String extentionData = contact.sessionAttribute.getExtra();
                    if (TextUtils.isEmpty(extentionData)) {
                        titleBar.setTitle(contact.getNameToShow());
                    } else {
                        titleBar.setTitle(contact.getNameToShow() + "(" + extentionData + ")");
                    }
                    IView view = chatView;
                    if (view != null) {
                        view.refresh();
                    }
                }
                // Each change of the peer's info reloads quick messages from getQuickMsgContents
                // and re-enables the audio, emoji and more panels.
                sendMsgLayout.initQuickMsgView(getQuickMsgContents());
                sendMsgLayout.setSendAudioEnable(true);
                sendMsgLayout.setSendEmojiEnable(true);
                sendMsgLayout.setSendMoreEnable(true);
            }

            @Override
            public void showReminder(final int unReadMessageCount) {
                reminderBar.setVisibility(View.VISIBLE);
                // Counts above 99 show as 99+, e.g. 150 shows 99+ and 42 shows 42.
                String count = unReadMessageCount > 99 ? "99+" : String.valueOf(unReadMessageCount);
                reminderBar.setText(getResources().getString(R.string.wchat_new_message_count, count));
                reminderBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the bar jumps to the last shown message and hides the bar.
                        chatVV.scrollToLastShowedMessage();
                        reminderBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onLoadBackwardsFinished(int code, String msg) {
                chatView.stopLoadMore();
                // A non-zero code means the load failed, and its message is toasted.
                if (code != 0) {
                    ToastUtil.showToast(msg);
                }
            }

            @Override
            public void onSendMessageResult(Message message, int code, String msg) {
                if (code != 0) {
                    // Only failures are handled here. exceptionMsgLogic received this activity as
                    // its callback when it was built.
                    exceptionMsgLogic.handleExceptionMsg(clientIndex, code, msg, message);
                }
            }

            @Override
            public void onBoundaryOfMessageChanged(boolean top, boolean bottom) {
                // The footer is shown only while the view model reports the bottom boundary.
                if (bottom) {
                    chatView.showFooter();
                } else {
                    chatView.hideFooter();
                }
            }

            @Override
            public void onLoadForwardsFinished(int code, String msg) {
                if (code != 0) {
                    ToastUtil.showToast(msg);
                }
            }

            @Override
            public void onGetDraftBoxMsg(String msg) {
                // A stored draft goes back into the input box, and the keyboard opens for it.
                sendMsgLayout.setMsgEditText(msg);
                sendMsgLayout.showInputSoft();
            }

            @Override
            public IMMessage generateReminderMessage() {
                IMTipMsg msg = new IMTipMsg();
                String text = "-      以下为新消息      -";
                SpannableString spanString = new SpannableString(text);
                TextView tv = new TextView(WChatDetailBaseActivity.this);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                float textWidth = tv.getPaint().measureText(spanString.toString());
                int noticeLeftRightMargins = getResources().getDimensionPixelOffset(R.dimen.im_chat_notice_margin_left) * 2;
                // Each line takes half of the width left after the text and both margins. Example:
                // screen 1080, text 400, margins 2 * 30 give (1080 - 400 - 60) / 2 = 310 pixels.
                int coloredLineWidth = (int) ((UIKitEnvi.screenWidth - textWidth - noticeLeftRightMargins) / 2);
                Drawable coloredLine = new ColorDrawable(Color.parseColor("#C9C9C9"));
                coloredLine.setBounds(0, 0, coloredLineWidth, GmacsUtils.dipToPixel(0.5f));
                DrawableSpan drawableLeft = new DrawableSpan(coloredLine);
                // Both spans wrap the same drawable, so they share its bounds.
                DrawableSpan drawableRight = new DrawableSpan(coloredLine);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#999999"));
                // The text has 20 characters. The dashes at 0 and 19 become the lines, and 7 to 13
                // colours the six characters between the two runs of six spaces.
                spanString.setSpan(drawableLeft, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(drawableRight, 19, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(colorSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                msg.mText = spanString;
                return msg;
            }

            @Override
            public void startLoadBackwardsAnimation(final ILoadAnimation animation) {
                // The list's load-more indicator calls back into the animation supplied by the
                // view model.
                chatView.startLoadMore(() -> animation.onLoadMore());
            }

            @Override
            public MessageExtend extendMessageModel(Message message) {
                return new MessageExtend(clientIndex);
            }
        };
        // The view model is set up only after the callbacks exist. The steps below read peer and
        // talk data from chatVV.
        chatViewWrapper.initChatVV(WChatClient.at(clientIndex), this, chatParam, chatVVCallBack);
        shouldShowInputSoftAuto = getShouldShowInputSoftAutoConfig();
        // The input bar starts out of text-send mode for each chat that is opened.
        sendMsgLayout.switchSendText(false);
        // System talks have no input bar. Hiding it through setSendMsgLayoutVisibility also turns
        // off the drag-to-open gesture.
        if (talkType == Gmacs.TalkType.TALKTYPE_SYSTEM.getValue()) {
            setSendMsgLayoutVisibility(View.GONE);
        } else {
            setSendMsgLayoutVisibility(View.VISIBLE);
        }
        if (chatVV.getTalkType() == Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
            titleBar.moreBtn.setImageResource(R.drawable.gmacs_ic_menu);
        } else {
            titleBar.moreBtn.setImageResource(R.drawable.wchat_ic_talkdetail_entry);
        }
        // In group talks the more button is hidden unless the peer info is a Group the user is not
        // a stranger to, and @ mentions are enabled. Other talks disable mentions.
        if (talkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
            if (getOtherUserInfo() instanceof Group) {
                Group group = (Group) getOtherUserInfo();
                titleBar.moreBtn.setVisibility(group.isStranger() ? View.GONE : View.VISIBLE);
            } else {
                titleBar.moreBtn.setVisibility(View.GONE);
            }
            sendMsgLayout.setAtSwitch(true);
        } else {
            sendMsgLayout.setAtSwitch(false);
        }
        // The more button opens the group screen for group talks and the profile screen for
        // everything else, both for the current peer.
        titleBar.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (chatVV.getTalkType() == Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
                    intent = GmacsUiUtil.createToGroupActivity(WChatDetailBaseActivity.this, clientIndex, chatVV.getOtherUserInfo(), chatVV.getOtherId(), chatVV.getOtherSource());
                    WChatDetailBaseActivity.this.startActivity(intent);
                } else {
                    intent = GmacsUiUtil.createToProfileActivity(WChatDetailBaseActivity.this, clientIndex, chatVV.getOtherUserInfo(), chatVV.getOtherId(), chatVV.getOtherSource(),
                            Gmacs.ProfileType.TYPE_ENTRY_FROM_CHAT.getValue());
                    WChatDetailBaseActivity.this.startActivity(intent);
                }

            }
        });
        reminderBar.setVisibility(View.GONE);
        ClientConfig clientConfig = WChatClient.at(clientIndex).getClientManager().getClientConfig();
        // Stays null when the client has no config. requestOpenCamera checks it before use.
        hiddenEntrance = clientConfig != null ? clientConfig.hiddenEntrance : null;
        setSendMoreItemResources(hiddenEntrance);
        // Coming back from the group-return screen inserts a local tip message as a temporary
        // message.
        if (isFromBackGroupActivity) {
            IMTipMsg imTipMsg = new IMTipMsg("欢迎回到本群，仅本人可见");
            chatVV.insertTempMessage(Message.MessageUserInfo.createLoginUserInfo(WChatClient.at(clientIndex)), createOtherUserInfo(), "", imTipMsg);
        }

        return true;
    }

    public void refreshUI() {
        IView view = chatView;
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Subclasses may override this. Null leaves the quick-message view with no entries.
     */
    public String[] getQuickMsgContents() {
        return null;
    }

    public void setShouldShowInputSoftAuto(boolean shouldShowInputSoftAuto) {
        this.shouldShowInputSoftAuto = shouldShowInputSoftAuto;
    }

    /**
     * Subclasses may override this. The value is re-read whenever the input bar is shown again.
     */
    public boolean getShouldShowInputSoftAutoConfig() {
        return true;
    }

    public void justPutQuickMsgToInput() {
        sendMsgLayout.setJustPutQuickMsgToInput(false);
    }

    @Override
    public void fixChatContentHeight() {

        // in multi-window mode the height is only fixed when the window is offset on screen
        boolean needFix = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            int[] locOfScreen = new int[2];
            int[] locOfWindow = new int[2];
            resizeLayout.getLocationOnScreen(locOfScreen);
            resizeLayout.getLocationInWindow(locOfWindow);
            // Example: a layout at y 0 in its window but at y 900 on screen sits in an offset
            // window, so needFix is true. Equal values leave the height alone.
            needFix = locOfWindow[1] != locOfScreen[1];
        }
        if (needFix) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            lp.height = contentLayout.getHeight();
            lp.weight = 0;
            contentLayout.setLayoutParams(lp);
            contentHeightFixed = true;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCardContentForSpecificMessage(final UpdateSpecificCardContentForMessageEvent event) {
        WChatClient client = WChatClient.at(clientIndex);
        if (client == null || event == null || event.getClient() == null || !client.equals(event.getClient())) {
            GLog.d(TAG, "onUpdateCardContentForSpecificMessage: This client is null or this event is null or this event not belong this client!");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCardContentForSpecificMessage(event.getMessage());
            }
        });
    }

    /**
     * Refreshes the row only when the message belongs to this chat's peer and is on screen.
     */
    public void updateCardContentForSpecificMessage(Message message) {
        if (chatView != null && message != null) {
            if (message.belongsTo(chatVV.getOtherId(), chatVV.getOtherSource())) {
                refreshMessageItem(message);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshMessageExtend(final MessageExtendEvent event) {
        WChatClient wChatClient = chatVV.getWChatClient();
        if (wChatClient == null || event == null || event.getClient() == null || !wChatClient.equals(event.getClient())) {
            GLog.d(TAG, "onRefreshMessageExtend: This client is null or this event is null or this event not belong this client!");
            return;
        }

        final MessageWrapper extend = event.getMessageExtend();
        if (chatView != null && extend != null) {
            if (extend.getMessage().belongsTo(chatVV.getOtherId(), chatVV.getOtherSource())) {
                refreshMessageItem(extend.getMessage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUploading(final MessageUploadingEvent event) {
        WChatClient client = WChatClient.at(clientIndex);
        if (client == null || event == null || event.getClient() == null || !client.equals(event.getClient())) {
            GLog.d(TAG, "onMessageUploading: This client is null or this event is null or this event not belong this client!");
            return;
        }

        if (event.getMessage().belongsTo(chatVV.getOtherId(), chatVV.getOtherSource())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCardContentForSpecificMessage(event.getMessage());
                }
            });
        }
    }

    /**
     * The sensor listener is registered here and removed in onPause, so proximity readings arrive
     * only while the screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Shows the silent icon when the peer is muted. The icon is not cleared here.
        if (chatVV.getOtherUserInfo() != null && chatVV.getOtherUserInfo().isSilent) {
            titleBar.muteIcon.setImageResource(R.drawable.wchat_ic_conversation_silent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the wake lock so a paused screen is not kept off.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Reuses this activity for a new peer. The current draft is saved and the command listener is
     * detached from the old client before initChat switches clientIndex and chatVV. A failed
     * initChat finishes the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Has to run before initChat, while chatVV and the input box still belong to the old peer.
        saveDraft();
        WChatClient.at(clientIndex).getCommandManager().unRegisterOnReceivedCommandListener(this);
        if (!initChat(intent)) {
            finish();
            return;
        }
        WChatClient.at(clientIndex).getCommandManager().registerOnReceivedCommandListener(this);
        initPublicAccountMenu();
        cancelNotification();
    }

    @Override
    public void onStopScroll() {
        IView view = chatView;
        if (view != null) {
            view.stopScroll();
        }
    }

    @Override
    public void onFocusToLatestMessage() {
        chatVV.focusToLatestMessage();
    }

    /**
     * Dims or restores the whole window by setting its alpha.
     */
    @Override
    public void onAlphaChanged(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Previews one photo from the album. Its result comes back under 4097 and is handled like an
     * album selection.
     */
    @Override
    public void onScanLatestPhotoInAlbum(String latestAlbumPath) {
        Intent intent = new Intent(this, GmacsAlbumBrowserActivity.class);
        ArrayList<String> oneItemList = new ArrayList<>();
        oneItemList.add(latestAlbumPath);
        intent.putExtra("selected_media_data", new MediaUrlArrayListWrapper(new ArrayList<>(oneItemList)));
        intent.putExtra("isPreview", true);
        intent.putExtra("fromLatestPhoto", true);
        intent.putExtra("media_position", 0);
        intent.putExtra("mediaMaxCount", 1);
        startActivityForResult(intent, 4097);
    }

    @Override
    public void onQuickReply(IMMessage imMessage) {
        getAiTools(imMessage);
    }

    /**
     * Shows a loading indicator and asks BangBangLogic for reply suggestions. The shop parameters
     * come from the chat when the message is a shop message, otherwise from the personal shop when
     * it has shop ability, and otherwise are null.
     */
    public void getAiTools(IMMessage imMessage) {
        loadingManager = new LoadingManager(this, true);
        loadingManager.showLoading();
        Message message = imMessage.message;
        BangBangLogic bangBangLogic = new BangBangLogic(chatVV.getWChatClient());
        PersonShopParams personShopParams = bangBangLogic.getPersonShopParams();
        ShopParams params;
        if (message != null && message.isShop()) {
            params = chatVV.getShopParams();
        } else if (personShopParams != null && personShopParams.hasShopAbility()) {
            params = personShopParams;
        } else {
            params = null;
        }
        bangBangLogic.getAIWords(params, imMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAiTools(KfEvent kfEvent) {
        loadingManager.dismissLoading();
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<AiToolsBean>>() {
        }.getType();
        List<AiToolsBean> prepaidCardContentBeans = gson.fromJson(kfEvent.json, type);
        if (prepaidCardContentBeans != null) {
            GLog.d(TAG, "智能回复集合size=" + prepaidCardContentBeans.size());
            for (Iterator<AiToolsBean> iterator = prepaidCardContentBeans.iterator(); iterator.hasNext(); ) {
                String prepaidCardContentText = iterator.next().text;
                if (TextUtils.isEmpty(prepaidCardContentText)) {
                    iterator.remove();
                    GLog.e(TAG, "此条智能回复的文本为空，从集合中删除，in onAiTools()");
                }
            }
            if (prepaidCardContentBeans.size() > 0) {
                GLog.d(TAG, "本地去空后，智能回复集合size=" + prepaidCardContentBeans.size());
                sendMsgLayout.showQuickReply(prepaidCardContentBeans);
            } else {
                ToastUtil.showToast("智能回复获取异常");
                GLog.e(TAG, "智能回复集合为空，in onAiTools()");
            }


        }
    }

    @Override
    public void onSend(String dataText, String userInput) {

        ToastUtil.showToast("快速发送消息");

        final IMTextMsg imTextMsg = new IMTextMsg(dataText, "");
        final String referString = getRefer();

        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams()).sendIMMsg(chatVV.getTalkType(), imTextMsg,
                referString, createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
        sendMsgLayout.exitQuickReply();

        BangBangLogic bangBangLogic = new BangBangLogic(chatVV.getWChatClient());
        String shopId;
        // In the shop customer-service role the shop id comes from the chat's shop parameters. In
        // any other role it comes from the personal shop. Either may be null.
        if (chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
            if (chatVV.getShopParams() != null) {
                shopId = chatVV.getShopParams().getShopId();
            } else {
                shopId = null;
            }
        } else {
            PersonShopParams personShopParams = bangBangLogic.getPersonShopParams();
            if (personShopParams != null) {
                shopId = personShopParams.getShopId();
            } else {
                shopId = null;
            }
        }
        bangBangLogic.report(shopId, chatVV.getSelfId(), "assistantSend", "", userInput, null);
    }

    @Override
    public void onCopy(String dataText, String userInput) {
        ToastUtil.showToast("复制到发送框");
        if (!TextUtils.isEmpty(sendMsgLayout.getMsgEditText())) {
            sendMsgLayout.setMsgEditText(sendMsgLayout.getMsgEditText() + dataText);
        } else {
            sendMsgLayout.setMsgEditText(dataText);
        }
        BangBangLogic bangBangLogic = new BangBangLogic(chatVV.getWChatClient());
        String shopId;
        if (chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
            if (chatVV.getShopParams() != null) {
                shopId = chatVV.getShopParams().getShopId();
            } else {
                shopId = null;
            }
        } else {
            PersonShopParams personShopParams = bangBangLogic.getPersonShopParams();
            if (personShopParams != null) {
                shopId = personShopParams.getShopId();
            } else {
                shopId = null;
            }
        }
        bangBangLogic.report(shopId, chatVV.getSelfId(), "assistantCopy", "", userInput, null);
    }

    @Override
    public void onOpenCamera() {
        requestOpenCamera();
    }

    @Override
    public void onOpenAlubm() {
        requestOpenAlbum();
    }

    @Override
    public void onMoreClick(Message message) {
        IView view = chatView;
        if (view != null) {
            view.setMoreOptionVisibility(message, true);
            titleBar.backBtn.setVisibility(View.INVISIBLE);
            titleBar.backTitle.setVisibility(View.VISIBLE);
        }
        moreOptionMode = true;
        titleBar.moreBtn.setVisibility(View.INVISIBLE);
        // talkVM is unbound while selecting and bound again when the mode ends.
        talkVM.unbind(this);
        setSendMsgLayoutVisibility(View.GONE);
        moreOptionLayout.show(chatVV.isAnonymousTalk());
        moreOptionLayout.setClientIndex(clientIndex);
        moreOptionLayout.setChatVV(chatVV);
        moreOptionLayout.setSelectedMsgsProvider(new MoreOptionLayout.OnSelectedMsgsProvider() {
            @Override
            public List<BatchForwardMsgModel> getSelectedMsgs() {
                return chatView.getSelectedMsgsProvider();
            }
        });
        // After a collection result, the mode is left on the UI thread through onBackPressed.
        moreOptionLayout.setOnSetCollectionInfoCallback(new MoreOptionLayout.OnSetCollectionInfoCallback() {
            @Override
            public void onResult(int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
        });
        GmacsUtils.hideSoftInputMethod(moreOptionLayout);
        GLog.d(TAG, "onMoreClick");
    }

    @Override
    public void onBackPressed() {
        if (moreOptionMode) {
            setSendMsgLayoutVisibility(View.VISIBLE);
            moreOptionLayout.setVisibility(View.GONE);
            IView view = chatView;
            if (view != null) {
                view.setMoreOptionVisibility(null, false);
                titleBar.backBtn.setVisibility(View.VISIBLE);
                titleBar.backTitle.setVisibility(View.INVISIBLE);
            }
            moreOptionMode = false;
            talkVM.bind(this);
            UserInfo otherInfo = getOtherUserInfo();
            // The more button stays hidden for group talks whose peer info is not a Group or is a
            // stranger group, matching the rule in initChat.
            boolean hideMore = chatVV.getTalkType() == Gmacs.TalkType.TALKTYPE_GROUP.getValue()
                    && (!(otherInfo instanceof Group) || ((Group) otherInfo).isStranger());
            titleBar.moreBtn.setVisibility(hideMore ? View.GONE : View.VISIBLE);
        } else if (!sendMsgLayout.onBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onMoreItemClick(int pos) {
        switch (pos) {
            case 0:
                requestOpenAlbum();
                break;
            case 1:
                requestOpenCamera();
                break;
        }
    }

    @Override
    public void onHideInputSoft(Runnable action) {
        if (sendMsgLayout.inputSoftShowing) {
            sendMsgLayout.hideInputSoft();
            afterHideInputSoftAction = action;
        } else {
            action.run();
        }
    }

    @Override
    public void onPublicAccountMenuClick() {
        if (publicAccountMenu.isShown()) {
            publicAccountMenu.setVisibility(View.GONE);
            setSendMsgLayoutVisibility(View.VISIBLE);
        } else {
            sendMsgLayout.hideInputSoft();
            publicAccountMenu.setVisibility(View.VISIBLE);
            setSendMsgLayoutVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardClick(View other) {
        if (sendMsgLayout.isShown()) {
            sendMsgLayout.setVisibility(View.GONE);
            publicAccountMenu.setVisibility(View.VISIBLE);
        } else {
            sendMsgLayout.setVisibility(View.VISIBLE);
            publicAccountMenu.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPAFunctionConfigEvent(PAFunctionConfigEvent event) {
        WChatClient client = WChatClient.at(clientIndex);
        if (client == null || event == null || event.getClient() == null || !client.equals(event.getClient())) {
            GLog.d(TAG, "onPAFunctionConfigEvent: This client is null or this event is null or this event not belong this client!");
            return;
        }

        if (!isFinishing() && publicAccountMenu != null) {
            boolean isConfigChanged = publicAccountMenu.setConfig(this, event.getConfig());
            if (isConfigChanged) {
                publicAccountMenu.setVisibility(View.GONE);
                setSendMsgLayoutVisibility(View.VISIBLE);
                sendMsgLayout.publicAccountMenuSwitch.setVisibility(View.GONE);
            } else {
                publicAccountMenu.setVisibility(View.VISIBLE);
                setSendMsgLayoutVisibility(View.GONE);
                sendMsgLayout.publicAccountMenuSwitch.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(event.getConfig().getMenuData())) {
                    String key = WChatClient.at(clientIndex).getTalkIdByOtherShop(new TalkOtherPair(chatVV.getOtherId(), chatVV.getOtherSource(), chatVV.getShopParams())) + "pa_function_config";
                    GmacsConfig.ClientConfig.setParam(key, event.getConfig().getMenuData());
                }
            }
        }
    }

    @Override
    public void onQuoteMessage(ImQuoteContent content) {
        Message message = content.quotedContent.message;
        Message.MessageUserInfo senderInfo = message.mSenderInfo;
        int userSource = content.quotedUserSource = senderInfo.mUserSource;
        String userId = content.quotedUserId = senderInfo.mUserId;
        if (message.isSentBySelf) {
            if (chatVV.getSelfUserInfo() == null) {
                return;
            }
            content.quotedUserShowName = chatVV.getSelfUserInfo().getNameToShow();
        } else {
            GroupMember groupMember = chatVV.getGroupMember(userId, userSource);
            if (groupMember != null) {
                content.quotedUserShowName = groupMember.getNameToShow();
            } else {
                UserInfo otherUserInfo = chatVV.getOtherUserInfo();
                if (otherUserInfo != null) {
                    content.quotedUserShowName = otherUserInfo.getNameToShow();
                }
            }
        }
        sendMsgLayout.showQuoteContent(content);
    }

    /**
     * The single place that shows or hides the input bar together with the drag-to-open gesture.
     * Showing restores the configured value, and hiding always disables the gesture.
     */
    public final void setSendMsgLayoutVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            setShouldShowInputSoftAuto(getShouldShowInputSoftAutoConfig());
        } else {
            setShouldShowInputSoftAuto(false);
        }
        sendMsgLayout.setVisibility(visibility);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(picturePath)) {
            outState.putString("picture", picturePath);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        picturePath = bundle.getString("picture");
    }

    @Override
    public void onStop() {
        super.onStop();
        sendMsgLayout.stopRecord();
        if (!nearEar) {
            SoundPlayer.getInstance().stopPlayAndAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundRecord != null && soundRecord.isRecording()) {
            soundRecord.stopRecord(false);
        }
        SoundPlayer.getInstance().destroy();
        wakeLock = null;
        sensorEventListener = null;
        proximitySensor = null;
        sensorManager = null;
        SoundRecordUtil.destroy();
        saveDraft();
        if (talkVM != null) {
            talkVM.unbind(this);
        }
        EventBus.getDefault().unregister(this);
        WChatClient.at(clientIndex).getCommandManager().unRegisterOnReceivedCommandListener(this);
        sendMsgLayout.unRegisterOnMoreItemClick(this);
        IMLocationMsgView.releaseLocationBitmapCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        if (resultCode == RESULT_OK) {
            MediaUrlArrayListWrapper mediaUrlArrayListWrapper;
            ArrayList<String> list;
            switch (requestCode) {
                case 3061:
                    // Result of the preview opened after a photo capture. It sends the image at
                    // picturePath with the raw flag chosen in the preview.
                    boolean isRaw = data.getBooleanExtra("raw", false);
                    sendImageMsg(picturePath, isRaw, "");
                    break;
                case 306:
                    // After a capture, an existing photo file is announced to the media scanner
                    // and opened in the album browser for preview. Its result comes back under
                    // 3061.
                    if (!TextUtils.isEmpty(picturePath)) {
                        File f = new File(picturePath);
                        if (f.exists()) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(f));
                            sendBroadcast(intent);
                            Intent albumBrowserIntent = new Intent(this, WChatAlbumBrowserActivity.class);
                            albumBrowserIntent.putExtra("clientIndex", clientIndex);
                            ArrayList<String> listPath = new ArrayList<>();
                            listPath.add(picturePath);
                            albumBrowserIntent.putExtra("selected_media_data", new MediaUrlArrayListWrapper(listPath));
                            albumBrowserIntent.putExtra("isPreview", true);
                            albumBrowserIntent.putExtra("fromCamera", true);
                            startActivityForResult(albumBrowserIntent, 3061);
                        }
                    }
                    break;
                case 303:
                    double longitude = data.getDoubleExtra("longitude", -1);
                    double latitude = data.getDoubleExtra("latitude", -1);
                    // A longitude and latitude both equal to -1 mean no position was returned, so
                    // a failure toast is shown instead of sending.
                    if (longitude == -1 && latitude == -1) {
                        ToastUtil.showToast(R.string.locate_failed);
                    } else {
                        String address = data.getStringExtra("address");
                        sendLocationMsg(longitude, latitude, address, "");
                    }
                    break;
                case 302:
                    int type = data.getIntExtra("type", -1);
                    // A type of 1 carries a VideoModel. Any other type carries an image path as a
                    // string.
                    if (type == 1) {
                        VideoModel videoModel = (VideoModel) data.getSerializableExtra("mediaObject");
                        GLog.d("chat_media", "GmacsChatActivity type=" + type + " value=" + videoModel.toString());
                        // swap width and height of a rotated video
                        if (videoModel.rotation == 90 || videoModel.rotation == 270) {
                            // XOR swap without a temporary, e.g. width 1920 and height 1080 become
                            // 1080 and 1920.
                            videoModel.width = videoModel.width ^ videoModel.height;
                            videoModel.height = videoModel.width ^ videoModel.height;
                            videoModel.width = videoModel.width ^ videoModel.height;
                        }
                        sendVideoMsg(videoModel.path, videoModel.cover, videoModel.width, videoModel.height, "");
                    } else {
                        String imagePath = data.getStringExtra("mediaObject");
                        GLog.d("chat_media", "GmacsChatActivity type=" + type + " value=" + imagePath);
                        sendImageMsg(imagePath, false, "");
                    }
                    break;
                case 301:
                case 4097:
                    // Each returned path is sent either as an image or, when it starts with #, as
                    // a video whose parts are packed into the string with marker texts of 11 and
                    // 13 characters. Example:
                    // #/a.mp4$thumbnail$/c.jpg@thumbnail_w@320%thumbnail_h%240 becomes video
                    // /a.mp4, thumbnail /c.jpg, width 320 and height 240. The lowercase copy is
                    // used only for the prefix test.
                    mediaUrlArrayListWrapper = data.getParcelableExtra("selected_media_data");
                    list = mediaUrlArrayListWrapper.mediaUrls;
                    if (list == null) {
                        ToastUtil.showToast(R.string.no_file_selected);
                        // Returns without calling super.onActivityResult.
                        return;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        String path = list.get(i);
                        String tmp = path.toLowerCase();
                        GLog.d("onSendImageMsg", "filePath = " + path + " ,tmp = " + tmp);
                        if (tmp.startsWith("#")) {
                            sendVideoMsg(path.substring(1, path.indexOf("$thumbnail$")),
                                    path.substring(path.indexOf("$thumbnail$") + 11, path.indexOf("@thumbnail_w@")),
                                    StringUtil.parseInt(path.substring(path.indexOf("@thumbnail_w@") + 13, path.lastIndexOf("%thumbnail_h%"))),
                                    StringUtil.parseInt(path.substring(path.lastIndexOf("%thumbnail_h%") + 13)), "");
                        } else {
                            sendImageMsg(path, data.getBooleanExtra("raw", false), "");
                        }
                    }
                    break;
                case 308:
                    if (moreOptionMode) {
                        // Leaves multi-select mode if it is still active.
                        onBackPressed();
                    }
                    break;
                case 304:
                    // Inserts the mention picked in the member selector opened by onAtCallBack.
                    // The source defaults to -1 when the extra is absent.
                    sendMsgLayout.insertAtText(true, data.getStringExtra("name"), data.getStringExtra("userId"),
                            data.getIntExtra("userSource", -1), data.getStringExtra("realName"));
                    break;
                case 307:
                    String evaluateInputText = data.getStringExtra(GmacsCommonInputActivity.inputTextKey);
                    // Stores the entered remark on the card that openInputActivity recorded. A
                    // second-style card gets a temporary holder first when it has none, then the
                    // list is redrawn.
                    if (evaluationMsg != null && evaluationMsg.getShowType().equals("standard_evaluate_card1")) {
                        ((IMEvaluationCard1Msg) evaluationMsg).mTemporary.mTemporaryRemark = evaluateInputText;
                    } else if (evaluationMsg != null && evaluationMsg.getShowType().equals("standard_evaluate_card2")) {
                        IMEvaluationCard2Msg evaluationCard2Msg = (IMEvaluationCard2Msg) evaluationMsg;
                        if (evaluationCard2Msg.mTemporary == null) {
                            evaluationCard2Msg.mTemporary = new EvaluationCard2Temporary();
                        }
                        evaluationCard2Msg.mTemporary.mTemporaryRemark = evaluateInputText;
                    }
                    refreshUI();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the remark editor for an evaluation card. For the first card style, the length limit
     * comes from the option chosen so far or already submitted. For the second style, it comes
     * from the card's remark info. Status 0 means not yet submitted, so the remark is editable and
     * prefilled from the temporary value. Any other status shows the submitted remark read-only.
     * Nothing opens unless the limit is above zero.
     */
    public void openInputActivity(IMMessage msg) {
        evaluationMsg = msg;
        boolean isCanEdit = true;
        int maxCount = -1;
        String editText = "";
        if (msg.getShowType().equals("standard_evaluate_card1")) {
            IMEvaluationCard1Msg cardMsg = (IMEvaluationCard1Msg) evaluationMsg;
            for (int i = 0; i < cardMsg.mEvaluationOptions.size(); i++) {
                EvaluationOption option = cardMsg.mEvaluationOptions.get(i);
                if ((cardMsg.mTemporary != null && option.mIndex == cardMsg.mTemporary.mTemporaryOption)
                        || (cardMsg.mEvaluationResult != null && cardMsg.mEvaluationResult.mSelectOption.mIndex == option.mIndex)) {
                    maxCount = option.mRemarkInfo.mMaxCount;
                    break;
                }
            }
            if (cardMsg.mStatus == 0) {
                if (cardMsg.mTemporary != null) {
                    EvaluationCard1Temporary card1Temporary = cardMsg.mTemporary;
                    editText = card1Temporary.mTemporaryRemark;
                }
                isCanEdit = true;
            } else {
                if (cardMsg.mEvaluationResult != null) {
                    EvaluationOption option = cardMsg.mEvaluationResult.mSelectOption;
                    editText = option.mRemark;
                }
                isCanEdit = false;
            }
        } else if (evaluationMsg.getShowType().equals("standard_evaluate_card2")) {
            IMEvaluationCard2Msg cardMsg = (IMEvaluationCard2Msg) evaluationMsg;
            maxCount = cardMsg.mRemarkInfo.mMaxCount;
            if (cardMsg.mStatus == 0) {
                if (cardMsg.mTemporary != null) {
                    editText = cardMsg.mTemporary.mTemporaryRemark;
                }
            } else {
                editText = cardMsg.mEvaluationResult.mRemark;
                isCanEdit = false;
            }
        }
        if (maxCount > 0) {
            Intent intent = new Intent(WChatDetailBaseActivity.this, GmacsCommonInputActivity.class);
            intent.putExtra("maxCount", maxCount);
            intent.putExtra("isCanEdit", isCanEdit);
            intent.putExtra("text", editText);
            startActivityForResult(intent, 307);
        }
    }

    @Override
    public void onStartNewChat(String otherUserId, int otherUserSource) {
        // Opens a normal one-to-one chat with the given user on the same client as this chat, if
        // an intent can be built.
        Intent intent = GmacsUiUtil.createToChatActivity(WChatDetailBaseActivity.this, WChatClient.indexOf(chatVV.getWChatClient()),
                Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), otherUserId, otherUserSource);
        if (null != intent) {
            WChatDetailBaseActivity.this.startActivity(intent);
        }
    }

    @Override
    public void onSendImageMsg(boolean isRaw, List<String> imageNames) {
        for (String path : imageNames) {
            String tmp = path.toLowerCase();
            GLog.d("onSendImageMsg", path);
            if (tmp.startsWith("#")) {
                sendVideoMsg(path.substring(1, path.indexOf("$thumbnail$")),
                        path.substring(path.indexOf("$thumbnail$") + 11, path.indexOf("@thumbnail_w@")),
                        StringUtil.parseInt(path.substring(path.indexOf("@thumbnail_w@") + 13, path.lastIndexOf("%thumbnail_h%"))),
                        StringUtil.parseInt(path.substring(path.lastIndexOf("%thumbnail_h%") + 13)), "");
            } else {
                sendImageMsg(path, isRaw, "");
            }
        }
    }

    @Override
    public void onSendTextMsg(String type, String text, ImQuoteContent imQuoteContent) {
        sendTextMsg(type, text, imQuoteContent);
    }

    @Override
    public void onSendAudioMsg(String audioPath, int audioDuration, String wCahatExtendInfo) {
        sendAudioMsg(audioPath, audioDuration, wCahatExtendInfo);
    }

    /**
     * Audio, image, location and video messages are sent with an empty refer string. Only text
     * messages carry getRefer.
     */
    public void sendAudioMsg(String audioPath, int audioDuration, String extendInfo) {
        IMAudioMsg audioMsg = new IMAudioMsg(audioPath, audioDuration, extendInfo);
        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams())
                .sendIMMsg(chatVV.getTalkType(), audioMsg, "", createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
    }

    public void sendImageMsg(String imagePath, boolean isRaw, String extendInfo) {
        IMImageMsg imageMsg = new IMImageMsg(imagePath, extendInfo, isRaw);
        // Images and videos get a MessageLogic upload listener, because their files are uploaded
        // as part of sending.
        imageMsg.setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams())
                .sendIMMsg(chatVV.getTalkType(), imageMsg, "", createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
    }

    public void sendLocationMsg(double longitude, double latitude, String address, String extendInfo) {
        IMLocationMsg locationMsg = new IMLocationMsg(longitude, latitude, address, extendInfo);
        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams())
                .sendIMMsg(chatVV.getTalkType(), locationMsg, "", createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
    }

    public void sendTextMsg(String text, String extendInfo, ImQuoteContent quoteContent) {
        // The text BEINPUTTING also sends an input-status event command to the peer, and is then
        // sent as an ordinary text message.
        if (TextUtils.equals("BEINPUTTING", text)) {
            EventCommand command = new EventCommand();
            command.eventType = "BEINPUTTING";
            command.userId = createOtherUserInfo().mUserId;
            command.userSource = createOtherUserInfo().mUserSource;
            command.eventInfo = "测试";
            WChatClient.at(clientIndex).getCommandManager().sendEventCommand(command);
        }
        IMTextMsg textMsg = quoteContent != null ? new IMTextMsg(text, extendInfo, quoteContent) : new IMTextMsg(text, extendInfo);
        String refer = getRefer();
        // A null refer is sent as an empty string.
        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams())
                .sendIMMsg(chatVV.getTalkType(), textMsg, refer == null ? "" : refer, createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
    }

    public void sendVideoMsg(String videoPath, String thumbnailUrl, int thumbnailWidth, int thumbnailHeight, String extendInfo) {
        IMVideoMsg videoMsg = new IMVideoMsg(videoPath, extendInfo);
        videoMsg.setThumbnailUrl(thumbnailUrl);
        videoMsg.setThumbnailWidth(thumbnailWidth);
        videoMsg.setThumbnailHeight(thumbnailHeight);
        videoMsg.setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
        WChatClient.at(clientIndex).getMessageManager(chatVV.getShopParams())
                .sendIMMsg(chatVV.getTalkType(), videoMsg, "", createOtherUserInfo(), sendMsgLayout.getAtInfo(), null);
    }

    @Override
    public void onRequestPermissions(final SendMsgLayout.RequestPermissionsCallBack callBack) {
        CollegePermission.getInstance().requestPermissions(this, new String[]{"MICAROPHONE"}, new GrantPermissionCallBack() {
            @Override
            public void grand() {
                callBack.done(true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    reloadMedia();
                }
                break;
            }
            case 3: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestOpenCamera();
                } else {
                    ToastUtil.showToast(R.string.permission_camera);
                }
                break;
            }
            case 4: {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showToast(R.string.permission_record_audio);
                }
                break;
            }
            case 5: {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showToast(R.string.permission_location);
                }
                break;
            }
            case 7: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestOpenAlbum();
                    reloadMedia();
                } else {
                    ToastUtil.showToast(R.string.permission_storage_read);
                }
                break;
            }
            case 8: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestOpenCamera();
                } else {
                    ToastUtil.showToast(R.string.permission_record_and_capture);
                }
                break;
            }
        }
    }

    /**
     * Sets three more-panel items: album, camera and location, in that order. onMoreItemClick
     * relies on that order.
     */
    public void setSendMoreItemResources(String hiddenEntrance) {
        ArrayList<Integer> sendMoreItemResourcesIds = new ArrayList<>();
        sendMoreItemResourcesIds.add(R.drawable.wchat_ic_send_image);
        sendMoreItemResourcesIds.add(R.drawable.wchat_ic_send_camera);
        sendMoreItemResourcesIds.add(R.drawable.wchat_ic_send_location);
        ArrayList<String> itemTexts = new ArrayList<>();
        itemTexts.add("相册");
        itemTexts.add("拍摄");
        itemTexts.add("位置");
        sendMsgLayout.setSendMoreItemResources(sendMoreItemResourcesIds, itemTexts);
    }

    /**
     * Peer identity for outgoing messages, with an empty device id.
     */
    public Message.MessageUserInfo createOtherUserInfo() {
        Message.MessageUserInfo otherUserInfo = new Message.MessageUserInfo();
        otherUserInfo.mUserId = chatVV.getOtherId();
        otherUserInfo.mUserSource = chatVV.getOtherSource();
        otherUserInfo.mDeviceId = "";
        return otherUserInfo;
    }


    @Override
    public void reSendMessage(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reSendMsg(message);
            }
        });
    }

    /**
     * Resends a stored message, first giving attachment messages a fresh upload listener, then
     * refreshes its row if it is visible.
     */
    public void reSendMsg(Message message) {
        if (message != null) {
            IMMessage msgContent = message.getMsgContent();
            if (msgContent instanceof WithAttachment) {
                ((WithAttachment) msgContent).setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
            }
            WChatClient.at(clientIndex).getMessageManager().resendIMMsg(message, null);
            updateCardContentForSpecificMessage(message);
        }
    }

    @Override
    public void onCaptchaResultCallBack(boolean success, List<Message> unSendMessages) {
        if (success) {
            for (Message message : unSendMessages) {
                if (message.belongsTo(chatVV.getOtherId(), chatVV.getOtherSource())) {
                    reSendMsg(message);
                }
            }
        } else {
            if (chatView != null) {
                chatView.refresh();
            }
        }
    }

    @Override
    public void onAtCallBack() {
        Intent intent = new Intent(this, SelectForUserAtActivity.class);
        intent.putExtra("clientIndex", clientIndex);
        intent.putExtra("userId", chatVV.getOtherId());
        intent.putExtra("userSource", chatVV.getOtherSource());
        intent.putExtra("title", "选择提醒的人");
        startActivityForResult(intent, 304);
    }

    @Override
    public void onUnReadTotal(final int count) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (count > 0) {
                        titleBar.backText.setVisibility(View.VISIBLE);
                        String strCount = count > 99 ? "99+" : String.valueOf(count);
                        titleBar.backText.setText(getResources().getString(R.string.wchat_new_message_count, strCount));
                    } else {
                        titleBar.backText.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Opens the album at once when storage read permission is held. Otherwise the album opens and
     * media reloads after a grant, and a toast is shown on a denial.
     */
    public void requestOpenAlbum() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openAlbum();
        } else {
            CollegePermission.getInstance().requestPermissions(this, new String[]{"STORAGE"}, new GrantPermissionCallBack() {
                @Override
                public void grand() {
                    openAlbum();
                    reloadMedia();
                }

                @Override
                public void deny() {
                    ToastUtil.showToast(R.string.permission_storage_read);
                }
            });
        }
    }

    /**
     * Capture is refused during an audio or video call. When hiddenEntrance contains video, a
     * photo is taken into a timestamped file shared through FileProvider. Otherwise a video
     * capture is started after the camera, recording and storage permissions are granted. Both
     * paths use request code 306.
     */
    public void requestOpenCamera() {
        if (CommandLogic.isChatting()) {
            ToastUtil.showToast("正在进行音视频聊天，无法使用拍摄功能。");
            return;
        }
        if (hiddenEntrance != null && hiddenEntrance.contains("video")) {
            CollegePermission.getInstance().requestPermissions(this, new String[]{"CAMERA"}, new GrantPermissionCallBack() {
                @Override
                public void grand() {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the photo to picturePath, the file the 306 result reads.
                    File picture = new File(GmacsUiUtil.getCaptureImageSaveDirectory(WChatDetailBaseActivity.this), System.currentTimeMillis() + ".jpg");
                    picturePath = picture.getAbsolutePath();
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(WChatDetailBaseActivity.this,
                            FileProviderUtil.getFileProviderAuthority(WChatDetailBaseActivity.this), picture));
                    // The camera app needs read and write grants on the content URI to store the
                    // photo there.
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(captureIntent, 306);
                }
            });
            return;
        }
        String permissions[] = new String[]{"CAMERA", "RECORDVIDEO", "WRITE_STORAGE"};
        CollegePermission.getInstance().requestPermissions(this, permissions, new GrantPermissionCallBack() {
            @Override
            public void grand() {
                if (FileUtil.sdcardAvailable()) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, 306);
                } else {
                    ToastUtil.showToast(R.string.sdcard_not_exist);
                }

            }
        });
    }

    /**
     * Saves the trimmed input text as the talk's draft only when it differs from the current
     * draft. The extra data wraps the same text, e.g. hi becomes {"invitation":{"cateid":"hi"}}.
     */
    public final void saveDraft() {
        String bindClientTalkMsg = sendMsgLayout.getMsgEditText().trim();
        if (!TextUtils.equals(chatVV.getDraftBoxMsg(), bindClientTalkMsg)) {
            try {
                JsonObject invitationExtData = new JsonObject();
                JsonObject cateid = new JsonObject();
                cateid.addProperty("cateid", sendMsgLayout.getMsgEditText().trim());
                invitationExtData.add("invitation", cateid);
                WChatClient.at(clientIndex).getRecentTalkManager(chatVV.getShopParams()).setDraftAsync(chatVV.getOtherId(), chatVV.getOtherSource(), chatVV.getTalkType(),
                        sendMsgLayout.getMsgEditText().trim(), invitationExtData.toString(), null);
            } catch (JsonIOException e1) {
                GLog.d(TAG, e1.toString());
            }
        }
    }

    /**
     * Opens the album picker with a limit of 10 items. Its selection returns under 301.
     */
    public final void openAlbum() {
        if (FileUtil.sdcardAvailable()) {
            Intent intent = new Intent(this, GmacsAlbumActivity.class);
            intent.putExtra("mediaMaxCount", 10);
            startActivityForResult(intent, 301);
        } else {
            ToastUtil.showToast(R.string.sdcard_not_exist);
        }
    }

    /**
     * Re-reads the media directories in the input bar and redraws the list, used after storage
     * permission is granted.
     */
    public void reloadMedia() {
        sendMsgLayout.setMediaDirectories();
        if (chatView != null) {
            chatView.refresh();
        }
    }

    @Override
    public void onReceivedCommand(Command command) {

        if (command instanceof UserMergeCommand) {
            UserMergeCommand mergeCommand = (UserMergeCommand) command;
            if (!(TextUtils.equals(mergeCommand.anonymousUserId, chatVV.getOtherId()) && mergeCommand.anonymousUserSource == chatVV.getOtherSource())) {
                return;
            }
            final String onymousUserId = mergeCommand.onymousUserId;
            final int onymousUserSource = mergeCommand.onymousUserSource;
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wchat_user_merge_confirm_dialog_layout, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) (UIKitEnvi.screenWidth * 0.8),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            dialogLayout.setLayoutParams(lp);
            TextView tvCancel = (TextView) dialogLayout.findViewById(R.id.tv_neg_btn);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Contact contact;
                    // When the peer info is not a Contact, a contact is built from the peer id,
                    // source and the intent's shop id and source.
                    if (chatVV.getOtherUserInfo() instanceof Contact) {
                        contact = (Contact) chatVV.getOtherUserInfo();
                    } else {
                        contact = Contact.buildContact(chatVV.getOtherId(), chatVV.getOtherSource());
                        contact.shopId = otherShopId;
                        contact.shopSource = otherShopSource;
                    }
                    chatVV.getWChatClient().getContactManager(chatVV.getShopParams()).fuseContact(contact, onymousUserId, onymousUserSource, new IContactManager.CallInfoBack() {
                        @Override
                        public void onResult(int state, String s) {
                            if (!isFinishing()) {
                                WChatDetailBaseActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        titleBar.setTitle(contact.getNameToShow());
                                        if (mergeDialogBuilder != null) {
                                            mergeDialogBuilder.dismiss();
                                            mergeDialogBuilder = null;
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
            mergeDialogBuilder = new GmacsDialog.Builder(this, GmacsDialog.Builder.MODE_CUSTOM_VIEW)
                    .initDialog(dialogLayout)
                    .setCancelable(false);
            mergeDialogBuilder.create().show();
        }

    }

    @Override
    public void onReceivedJSONString(String rawJSONString) {

    }

    /**
     * A span that draws a drawable in place of its text. Its width is the drawable's right bound,
     * and its height is the bottom bound.
     */
    public class DrawableSpan extends ReplacementSpan {

        public Drawable drawable;

        public DrawableSpan(Drawable d) {
            this.drawable = d;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect bounds = drawable.getBounds();
            if (fm != null) {
                fm.ascent = -bounds.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return bounds.right;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            canvas.save();
            // Shifts down by half the gap between the line bottom and the drawable height.
            // Example: bottom 40 and height 2 give 19.
            int translateY = (bottom - drawable.getBounds().bottom) / 2;
            canvas.translate(x, translateY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Holds the toolbar views. The three back views all run onBackPressed and then hide the
     * keyboard.
     */
    public class TitleBar {
        public ImageView backBtn;
        public TextView titleText;
        public TextView backTitle;
        public TextView backText;
        public ImageView muteIcon;
        public ImageView moreBtn;

        public TitleBar(View rootView) {
            backBtn = rootView.findViewById(R.id.back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    sendMsgLayout.hideInputSoft();
                }
            });
            backTitle = rootView.findViewById(R.id.back_title);
            backTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    sendMsgLayout.hideInputSoft();
                }
            });
            backText = rootView.findViewById(R.id.back_text);
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    sendMsgLayout.hideInputSoft();
                }
            });
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backText.getLayoutParams();
            // Pulls the unread text 10 dp toward the back button.
            lp.leftMargin = GmacsUtils.dipToPixel(-10);
            titleText = rootView.findViewById(R.id.title_text);
            muteIcon = rootView.findViewById(R.id.title_mute_notifications);
            moreBtn = rootView.findViewById(R.id.im_toolbar_more);
        }

        /**
         * In anonymous talks an empty title is replaced by a visitor label. That label uses the
         * first four characters of the peer id when the id has at least five characters, and a
         * fixed text otherwise. In other talks the mute icon follows the peer's silent flag, and
         * resource 0 clears it.
         */
        public void setTitle(CharSequence title) {
            if (chatVV.isAnonymousTalk()) {
                if (TextUtils.isEmpty(title)) {
                    titleText.setText(!TextUtils.isEmpty(chatVV.getOtherId()) && chatVV.getOtherId().length() >= 5 ? "游客" + chatVV.getOtherId().substring(0, 4) : "未知游客");
                } else {
                    titleText.setText(title);
                }
            } else {
                titleText.setText(title);
                if (chatVV.getOtherUserInfo() != null && chatVV.getOtherUserInfo().isSilent()) {
                    muteIcon.setImageResource(R.drawable.wchat_ic_conversation_silent);
                } else {
                    muteIcon.setImageResource(0);
                }

            }
        }

    }
}
