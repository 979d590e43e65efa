/*
 * Turns incoming chat messages into system notifications, or into a vibration and ringtone when
 * the app's process is already in the foreground. dispatchMessage drives a three-stage chain:
 * fillNotificationContent fills a NotificationContainer with title, ticker and text, possibly
 * after one or two async contact lookups. loadNotificationImage then fetches a large icon on the
 * UI thread, and the last callback builds the notification, applies the daytime sound and
 * vibration defaults and posts it. Each stage hands off by calling CallBack.done, so the container
 * is the state shared across those callbacks. The helper registers itself as a login-user listener
 * when constructed and unregisters in finalize.
 */
package com.android.gmacs.chat.business;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.gmacs.R;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;
import com.android.gmacs.logic.NotifyHelper;
import com.android.gmacs.sound.SoundPlayer;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.GmacsConfig;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.MultiImageComposer;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.data.IMDefaultContactInfoMsg;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.msg.data.IMEvaluationCard2Msg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMProvideCardContactInfoMsg;
import com.common.gmacs.msg.data.IMUniversalCard7Msg;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.MessagePair;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.talk.TalkType;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class MessageNotifyHelper extends NotifyHelper implements ClientManager.LoginUserInfoListener{

    /**
     * Used by every builder in NotificationContainer; on API 26 and later dispatchMessage reads
     * this id back from the built notification and creates a high-importance channel with it
     * before posting.
     */
    public static final String CHANNEL_ID = "wchat_message";

    protected Context context;

    public MessageNotifyHelper(int clientIndex, Context context) {
        super(clientIndex);
        // Keeping the application context rather than the one passed in means the client manager,
        // which holds this helper as a listener, does not keep an Activity alive.
        this.context = context.getApplicationContext();
        WChatClient.at(clientIndex).getClientManager().addLoginUserInfoListener(this);
    }

    @Override
    protected Notification buildNotification(Notification notification) {
        if (notification == null){
            return null;
        }
        //判断当前时间是否在8:00到22:00
        Calendar now = Calendar.getInstance();
        // The clones keep today's date and the seconds and milliseconds of now; only hour and
        // minute change. So at 22:00:30 the upper bound is also 22:00:30, now is not after it, and
        // alerts stay on; at 22:01 they are off.
        Calendar _8Clock = (Calendar) now.clone();
        _8Clock.set(Calendar.MINUTE, 0);
        _8Clock.set(Calendar.HOUR_OF_DAY, 8);
        Calendar _10Clock = (Calendar) now.clone();
        _10Clock.set(Calendar.MINUTE, 0);
        _10Clock.set(Calendar.HOUR_OF_DAY, 22);
        boolean activeVibrator = false;
        boolean activeSoundAlert = false;
        if (!now.before(_8Clock) && !now.after(_10Clock)) {
            activeVibrator = true;
            activeSoundAlert = true;
        }
        // Zeroing first drops any defaults the builder set, which lets the vibrate flag be
        // assigned outright and sound be OR-ed on top.
        notification.defaults = 0;
        if(activeVibrator){
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        if(activeSoundAlert){
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        return notification;
    }

    @Override
    protected void dispatchMessage(final Message message) {

        if (isAppInForeground(context)) {
            playNotificationAlert();
            return;
        }
        final int notificationId = NotifyHelper.generateNotifyId(notifyId
                , WChatClient.at(notifyId).getTalkIdBySenderTo(
                        new MessagePair(message.mSenderInfo, message.mReceiverInfo)));
        // The container is created first so its PendingIntent already exists when the final
        // callback builds the notification.
        final NotificationContainer container = new NotificationContainer(createOpenChatIntent(message), notificationId);
        fillNotificationContent(container, message, new CallBack() {
            @Override
            public void done() {
                loadNotificationImage(container, new CallBack() {
                    @Override
                    public void done() {
                        // PRIORITY_HIGH governs heads-up display before API 26; from API 26 the
                        // importance comes from the channel created below.
                        Notification notification = buildNotification(container.buildNotification(NotificationCompat.PRIORITY_HIGH));
                        if (notification != null){
                            NotificationManager cnotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (cnotificationManager != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String channelId = notification.getChannelId();
                                    // Creating the channel on every post is harmless: for an id
                                    // that already exists Android keeps the existing channel's
                                    // importance and settings and only updates its name.
                                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "微聊消息", NotificationManager.IMPORTANCE_HIGH);
                                    cnotificationManager.createNotificationChannel(notificationChannel);
                                }
                                cnotificationManager.notify(notificationId, notification);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts the app as foreground only if a running process named exactly as the package has
     * IMPORTANCE_FOREGROUND. A missing ActivityManager or a null process list gives false, so the
     * notification path is taken instead.
     */
    protected boolean isAppInForeground(Context context){
        boolean isAppOnForeground = false;

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
        if (activityManager != null) {
            appProcesses = activityManager.getRunningAppProcesses();
        }
        if (appProcesses == null) {
            return isAppOnForeground;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                isAppOnForeground = true;
                break;
            }
        }
        return isAppOnForeground;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        WChatClient.at(notifyId).getClientManager().removeLoginUserInfoListener(this);
    }

    @Override
    public void onLoginUserInfoChanged(Contact loginUser) {
        loginUser.getName();
    }

    /**
     * Mutable holder written by fillNotificationContent and loadNotificationImage and read by
     * buildNotification. It is an inner class so it can use the outer context.
     */
    class NotificationContainer {
        Bitmap largeIcon;
        String ticker;
        String title;
        String contentText;
        PendingIntent contentIntent;
        /**
         * Null or empty means no download. One URL loads a single bitmap, and several are composed
         * into one image by loadNotificationImage.
         */
        String[] imageUrls;

        NotificationContainer(Intent intent, int notificationId) {
            // With FLAG_UPDATE_CURRENT and the talk-based id as request code, a later message for
            // the same talk reuses the PendingIntent and replaces its extras with the newest
            // message's.
            contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * The three builders differ only in icons. Below Lollipop, R.drawable.icon is the small
         * icon and there is no large icon. From Lollipop on, icon_transparent is the small icon
         * and the large icon is either the downloaded bitmap or R.drawable.icon decoded from
         * resources.
         */
        Notification buildNotification(int priority) {
            Notification supportGroupNotification;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                supportGroupNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setPriority(priority)
                        .build();
            } else {
                if (largeIcon == null) {
                    supportGroupNotification = new NotificationCompat.Builder(context,CHANNEL_ID)
                            .setTicker(ticker)
                            .setContentTitle(title)
                            .setContentText(contentText)
                            .setSmallIcon(R.drawable.icon_transparent)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setPriority(priority)
                            .build();
                } else {
                    supportGroupNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setTicker(ticker)
                            .setContentTitle(title)
                            .setContentText(contentText)
                            .setSmallIcon(R.drawable.icon_transparent)
                            .setLargeIcon(largeIcon)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setPriority(priority)
                            .build();
                }
            }
            return supportGroupNotification;
        }
    }

    /**
     * 构造打开该条消息的intent
     */
    @Nullable
    private Intent createOpenChatIntent(Message message) {
        Intent openChatActivityIntent = null;
        try {
            openChatActivityIntent = new Intent(context, Class.forName(GmacsUiUtil.getAppMainClassName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (openChatActivityIntent != null) {
            final Message.MessageUserInfo targetUser = message.getTalkOtherUserInfo();
            openChatActivityIntent.putExtra("push_to_clientIndex", notifyId);
            openChatActivityIntent.putExtra("talkType", message.mTalkType);
            WChatClient client = WChatClient.at(notifyId);
            // If the logged-in user's role for this message equals SHOP_KF_ROLE, the shop id and
            // source are taken from the receiver side; otherwise they come from the sender side.
            if (message.isShop()) {
                if (message.getRole(client.getUserId(), client.getSource()) == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
                    openChatActivityIntent.putExtra("shopId", message.mReceiverInfo.mUserId);
                    openChatActivityIntent.putExtra("shopSource", message.mReceiverInfo.mUserSource);
                } else {
                    openChatActivityIntent.putExtra("shopId", message.mSenderInfo.mUserId);
                    openChatActivityIntent.putExtra("shopSource", message.mSenderInfo.mUserSource);
                }
            }
            openChatActivityIntent.putExtra("userId", targetUser.mUserId);
            openChatActivityIntent.putExtra("userSource", targetUser.mUserSource);
            openChatActivityIntent.putExtra("refer", message.getRefer());
            openChatActivityIntent.putExtra("fromNotify", true);
            openChatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return openChatActivityIntent;
    }

    /**
     * Below Lollipop the large icon is never used, so the download is skipped, as it is when there
     * are no URLs; done then runs at once on the caller's thread. Otherwise loading starts on the
     * UI thread, and done is called from the loader's listener.
     */
    final void loadNotificationImage(final NotificationContainer container, final CallBack callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || container.imageUrls == null || container.imageUrls.length == 0) {
            callback.done();
        } else {
            final String[] imageUrls = container.imageUrls;
            ExecutorUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imageUrls.length == 1) {
                        ImageLoader imageLoader = RequestManager.getInstance().getImageLoader();
                        imageLoader.get(imageUrls[0], new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callback.done();
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                // Only a non-null bitmap finishes the chain here; a failed load
                                // finishes through onErrorResponse without an icon.
                                if (response.getBitmap() != null) {
                                    container.largeIcon = response.getBitmap();
                                    callback.done();
                                }
                            }
                        }, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE, ImageView.ScaleType.CENTER_CROP,1,0);
                    } else {
                        ImageLoader imageLoader = RequestManager.getInstance().getImageLoader();
                        imageLoader.get(imageUrls, new ImageLoader.MultiImageListener() {
                            @Override
                            public void onResponse(ImageLoader.MultiImageContainer response, boolean isImmediate) {
                                // A null bitmap with isImmediate true is a first answer from the
                                // loader, and a later call is waited for. A null bitmap on a later
                                // call ends the chain without an icon.
                                if (response.getBitmap() != null) {
                                    container.largeIcon = response.getBitmap();
                                    callback.done();
                                }else {
                                    if (!isImmediate){
                                        callback.done();
                                    }
                                }
                            }
                        }, new MultiImageComposer(NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE,false), NetworkImageView.IMG_RESIZE,NetworkImageView.IMG_RESIZE, ImageView.ScaleType.CENTER_CROP,0,0);
                    }
                }
            });
        }
    }

    /**
     * Continuation passed between the fill, image and post stages; a stage calls done once it has
     * finished writing to the container.
     */
    interface CallBack {
        void done();
    }

    /**
     * Sets a default title and then picks the text. A friend-request talk gets fixed text at once.
     * Otherwise the other party is looked up asynchronously, and the result type chooses the
     * one-to-one, group or plain-text path.
     */
    private void fillNotificationContent(final NotificationContainer container, final Message message, final CallBack back) {
        // Despite its name, receiver holds the message's sender info; it is compared with the
        // request sender and later added as the group message's sender.
        final Message.MessageUserInfo receiver = message.mSenderInfo;
        final Message.MessageUserInfo targetUser = message.getTalkOtherUserInfo();
        container.title = "微聊提醒";
        // The shortcut applies only when the sender id is "SYSTEM_FRIEND" with source 1999.
        // imageUrls stays null, so no download happens and the default icon is shown.
        if (TalkType.isUserRequestTalk(message)
                && receiver.mUserId.equals("SYSTEM_FRIEND")
                && receiver.mUserSource == 1999
                ) {
            container.ticker = "您收到一条好友请求";
            container.contentText = "您收到一条好友请求";
            back.done();
            return;
        }
        TalkOtherPair talkOtherPair = new TalkOtherPair(targetUser.mUserId,
                targetUser.mUserSource, message.getTalkShopParams());
        // The lookup passes the talk's shop parameters along with the other party's id and source.
        WChatClient.at(notifyId).getContactsManager().getShopUserInfoAsync(talkOtherPair, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errorCode, String errorReason, UserInfo userInfo) {
                if (userInfo instanceof Contact) {
                    container.imageUrls = new String[]{userInfo.avatar};
                    // The ticker starts as the plain text. Location, evaluation-card,
                    // provide-contact and default-contact messages replace it with the sender's
                    // display name plus a fixed phrase, and IMUniversalCard7Msg keeps the plain
                    // text.
                    container.ticker = message.getMsgContent().getPlainText();
                    if (message.getMsgContent() instanceof IMLocationMsg){
                        container.ticker = userInfo.getNameToShow() + "分享了一个地理位置";
                    }else if (message.getMsgContent() instanceof IMEvaluationCard1Msg
                            || message.getMsgContent() instanceof IMEvaluationCard2Msg){
                        container.ticker = userInfo.getNameToShow() + "邀请您进行评价";
                    }else if(message.getMsgContent() instanceof IMUniversalCard7Msg){
                        container.ticker = message.getMsgContent().getPlainText();
                    }else if(message.getMsgContent() instanceof IMProvideCardContactInfoMsg){
                        container.ticker = userInfo.getNameToShow() + "邀请您提供联系方式";
                    }else if(message.getMsgContent() instanceof IMDefaultContactInfoMsg){
                        container.ticker = userInfo.getNameToShow() + "的联系方式";
                    }
                    container.contentText = container.ticker;
                    back.done();

                } else if (userInfo instanceof Group) {
                    // The group name, or a fixed fallback when it is empty, is appended to the
                    // default title after a dash.
                    container.title += "-" + (TextUtils.isEmpty(userInfo.getName()) ? "群聊" : userInfo.getName());
                    HashSet<Pair> pairs = new HashSet<>();
                    // The first four members are seeded into the batch lookup, so their contacts
                    // are fetched and can feed a composed group avatar. Example: a group of 10
                    // contributes members 0 to 3.
                    for (int i = 0; i < ((Group) userInfo).getMembers().size() && i < 4; i++) {
                        GroupMember groupMember = ((Group) userInfo).getMembers().get(i);
                        pairs.add(new Pair(groupMember.getId(), groupMember.getSource()));
                    }
                    /**
                     * 若@全部成员或@我
                     */
                    boolean isContainAtMeOrEveryone = false;
                    /**
                     * @其他群成员且不包含我发的信息
                     */
                    if (message.atInfoArray != null) {
                        // Stops at the first mention whose source is 10000 or more or which names
                        // the logged-in user. Mentions collected before that are then discarded.
                        // Example: mentions [A, B, me] set the flag and add nothing, while [A, B]
                        // adds both so their names can be substituted.
                        HashSet<Pair> pairHashSet = new HashSet<>();
                        for (Message.AtInfo atInfo : message.atInfoArray) {
                            isContainAtMeOrEveryone = (atInfo.userSource >= 10000
                                    || WChatClient.at(notifyId).isSelf(atInfo.userId, atInfo.userSource));
                            if (isContainAtMeOrEveryone) {
                                break;
                            }
                            pairHashSet.add(new Pair(atInfo.userId, atInfo.userSource));
                        }
                        if (!isContainAtMeOrEveryone && !pairHashSet.isEmpty()) {
                            pairs.addAll(pairHashSet);
                        }
                    }
                    /**
                     * 添加信息发送人
                     */
                    if (MessageStrategy.isShowSenderName(message) || isContainAtMeOrEveryone) {
                        pairs.add(new Pair(receiver.mUserId, receiver.mUserSource));
                    }
                    final boolean finalIsContainAtMeOrEveryone = isContainAtMeOrEveryone;
                    WChatClient.at(notifyId).getContactsManager().getUserInfoBatchAsync(pairs, new ContactsManager.UserInfoBatchCb() {
                        @Override
                        public void onGetUserInfoBatch(int errorCode, String errorReason, List<UserInfo> users) {
                            // On a failed or empty batch the ticker is the fixed mention marker or
                            // the plain text. The image is the group avatar only if one is set,
                            // and no composed avatar is used.
                            if (errorCode != 0 || users == null || users.isEmpty()) {
                                if (finalIsContainAtMeOrEveryone) {
                                    container.ticker = "[有人@我]";
                                } else {
                                    container.ticker = message.getMsgContent().getPlainText();
                                }
                                container.contentText = container.ticker;
                                if (!TextUtils.isEmpty(userInfo.avatar)) {
                                    container.imageUrls = new String[]{userInfo.avatar};
                                }
                                back.done();
                            } else {
                                String displaySenderName = "";
                                // For each returned user, the group members are searched for the
                                // same id and source, and that member gets the contact attached.
                                // The search covers every member when a sender name is needed,
                                // otherwise only the first four that were seeded. The sender's
                                // name prefers the member's group name and falls back to the
                                // user's own name.
                                for (UserInfo user : users) {
                                    boolean hasGetDisplaySender = finalIsContainAtMeOrEveryone || MessageStrategy.isShowSenderName(message);
                                    GroupMember selectedGroupMember = null;
                                    for (int i = 0; i < ((Group) userInfo).getMembers().size() && (hasGetDisplaySender || i < 4); i++) {
                                        GroupMember groupMember = ((Group) userInfo).getMembers().get(i);
                                        if (TextUtils.equals(user.getId(), groupMember.getId()) && user.getSource() == groupMember.getSource()) {
                                            groupMember.setContact((Contact) user);
                                            selectedGroupMember = groupMember;
                                            break;
                                        }
                                    }

                                    if (hasGetDisplaySender) {
                                        if (TextUtils.equals(user.getId(), message.mSenderInfo.mUserId) && user.getSource() == message.mSenderInfo.mUserSource) {
                                            if (selectedGroupMember == null) {
                                                displaySenderName = user.getName();
                                            } else {
                                                displaySenderName = selectedGroupMember.getName();
                                            }
                                        }
                                    }
                                }

                                // Mention positions refer to the original text, so offset tracks
                                // the running change in length and the mentions are taken in
                                // ascending position. Example: a mention at 3 to 5 replaced by
                                // "@Alice " (7 chars) adds 5 to offset, and the next mention's
                                // range shifts right by 5. Out-of-range or empty-name cases are
                                // skipped.
                                StringBuilder stringBuilder = new StringBuilder(message.getMsgContent().getPlainText());
                                if (message.atInfoArray != null) {
                                    int offset = 0;
                                    for (Message.AtInfo atInfo : message.atInfoArray) {
                                        for (GroupMember groupMember : ((Group) userInfo).getMembers()) {
                                            if (atInfo.userSource == groupMember.getSource()
                                                    && TextUtils.equals(atInfo.userId, groupMember.getId())) {
                                                String aliasName = groupMember.getNameToShow();
                                                int start = atInfo.startPosition + offset;
                                                int end = atInfo.endPosition + offset;
                                                if (!TextUtils.isEmpty(aliasName) && start >= 0 && end <= stringBuilder.length() && start < end) {
                                                    String replacement = "@" + aliasName + " ";
                                                    stringBuilder.replace(start, end, replacement);
                                                    offset += replacement.length() - (end - start);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (MessageStrategy.isShowSenderName(message)) {
                                    if (!TextUtils.isEmpty(displaySenderName)) {
                                        // The name and colon are inserted before the marker below,
                                        // so the result reads marker, then "Bob:", then the text.
                                        stringBuilder.insert(0, ":").insert(0, displaySenderName);
                                    }
                                }
                                if (finalIsContainAtMeOrEveryone) {
                                    stringBuilder.insert(0, "[有人@我]");
                                }
                                container.ticker = stringBuilder.toString();
                                // These overrides replace the whole ticker, marker and mention
                                // names included; if no sender name was found, only the phrase
                                // remains.
                                if (message.getMsgContent() instanceof IMLocationMsg){
                                    container.ticker = displaySenderName + "分享了一个地理位置";
                                }else if (message.getMsgContent() instanceof IMEvaluationCard1Msg
                                        || message.getMsgContent() instanceof IMEvaluationCard2Msg){
                                    container.ticker = displaySenderName + "邀请您进行评价";
                                }
                                container.contentText = container.ticker;


                                if (!TextUtils.isEmpty(userInfo.avatar)) {
                                    container.imageUrls = new String[]{userInfo.avatar};
                                } else {
                                    // With no group avatar, member avatars, at most four, are
                                    // composed into several URLs, which sends
                                    // loadNotificationImage down its multi-image path.
                                    container.imageUrls = TalkStrategy.composeGroupAvatarWithGroupMember((Group) userInfo, 4, NetworkImageView.IMG_RESIZE);
                                }
                                back.done();
                            }
                        }
                    });
                } else {
                    // 直接使用传入的文本，舍弃富文本风格
                    container.ticker = message.getMsgContent().getPlainText();
                    // A null userInfo from a failed lookup also lands here, since it fails both
                    // instanceof tests; no imageUrls are set, so the default icon is used.
                    container.contentText = container.ticker;
                    back.done();
                }
            }
        });
    }

    /**
     * Reads per-user switches under "<userId>|openVibration" and "<userId>|openSound", both true
     * by default. Unlike buildNotification, no time-of-day window applies. The pattern waits 100
     * ms, vibrates 400, pauses 100 and vibrates 400, and repeat index -1 plays it once.
     */
    private void playNotificationAlert() {
        Boolean openVibration = GmacsConfig.UserConfig.getParam(WChatClient.at(notifyId).getUserId() + "|openVibration", true);
        if (openVibration) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                //判断设备是否有振动马达
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);
                }
            }
        }
        Boolean openSound = GmacsConfig.UserConfig.getParam(WChatClient.at(notifyId).getUserId() + "|openSound", true);
        if (openSound) {

            // The default notification ringtone is played through SoundPlayer rather than through
            // a notification, because none is posted in the foreground case.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_NOTIFICATION);

            SoundPlayer.getInstance().startPlaying(uri);
        }
    }

}
