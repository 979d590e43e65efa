/*
 * Lets the user pick a conversation to forward chat messages to, or to receive text or a file that
 * another app shares through ACTION_SEND. The static startSelf overloads put the message or
 * message list into static fields before launching, and onCreate copies them into instance fields.
 * The talk list pushed by TalkVM fills the ListView. Tapping a row, or coming back from the search
 * screen with a chosen user, ends in forwardTo, which sends the single pending message, sends the
 * whole list on an IO thread, or builds a text or file message from the share intent. Every send
 * goes through sendMsgWithKf.
 */
package com.android.gmacs.forward.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.conversation.business.TalkExtend;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.forward.adapter.WChatForwardMessageAdapter;
import com.android.gmacs.search.view.GlobalSearchActivity;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.PermissionUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.ForwardBatchMsgDialog;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.WithAttachment;
import com.common.gmacs.msg.data.IMBatchForwardCardMsg;
import com.common.gmacs.msg.data.IMFileMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.MessagePair;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.CloseUtil;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vm.TalkInterface;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as a talk-status callback so that onTalkListChanged receives the conversation list,
 * and as a login-user listener so that buildForwardContent can use the current user's name.
 */
public class WChatForwardMessageActivity extends BaseActivity implements TalkInterface.ITalkStatusCallBack, ClientManager.LoginUserInfoListener {
    /**
     * Static so that startSelf can set it before the activity exists. It is read by the row click
     * handler and buildForwardContent, and reset only after a single pending message is sent in
     * forwardTo.
     */
    private static boolean isBatchForward;

    private UserInfo loginUserInfo;
    private ListView forwardListView;
    private WChatForwardMessageAdapter adapter;
    /**
     * 待转发消息.
     */
    private static IMMessage forwardMessage;
    /**
     * 源转发消息，isBatchForward 为true 是，用到此列表.
     */
    private static List<IMMessage> forwardMessages;
    /**
     * 实际要转发的消息列表，留言会作为一条文本消息追加在末尾.
     */
    private List<IMMessage> messagesToForward;
    /**
     * 待转发的单条消息.
     */
    private IMMessage pendingMessage;
    /**
     * 目标会话.
     */
    private Talk targetTalk;
    /**
     * 目标会话类型.
     */
    private int targetTalkType;
    /**
     * 目标用户信息.
     */
    private Message.MessageUserInfo targetUserInfo;
    /**
     * Taken from the "clientIndex" extra, defaulting to 0. It selects the WChatClient used for
     * talk lookup, listeners and every send.
     */
    private int clientIndex;
    /**
     * Obtained in onCreate, bound in initData and unbound in onDestroy. Its callback
     * onTalkListChanged refills talkExtends.
     */
    private TalkVM talkVM;
    /**
     * 列表数据集合.
     */
    protected List<TalkExtend> talkExtends = new ArrayList<>();
    /**
     * Stored in onCreate. Intent.ACTION_SEND here means the launch came from another app's share
     * and not from startSelf.
     */
    private String intentAction;
    /**
     * Starts at 0 and is only read once, when forwardTo's background task copies the first list
     * entry into currentMessage.
     */
    private int currentIndex = 0;
    private IMMessage currentMessage;
    /**
     * 批量转发消息监听.
     */
    private MessageManager.SendIMMsgListener sendListener = new MessageManager.SendIMMsgListener() {

        @Override
        public void onSendMessageResult(Message message, int resultCode, String desc) {
        }

        @Override
        public void onAfterSaveMessage(Message message, int resultCode, String desc) {

        }
    };


    /**
     * Shortcut for forwarding one message with isBatchForward set to false.
     */
    public static void startSelf(final int clientIndex, Activity activity, IMMessage msg) {
        startSelf(clientIndex, activity, false, msg);
    }

    @Override
    protected void initData() {
        // The adapter holds the same talkExtends list that onTalkListChanged clears and refills in
        // place, so notifyDataSetChanged is enough to refresh the rows. The adapter is created
        // before binding, so the first callback can refresh it.
        adapter = new WChatForwardMessageAdapter(this, talkExtends);
        forwardListView.setAdapter(adapter);
        talkVM.bind(this);
    }

    @Override
    protected void initView() {
        setTitle(R.string.forward_to_friends);
        titleBar.leftButton.setVisibility(View.VISIBLE);
        titleBar.leftButton.setText(R.string.back);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleBar.leftButton.getLayoutParams();
        // Shifts the back button 10 dp to the left, converted to pixels for the current screen.
        lp.leftMargin = GmacsUtils.dipToPixel(-10);
        titleBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        forwardListView = (ListView)findViewById(R.id.lv_forward);
        forwardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Shares from other apps, and list forwards started with isBatchForward false
                // (forwardMessage is null), get a plain confirm dialog. A single forwarded message
                // or any batch forward gets the dialog with an optional leave-message field.
                final TalkExtend talkExtend = talkExtends.get(i);
                if(TextUtils.equals(intentAction, Intent.ACTION_SEND) || (forwardMessage == null && !isBatchForward)) {
                    showConfirmSendDialog(talkExtend);
                } else {
                    showLeaveMessageDialog(talkExtend);
                }
            }
        });

        EditText searchTv = (EditText) findViewById(R.id.search_content);
        // Not focusable, so a tap opens the search screen instead of the keyboard. Request code 1
        // is matched in onActivityResult, and the summary text is passed so the search screen can
        // show what will be sent.
        searchTv.setFocusable(false);
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WChatForwardMessageActivity.this, GlobalSearchActivity.class);
                intent.putExtra("clientIndex", clientIndex);
                intent.putExtra("from", "forward");
                intent.putExtra("forward_content", buildForwardContent());
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen (request code 1) is handled. It carries
        // the chosen user's id, source and optional leave-message text.
        if(resultCode == RESULT_OK) {
            if(requestCode == 1) {
                final String id = data.getStringExtra("userId");
                final int source = data.getIntExtra("userSource", -1);
                String leaveMessage = data.getStringExtra("forward_leave_message");
                // A leave message turns a single forward into a list forward. The single message
                // moves into a new list, pendingMessage and the static message are cleared so
                // forwardTo takes the list branch, and the text message is appended last.
                if(!TextUtils.isEmpty(leaveMessage)) {
                    if(messagesToForward == null) {
                        messagesToForward = new ArrayList<>();
                        messagesToForward.add(forwardMessage);
                        pendingMessage = null;
                        forwardMessage = null;
                    }
                    IMMessage message = new IMTextMsg(leaveMessage, "");
                    messagesToForward.add(message);
                }
                // A source of 10000 or more is treated as a group. For example, 10002 selects
                // TALKTYPE_GROUP and 3 selects TALKTYPE_NORMAL.
                final int talkType = (source >= 10000) ? Gmacs.TalkType.TALKTYPE_GROUP.
                                    getValue() : Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
                Message.MessageUserInfo toUserInfo = new Message.MessageUserInfo();
                toUserInfo.mUserId = id;
                toUserInfo.mUserSource = source;
                toUserInfo.mDeviceId = "";
                WChatClient wChatClient = WChatClient.at(clientIndex);
                // Looks up the talk id for the pair (login user, chosen user). If the talk is
                // null, sendMsgWithKf falls back to talkType and toUserInfo.
                MessagePair messagePair = new MessagePair(wChatClient.getUserId(), wChatClient.getSource(), id, source);
                final Talk talk = talkVM.getTalk(wChatClient.getTalkIdBySenderTo(messagePair));
                forwardTo(talk, talkType, toUserInfo);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes through the base class, then replaces the exit animation with a slide out to
        // the bottom.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.gmacs_slide_out_to_bottom); // 退出转场动画
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(false);
        Intent intent = getIntent();
        clientIndex = intent.getIntExtra("clientIndex", 0);
        // TalkVM 引用对象
        talkVM = TalkVM.getTalkVM(WChatClient.at(clientIndex),
                TalkStrategy.systemTalkTypes);
        intentAction = intent.getAction();
        // For shares from other apps, any message left in the static field by an earlier startSelf
        // is not taken as pendingMessage.
        if(!TextUtils.equals(intentAction, Intent.ACTION_SEND)) {
            if(WChatForwardMessageActivity.forwardMessage != null) {
                pendingMessage = WChatForwardMessageActivity.forwardMessage;
            }
        }
        setContentView(R.layout.wchat_forward_message_activity);
        WChatClient.at(clientIndex).getClientManager().addLoginUserInfoListener(this);

        // The batch list is used by reference. A leave message is appended to this same list.
        if(null != WChatForwardMessageActivity.forwardMessages) {
            messagesToForward = WChatForwardMessageActivity.forwardMessages;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the bindings and listeners set up in initData and onCreate, so the VM and client
        // stop calling back into a destroyed activity.
        EventBus.getDefault().unregister(this);
        talkVM.unbind(this);
        WChatClient.at(clientIndex).getClientManager().removeLoginUserInfoListener(this);
        super.onDestroy();
    }

    @Override
    public void onLoginUserInfoChanged(Contact contact) {
        // Cached for the "chat history between A and B" summary built in buildForwardContent. It
        // stays null until the first callback.
        loginUserInfo = contact;
    }

    @Override
    public void onTalkListChanged(List<ITalk> iTalkList) {
        // A null list keeps the previous rows. Only TalkExtend entries are kept, so row positions
        // match talkExtends indexes, which the click handler relies on.
        if (iTalkList == null) {
            return;
        }
        talkExtends.clear();
        for (ITalk iTalk : iTalkList) {
            if (iTalk instanceof TalkExtend) {
                talkExtends.add((TalkExtend) iTalk);
            }
        }

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 发送消息：有会话时发给会话的对方，否则按 toUserInfo 发送.
     */
    public void sendMsgWithKf(Talk talk, IMMessage msg, int talkType, Message.MessageUserInfo toUserInfo,
                              MessageManager.SendIMMsgListener listener) {
        // Without a talk, it sends with the given talkType and toUserInfo and passes no listener.
        // With a talk, the recipient, type and message manager (selected by mShopParams) all come
        // from the talk, and the listener is passed through.
        if(talk == null) {
            WChatClient.at(clientIndex).getMessageManager().
                    sendIMMsg(talkType, msg, "", toUserInfo, null, null);
        } else {
            Message.MessageUserInfo requestFromInfo = new Message.MessageUserInfo();
            requestFromInfo.mUserId = talk.mTalkOtherUserId;
            requestFromInfo.mUserSource = talk.mTalkOtherUserSource;
            WChatClient.at(clientIndex).getMessageManager(talk.mShopParams).
                    sendIMMsg(talk.mTalkType, msg, "", requestFromInfo, null, listener);
        }
    }

    public static void startSelf(int index, Activity activity, boolean isBatchForward,
                                 IMMessage messageToForward) {
        // Clears any earlier list so that onCreate does not pick up a stale batch. The message is
        // copied, and later changes such as clearing or moving it into a list act on the copy.
        // Launches with request code 308 only if the copy is not null.
        forwardMessages = null;
        WChatForwardMessageActivity.isBatchForward = isBatchForward;
        // 这里拷贝一个对象
        forwardMessage = messageToForward.copy();
        if (forwardMessage != null) {
            Intent intent = new Intent(activity, WChatForwardMessageActivity.class);
            intent.putExtra("clientIndex", index);
            activity.startActivityForResult(intent, 308);
        }
    }

    /**
     * 显示确认发送弹窗.
     * @param talkExtend 带有联系人信息的会话
     */
    private void showConfirmSendDialog(final TalkExtend talkExtend) {
        // Dialog content is 70% of the screen width, for example 756 px on a 1080 px screen. It is
        // not cancelable, so only the two buttons close it.
        final GmacsDialog.Builder dialogBuilder = new GmacsDialog.Builder(
                WChatForwardMessageActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW);
        View contentView = LayoutInflater.from(WChatForwardMessageActivity.this).inflate(
                R.layout.wchat_custom_dialog_layout, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (0.7 * UIKitEnvi.screenWidth),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);
        TextView txtTitleInContent = (TextView) contentView.findViewById(R.id.tv_title);
        txtTitleInContent.setText("确认发送给：");
        TextView txtNameInContent = (TextView) contentView.findViewById(R.id.tv_name);
        txtNameInContent.setText(talkExtend.getTalkOtherName());
        dialogBuilder.initDialog(contentView).create().setCancelable(false);
        dialogBuilder.show();
        // 取消按钮
        contentView.findViewById(R.id.tv_neg_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        dialogBuilder.dismiss();
                    }
                });
        // 确定按钮
        contentView.findViewById(R.id.tv_pos_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        // The recipient is the talk's other user, and the talk's own type is used.
                        // forwardTo then decides what to send from the intent and the pending
                        // fields.
                        Message.MessageUserInfo toUserInfo = new Message.MessageUserInfo();
                        toUserInfo.mUserId = talkExtend.getTalk().mTalkOtherUserId;
                        toUserInfo.mUserSource = talkExtend.getTalk().mTalkOtherUserSource;
                        toUserInfo.mDeviceId = "";
                        forwardTo(talkExtend.getTalk(), talkExtend.getTalk().mTalkType, toUserInfo);
                        // 需要通知外部
                        setResult(RESULT_OK);
                        dialogBuilder.dismiss();
                    }
                });
    }

    /**
     * Clears any single message so that forwardTo and buildForwardContent take the list paths.
     * Launches with request code 308 only when the list is not null.
     */
    public static void startSelf(int clientIndex, Activity activity, boolean isBatchForward, List<IMMessage> msgs) {
        WChatForwardMessageActivity.isBatchForward = isBatchForward;
        forwardMessage = null;
        forwardMessages = msgs;
        if (WChatForwardMessageActivity.forwardMessages != null) {
            Intent intent = new Intent(activity.getBaseContext(), WChatForwardMessageActivity.class);
            intent.putExtra("clientIndex", clientIndex);
            activity.startActivityForResult(intent, 308);
        }
    }

    /**
     * 显示弹窗.
     * @param talkExtend 带有联系人信息的会话
     */
    private void showLeaveMessageDialog(final TalkExtend talkExtend) {
        // Shows the receiver's name and avatar plus the summary from buildForwardContent. OK sends
        // and dismisses. Cancel only sets RESULT_CANCELED.
        final ForwardBatchMsgDialog dialog = new ForwardBatchMsgDialog(this, talkExtend.getTalkOtherName());
        dialog.setDialogButtonClickListener(new ForwardBatchMsgDialog.DialogButtonClickListener() {
            @Override
            public void onCancelClick() {
                setResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onOKClick(String leaveMessage) {
                Message.MessageUserInfo toUserInfo = new Message.MessageUserInfo();
                toUserInfo.mUserId = talkExtend.getTalk().mTalkOtherUserId;
                toUserInfo.mUserSource = talkExtend.getTalk().mTalkOtherUserSource;
                toUserInfo.mDeviceId = "";

                //如果有留言， 需要再发送一条留言消息
                if(!TextUtils.isEmpty(leaveMessage)) {
                    // Same promotion as in onActivityResult: a single message becomes the first
                    // list entry so the leave-message text can follow it.
                    if(messagesToForward == null) {
                        messagesToForward = new ArrayList<>();
                        messagesToForward.add(forwardMessage);
                        pendingMessage = null;
                        forwardMessage = null;
                    }
                    IMMessage message = new IMTextMsg(leaveMessage, "");
                    messagesToForward.add(message);
                }
                forwardTo(talkExtend.getTalk(), talkExtend.getTalk().mTalkType, toUserInfo);

                setResult(Activity.RESULT_OK);
                dialog.dismiss();
            }
        });
        // Passes 500 to the dialog's setLimit, which applies to the leave-message input.
        dialog.setLimit(500);
        dialog.show();
        // 设置聊天参与人的文案
        dialog.setChatParticipantsText(buildForwardContent());
        // The receiver image is set after show, once the dialog's views exist.
        loadAvatar(dialog.getReceiverImageView(), talkExtend);
    }

    /**
     * Group talks use the group icon as default and error image. If there is no single avatar and
     * the other party is a Group, the list from getAvatarUrls is shown; otherwise the single
     * avatar URL is used. Other talks use the default person avatar.
     */
    private void loadAvatar(final NetworkImageView view, final TalkExtend talkExtend) {
        final Talk talk = talkExtend.getTalk();
        // 设置群头像
        if (TalkType.isGroupTalk(talk)) {
            view.setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                    .setErrorImageResId(R.drawable.gmacs_ic_groups_entry);
            if (TextUtils.isEmpty(talkExtend.getAvatar()) && talk.mTalkOtherUserInfo instanceof Group) {
                view.setImageUrls(talkExtend.getAvatarUrls());
            } else {
                view.setImageUrl(talkExtend.getAvatar());
            }
        } else {
            view.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setImageUrl(talkExtend.getAvatar());
        }
    }

    /**
     * 构建转发内容
     * @return String
     */
    private String buildForwardContent() {
        // Returns an empty string when there is nothing to forward.
        String content = "";
        if(isBatchForward) {
            if(WChatForwardMessageActivity.forwardMessages != null) {
                // Batch forward of a list gives a count summary, for example three messages
                // produce "[逐条转发]共3条消息".
                content = "[逐条转发]共" + WChatForwardMessageActivity.forwardMessages.size() + "条消息";
            } else if(WChatForwardMessageActivity.forwardMessage != null) {
                // A batch forward of one message expects a merged card. The talk of the first
                // summary entry decides the wording. A normal talk names the login user and the
                // cached other user, using "" when either is unknown. A group talk gets a fixed
                // phrase.
                IMBatchForwardCardMsg msg = (IMBatchForwardCardMsg) WChatForwardMessageActivity.forwardMessage;
                Message lastMessage = msg.mMsgSummaryList.get(0).getIMMessage().message;
                content += "[合并转发]";
                if (TalkType.isNormalTalk(lastMessage)) {
                    UserInfo receiver = UserInfoCacheLogic.getInstance().getContact(lastMessage.getTalkOtherUserInfo().mUserId,
                            lastMessage.getTalkOtherUserInfo().mUserSource);
                    content += (loginUserInfo != null ? loginUserInfo.getName() : "") + "与" +
                              (receiver == null ? "" : receiver.getName()) + "的聊天记录";
                } else if (TalkType.isGroupTalk(lastMessage)) {
                    content += "群聊的聊天记录";
                }
            }
        } else if(WChatForwardMessageActivity.forwardMessage != null) {
            // A non-batch single message shows its plain text.
            content += WChatForwardMessageActivity.forwardMessage.getPlainText();
        }

        return content;
    }

    private void forwardTo(final Talk talk, final int talkType, final Message.MessageUserInfo toUserInfo) {
        Intent intent = getIntent();
        // 判断是否是从外部转发过来的
        if(TextUtils.equals(intent.getAction(), Intent.ACTION_SEND)) {
            Uri uri = null;
            try {
                // Wrapped so that a bad EXTRA_STREAM leaves uri null, and the share falls through
                // to the text branch.
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //发送文件或图片
            if (uri != null) {
                final String type = intent.getType();
                final String filePath = FileUtil.transformUriToFilePath(this, uri);
                // Refuses URIs that point into this app's own provider or data directory, shows a
                // failure toast and closes.
                if (isOwnPrivateData(uri, filePath)) {
                    //发送失败
                    ToastUtil.showToast(R.string.failed_to_share);
                    onBackPressed();
                    return;
                }
                // The extension is derived from the shared MIME type, for example "image/png"
                // gives "png". It is null for unknown types.
                String format = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                String fileName;
                // Uses the last path segment when a real path exists, otherwise asks the content
                // provider through resolveFileName.
                if (TextUtils.isEmpty(filePath)) {
                    fileName = resolveFileName(uri, format);
                } else {
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                }
                // 7.0 以下且拿到了文件路径时直接按文件发送，否则先拷贝到缓存目录再分享
                if (filePath != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
                    // 发送文件
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final String finalShareFileName = fileName;
                        PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1, new PermissionUtil.PermissionCallBack() {
                            @Override
                            public void onCheckedPermission(boolean hasPermission) {
                                if (hasPermission) {
                                    File file = new File(filePath);
                                    sendFileMessage(finalShareFileName, filePath, file.length(), type, talk, talkType, toUserInfo);
                                }
                            }
                        });
                    } else {
                        File file = new File(filePath);
                        sendFileMessage(fileName, filePath, file.length(), type, talk, talkType, toUserInfo);
                    }
                    return;
                }

                // In every other case the stream is copied into the app cache on the IO executor,
                // while a non-cancelable dialog blocks the UI.
                final GmacsDialog.Builder builder = new GmacsDialog.Builder(this, GmacsDialog.Builder.MODE_CUSTOM_VIEW, R.style.publish_btn_dialog);
                View contentView = LayoutInflater.from(this).inflate(R.layout.wchat_sharing_file_layout, null);
                builder.initDialog(contentView);
                builder.setCancelable(false);
                final GmacsDialog dialog = builder.create();
                dialog.show();
                final Uri finalUri = uri;
                final String finalFileName = fileName;
                final String finalFormat = format;
                ExecutorUtil.getIOExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        InputStream inputStream = null;
                        boolean result = true;
                        try {
                            // If the stream cannot be opened it stays null, result becomes false
                            // and a failure toast follows.
                            inputStream = getContentResolver().openInputStream(finalUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        File newFile = null;
                        if (inputStream != null) {
                            FileOutputStream fos = null;
                            // Copies in 8 KB chunks until read returns -1.
                            final byte data[] = new byte[8192];
                            int len = -1;
                            newFile = FileUtil.getCacheDir(WChatForwardMessageActivity.this, "WChat/share");
                            if (newFile.exists() || newFile.mkdirs()) {
                                // The cache file gets a generated name plus the MIME extension
                                // when one is known. The display name sent to the peer is still
                                // finalFileName.
                                newFile = new File(newFile, finalFormat == null ? FileUtil.generateFileName() : FileUtil.generateFileName() + "." + finalFormat);
                            }
                            try {
                                fos = new FileOutputStream(newFile);
                                while ((len = inputStream.read(data)) > -1) {
                                    fos.write(data, 0, len);
                                }
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = false;
                            } finally {
                                CloseUtil.closeQuietly(inputStream, fos);
                            }

                        } else {
                            result = false;
                        }

                        // On success, the copy's path and length go to sendFileMessage, which
                        // moves to the UI thread itself. The dialog is always dismissed on the UI
                        // thread, whatever the outcome.
                        if (newFile != null && result) {
                            sendFileMessage(finalFileName, newFile.getAbsolutePath(), newFile.length(), type, talk, talkType, toUserInfo);
                        } else {
                            //发送失败
                            ToastUtil.showToast(R.string.failed_to_share);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
                    }
                });
            } else {
                // Without a stream, only non-empty EXTRA_TEXT is sent, as a text message.
                // Otherwise the failure toast is shown.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    CharSequence text = bundle.getCharSequence(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(text)) {
                        IMTextMsg messageDo = new IMTextMsg();
                        messageDo.mMsg = text;
                        sendMsgWithKf(talk, messageDo, talkType, toUserInfo, null);
                        ToastUtil.imageToast(R.string.sent, R.drawable.wchat_ic_toast_success);
                        onBackPressed();
                        return;
                    }
                }
                //发送失败
                ToastUtil.showToast(R.string.failed_to_share);
                onBackPressed();
            }
        } else {
            // Forwards started by startSelf show the "sent" toast before the send runs.
            ToastUtil.imageToast(R.string.sent, R.drawable.wchat_ic_toast_success);
            if(pendingMessage != null) {
                // Messages with attachments get an upload listener before sending.
                if(pendingMessage instanceof WithAttachment) {
                    ((WithAttachment)pendingMessage).setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
                }
                sendMsgWithKf(talk, pendingMessage, talkType, toUserInfo, null);
                setResult(RESULT_OK);
                onBackPressed();
                // Cleared after sending so that a later launch does not resend the same static
                // message or inherit the batch flag.
                pendingMessage = null;
                forwardMessage = null;
                isBatchForward = false;
            } else if(messagesToForward != null) {
                ExecutorUtil.getIOExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if(messagesToForward.size() > 0) {
                            currentMessage = messagesToForward.get(currentIndex);
                            targetTalk = talk;
                            targetTalkType = talkType;
                            targetUserInfo = toUserInfo;
                            sendAllMessages();
                        }
                    }
                });
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }



    /**
     * Sends every list entry in order to the stored target, giving attachment messages an upload
     * listener. It runs on the IO thread and passes sendListener each time.
     */
    private void sendAllMessages() {
        for(int i = 0; i < messagesToForward.size(); i++) {
            IMMessage message = messagesToForward.get(i);
            if(message instanceof WithAttachment) {
                ((WithAttachment)message).setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
            }
            sendMsgWithKf(targetTalk, message, targetTalkType, targetUserInfo, sendListener);
        }
    }

    /**
     * Builds a file message whose url is the local path, with an upload listener. It posts to the
     * UI thread, so it can be called from the IO copy task, then shows the "sent" toast and
     * closes.
     */
    private void sendFileMessage(final String fileName, final String filePath,
                                 final long size, final String format, final Talk talk,
                                 final int talkType, final Message.MessageUserInfo toUserInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMFileMsg fileMessageDo = new IMFileMsg();
                fileMessageDo.originalFileName = fileName;
                fileMessageDo.url = filePath;
                fileMessageDo.format = format;
                fileMessageDo.size = size;
                fileMessageDo.setUploadListener(new MessageLogic(WChatClient.at(clientIndex)));
                sendMsgWithKf(talk, fileMessageDo, talkType, toUserInfo, null);
                ToastUtil.imageToast(R.string.sent, R.drawable.wchat_ic_toast_success);
                onBackPressed();
            }
        });
    }

    /**
     * Returns true when a content authority resolves to a provider of this package. Otherwise it
     * resolves the path (filePath, or the URI path for file or scheme-less URIs) and returns true
     * when the canonical path is the data directory or lies under it.
     */
    private boolean isOwnPrivateData(Uri uri, String filePath) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        if ("content".equals(scheme) && authority != null) {
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            if (info != null && getPackageName().equals(info.packageName)) {
                return true;
            }
        }
        String path = filePath;
        if (TextUtils.isEmpty(path) && (scheme == null || "file".equals(scheme))) {
            path = uri.getPath();
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths resolve ".." and symlinks. The separator stops a sibling such as
            // "<dataDir>2/x" from matching the prefix "<dataDir>".
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If the path cannot be resolved, it is treated as private and the share is refused.
            return true;
        }
    }

    /**
     * Starts from the URI's last path segment. MediaStore URIs are asked for DISPLAY_NAME, falling
     * back to the last segment of DATA. Other content URIs on KitKat and later are asked for
     * OpenableColumns.DISPLAY_NAME, and query errors are only logged.
     */
    private String resolveFileName(Uri uri, String format) {
        String scheme = uri.getScheme();
        String filename = uri.getLastPathSegment();

        if ("content".equals(scheme)) {
            if ("media".equals(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (columnIndex > -1) {
                            String fName = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(fName)) {
                                filename = fName;
                            } else {
                                //DISPLAY_NAME 为空时通过 DATA 获取
                                columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                if(columnIndex > -1) {
                                    fName = cursor.getString(columnIndex);
                                    if (!TextUtils.isEmpty(fName)) {
                                        filename = fName.substring(fName.lastIndexOf("/") + 1);
                                    }
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex > -1) {
                            String fName = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(fName)) {
                                filename = fName;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // Appends the lowercased extension when it is missing, compared case-insensitively. For
        // example, "photo" with "jpg" becomes "photo.jpg", while "photo.JPG" is left unchanged.
        if (!TextUtils.isEmpty(format)) {
            format = "." + format.toLowerCase();
            if (!filename.toLowerCase().endsWith(format)) {
                filename += format;
            }
        }

        return filename;
    }
}
