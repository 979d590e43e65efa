/*
 * Creates and holds at most two chat engine clients. Each client is bound to its own native
 * ClientInternal and its own set of managers, and the class also keeps process-wide state: the
 * application context, the server environment and the last network type sent to the engine.
 * initClients must run first, because it fills the static client list, sets up logging, creates
 * the engines through ClientInternal.init, attaches the managers and registers system listeners.
 * Connectivity, proxy, activity-resume and device-idle events all end in setNetworkStatus, a proxy
 * setter or an app status change on the engine. loginBatch and logoutBatch drive the engines and
 * update each client's cached user id, source, token and login state, while incoming engine
 * commands are parsed per client and either handled here or passed to registered EngineReceiver
 * listeners.
 */
package com.common.gmacs.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.common.gmacs.parse.command.Command;
import com.common.gmacs.parse.command.HunterCommand;
import com.common.gmacs.parse.command.UploadLogCommand;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.pair.MessagePair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.tunnel.TunnelEntity;
import com.common.gmacs.utils.GLog;
import com.dortefen.wblog.WLog;
import com.dortefen.wblog.WLogConfig;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.InitParams;
import com.dortefen.wchat.api.bean.LoginPair;
import com.dortefen.wchat.api.bean.LoginUserInfo;
import com.dortefen.wchat.api.internal.ClientInternal;
import com.dortefen.wchat.api.utils.LogUploader;
import com.dortefen.wchat.api.utils.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 管理WChat系统的客户端。每个WChatClient持有一套独立的WChatSDK系统引擎
 */
public final class WChatClient {

    /**
     * 代表线上环境
     */
    public static final int SERVER_ONLINE = 0;
    /**
     * 代表研发测试环境
     */
    public static final int SERVER_RDTEST = 1;
    /**
     * 代表测试环境
     */
    public static final int SERVER_QATEST = 2;
    /**
     * 代表预发布环境
     */
    public static final int SERVER_PREREALEASE = 3;
    /**
     * 代表集成环境
     */
    public static final int SERVER_INTEGRATE = 4;

    /**
     * Set by initClients and null before it. Several static methods return early, and getContext
     * only logs, when it is still null.
     */
    public static Context sAppContext;
    /**
     * Version name from the package manager, or an empty string when the lookup fails; it is
     * copied into every client's InitParams.
     */
    public static String sAppVersion;
    /**
     * Clients in creation order, so an index here matches the index of the SDKOptions entry and of
     * the engine returned by ClientInternal.init. It is filled only by the first initClients call
     * that has options, and createClients caps it at two entries.
     */
    private static List<WChatClient>clients=new ArrayList<>(2);
    /**
     * Last value given to setServerEnvi; it stays at SERVER_ONLINE (0) until that is called.
     */
    private static int serverEnvi;
    /**
     * Last network type code pushed to the engine: 0 no usable network, 1 unlisted mobile subtype,
     * 2, 3 and 4 for the 2G, 3G and LTE groups, 5 WiFi. setNetworkStatus compares against it so an
     * unchanged type is not pushed again.
     */
    private static volatile int networkStatus = 0;
    /**
     * Stays null when ClientInternal.init returned fewer engines than clients; most per-client
     * engine work checks for this and is skipped.
     */
    private ClientInternal clientInternal;
    /**
     * Read inside the engine's DB upgrade callback each time it fires, so clearing it through
     * unregisterDBUpgradeProgress silences progress without touching the engine.
     */
    private volatile DBUpgradeProgressCallback dbUpgradeProgressCallback;
    /**
     * Invoked on every setLoginState call, for both login and logout.
     */
    private Define.RegLoginStatusCb loginStatusCallback;
    /**
     * appId comes from the SDKOptions in createClients; deviceId and imToken are written by
     * loginBatch after the engine login call is issued.
     */
    private volatile String appId;
    private volatile String deviceId;
    private volatile boolean loggedIn;
    private volatile String imToken;
    /**
     * 只负责存储上次的loginUserId
     */
    private volatile String userId = "";
    /**
     * 只负责存储上次的loginUserSource
     */
    private volatile int source = -1;
    /**
     * Guarded by synchronizing on the list itself; add, remove and both dispatch loops in the
     * command callback take that lock.
     */
    private final List<EngineReceiver> engineReceivers = new ArrayList<>();
    /**
     * For the client at index 0 these managers are the shared getInstance objects, and other
     * clients get new instances (see setupClients). BangBangManager is always a new instance.
     */
    private ClientManager clientManager;
    private BusinessManager businessManager;
    private CommandManager commandManager;
    private ContactsManager contactsManager;
    GroupManager groupManager;
    private MediaToolManager mediaToolManager;
    MessageManager messageManager;
    RecentTalkManager recentTalkManager;
    private TunnelManager tunnelManager;
    private BangBangManager bangBangManager;

    /**
     * 避免外部new
     */
    private WChatClient() {

    }

    /**
     * Throws IndexOutOfBoundsException when index is not below the list size, for example at(1)
     * when only one SDKOptions entry was given.
     */
    public static WChatClient at(int index) {
        return clients.get(index);
    }

    /**
     * Returns true only for a non-empty id and a non-negative source: ("", 3) and ("u1", -1) both
     * give false. loginBatch uses it to drop entries.
     */
    public static boolean checkUserValidate(@NonNull String loginUserId, @IntRange(from = 0) int loginUserSource) {
        return !TextUtils.isEmpty(loginUserId) && loginUserSource >= 0;
    }

    /**
     * Does nothing when this client has no engine. setupClients calls it only after the managers
     * are attached, because the handler below uses messageManager.
     */
    private void registerReceiveCommandCallback() {
        if (clientInternal != null) {
            clientInternal.setReceiveCommandCallback(new Define.RegReceiveCommandCb() {
                @Override
                public void done(String data) {
                    // Every raw command string is tracked before any parsing, so the analytics
                    // event fires even for data that is later handled internally.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("content", data);
                    DataAnalysisUtils.trackEvent(WChatClient.this, Gmacs.EVENT_RECEIVE_COMMAND, params);

                    // 解析隧道实体数据，通知到对应的应用
                    TunnelEntity tunnelEntity = TunnelEntity.parse(data);
                    // Tunnel data takes precedence: once it parses, only tunnel listeners receive
                    // it and command parsing is skipped entirely.
                    if (tunnelEntity != null) {
                        synchronized (engineReceivers) {
                            for (EngineReceiver receiver : engineReceivers) {
                                if (receiver instanceof TunnelManager.OnReceiveTunnelDataListener) {
                                    ((TunnelManager.OnReceiveTunnelDataListener) receiver).onReceivedTunnel(tunnelEntity);
                                }
                            }
                        }
                        return;
                    }
                    // 正常匹配
                    Command command = Command.parseCommand(data);
                    if (command != null) {
                        if (command instanceof UploadLogCommand) {
                            // 该命令在core里做了处理，不需要再后续去回调转发
                            final UploadLogCommand uploadLogCommand = (UploadLogCommand) command;
                            // The 1000L literal turns the seconds values into milliseconds in long
                            // arithmetic, e.g. start_time 1600000000 becomes 1600000000000,
                            // without int overflow.
                            LogUploader.upload(uploadLogCommand.start_time * 1000L, uploadLogCommand.end_time * 1000L);
                            return;
                        }else if (command instanceof HunterCommand) {
                            // Hunter commands are consumed by the message manager and never reach
                            // external listeners.
                            messageManager.handleHunterCommand ( (HunterCommand)command );
                            return;
                        }
                    }
                    // 开始转发命令到外部
                    synchronized (engineReceivers) {
                        for (EngineReceiver receiver : engineReceivers) {
                            if (receiver instanceof CommandManager.OnReceivedCommandListener) {
                                CommandManager.OnReceivedCommandListener listener = (CommandManager.OnReceivedCommandListener) receiver;
                                if (command != null) {
                                    listener.onReceivedCommand(command);
                                } else {
                                    listener.onReceivedJSONString(data);
                                }
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Called once, from the first successful initClients. The Application cast relies on
     * sAppContext having come from getApplicationContext.
     */
    private static void registerSystemReceivers() {
        /* 注册网络状态监听 */
        NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.registerSelf(sAppContext);
        /* 注册程序前后台监听 */
        ((Application)sAppContext).registerActivityLifecycleCallbacks(new AppMonitor());
        /* 注册休眠状态监听 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, idle mode switches the engine to suspended. Any other broadcast
            // switches it back to running and stamps the last online time on the index-0
            // ClientManager singleton.
            BroadcastReceiver deviceSleepReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    GLog.nativeLog("ACTION_DEVICE_IDLE_MODE_CHANGED " + intent);
                    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null && powerManager.isDeviceIdleMode()) {
                        ClientInternal.setAppStatus(Define.AppStatus.STATUS_SUSPENDED);
                    } else {
                        ClientInternal.setAppStatus(Define.AppStatus.STATUS_RUNNING);
                        // 恢复运行时刷新下最后在线时间
                        ClientManager.getInstance().setLastOnlineTime(System.currentTimeMillis());
                    }
                }
            };
            IntentFilter deviceSleepFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            sAppContext.registerReceiver(deviceSleepReceiver, deviceSleepFilter);
        }
    }

    /**
     * Uses the legacy global proxy settings. A null or empty host becomes "", so the engine never
     * receives a null host; the port is passed through unchanged.
     */
    private static void applyDefaultProxy() {
        String proHost = Proxy.getDefaultHost();
        int proPort = Proxy.getDefaultPort();
        if (TextUtils.isEmpty(proHost)) {
            proHost = "";
        }
        Define.ProxyInfo proxyInfo = new Define.ProxyInfo();
        proxyInfo.Host = proHost;
        proxyInfo.Port = proPort;
        proxyInfo.Bypass = "";
        proxyInfo.Pass = "";
        proxyInfo.User = "";
        ClientInternal.setProxy(proxyInfo);
    }

    /**
     * Static, so it acts on the engine as a whole rather than on one client.
     */
    public static void forceReconnect() {
        ClientInternal.forceReconnect();
    }

    /**
     * Returns the static list itself, not a copy; changing it changes what at and indexOf see.
     */
    public static List<WChatClient> getClients() {
        return clients;
    }

    public static int getCoreSDKVersionCode() {
        return ClientInternal.getCoreVersionCode();
    }

    public static int getServerEnvi() {
        return serverEnvi;
    }

    public static int indexOf(WChatClient client) {
        return clients.indexOf(client);
    }

    /**
     * Context and app version are refreshed on every call, but clients are created only on the
     * first call with a non-empty list while the list is still empty, so later calls do no engine
     * setup. Logging is configured from the first options entry only.
     */
    public static synchronized void initClients(@NonNull Context context, @NonNull @Size(min = 1, max = 2) List<SDKOptions> sdkOptionsList) {
        sAppContext = context.getApplicationContext();
        sAppVersion = getAppVersion(context);
        if (sdkOptionsList != null && sdkOptionsList.size() > 0 && clients.size() == 0) {
            initLogging(sdkOptionsList.get(0));
            createClients(sdkOptionsList);
            registerSystemReceivers();
            // Native trace reports are forwarded to DataAnalysisUtils with their type and
            // parameters unchanged.
            NativeUtils.setWmdaTraceCallback(new Define.WmdaTraceCallback() {
                @Override
                public void onReport(int type, HashMap<String, String> params) {
                    DataAnalysisUtils.onNativeReport(type, params);
                }
            });
        }
    }

    /**
     * True only for the exact string "SYSTEM_FRIEND" together with channel 1999; ("SYSTEM_FRIEND",
     * 1) gives false.
     */
    public static boolean isAddFriend(@NonNull String direct, @IntRange(from = 0) int channel) {
        return "SYSTEM_FRIEND".equals(direct) && channel == 1999;
    }

    public static synchronized void loginBatch(Map<WChatClient, LoginUser> userMap, final ClientManager.CallBack callBack) {
        if (userMap != null && userMap.size() > 0) {
            final List<LoginPair> paramsList = new ArrayList<>();
            final Map<WChatClient, LoginUser> loginUsers = userMap;
            for (Iterator<Map.Entry<WChatClient, LoginUser>> iterator = loginUsers.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<WChatClient, LoginUser> entry = iterator.next();
                WChatClient client = entry.getKey();
                LoginUser v = entry.getValue();
                // An entry is skipped when the client, the user, the client's engine or the user
                // check is missing or fails. A skipped entry is neither logged in nor has its
                // stored state changed.
                if (client != null && v != null && client.getClientInternal() != null && checkUserValidate(v.userId, v.userSource)) {
                    // A null device id or token is replaced by "" in the LoginUser itself, so the
                    // fields copied after login also get "".
                    if (v.deviceId == null) {
                        v.deviceId = "";
                    }
                    if (v.imToken == null) {
                        v.imToken = "";
                    }
                    LoginUserInfo loginUserInfo = new LoginUserInfo(v.userId, v.userSource, v.imToken, v.deviceId);
                    paramsList.add(new LoginPair(client.getClientInternal(), loginUserInfo));
                    // 切换用户后，重新设置一次登录前的Config
                    client.getClientInternal().setConfig(client.clientManager.buildConfig(sAppContext), client.clientManager.extraConfig);
                    // 切换用户后重新拉取用户信息
                    client.clientManager.cachedLoginUserInfo = null;
                    client.clientManager.setRetryCount(0);
                    client.clientManager.setLastOnlineTime(System.currentTimeMillis());

                    // Unregistering first keeps repeated logins of the same user from registering
                    // the listener twice.
                    client.contactsManager.unRegisterUserInfoChange(v.userId, v.userSource, client.clientManager.userInfoChangeListener);
                    client.contactsManager.registerUserInfoChange(v.userId, v.userSource, client.clientManager.userInfoChangeListener);
                }
            }

            // When no entry passed validation, the method returns before the engine call, so the
            // callback is never invoked.
            if (paramsList.size() == 0) {
                return;
            }

            // The log uploader is tagged with the first valid pair's user, in map iteration order.
            LoginUserInfo loginUserInfo = paramsList.get(0).loginUserInfo;
            if (null != loginUserInfo) {
                LogUploader.setUser(loginUserInfo.userId, loginUserInfo.userSource);
            }
            // Refreshes the network type and proxy so the engine has current values before
            // connecting.
            setNetworkStatus();
            final long startTime = System.currentTimeMillis();
            // All valid engines are passed in one call; the single callback receives one ErrorInfo
            // for the whole batch.
            ClientInternal.loginBatch(paramsList.toArray(new LoginPair[paramsList.size()]), new Define.LoginCallback() {
                @Override
                public void onLoginCallback(Define.ErrorInfo errorInfo) {
                    final long endTime = System.currentTimeMillis();
                    if (callBack != null) {
                        callBack.done(errorInfo.errorCode, errorInfo.errorMessage);
                    }
                    // 统计登录，只上报第一个账号
                    Iterator<Map.Entry<WChatClient, LoginUser>> iterator = loginUsers.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<WChatClient, LoginUser> entry = iterator.next();
                        LoginUser v = entry.getValue();
                        final HashMap<String, String> params = new HashMap<>();
                        params.put("user_id", v.userId);
                        params.put("source", String.valueOf(v.userSource));
                        params.put("code", String.valueOf(errorInfo.errorCode));
                        // Elapsed time from just before the engine call to the callback, e.g.
                        // start 1000 and end 1350 give "350".
                        params.put("duration", String.valueOf(endTime - startTime));
                        params.put("type", String.valueOf(loginUsers.size()));
                        DataAnalysisUtils.trackGlobalEvent(Gmacs.EVENT_LONG_LINK_LOGIN, params);
                    }
                }
            });
            // 这些数据放到最后设置
            for (Iterator<Map.Entry<WChatClient, LoginUser>> iterator = loginUsers.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<WChatClient, LoginUser> entry = iterator.next();
                LoginUser v = entry.getValue();
                WChatClient client = entry.getKey();
                if (v != null && client != null && client.getClientInternal() != null && checkUserValidate(v.userId, v.userSource)) {
                    client.userId = v.userId;
                    client.imToken = v.imToken;
                    client.deviceId = v.deviceId;
                    client.source = v.userSource;
                    // The fields above are set first, then setLoginState stores the same user
                    // again and notifies the login status callback.
                    client.setLoginState(true, v.userId, v.userSource);
                    client.clientManager.getLoginUserInfo(v.userId, v.userSource);
                    client.clientManager.getClientConfig();
                }

            }

        }
    }

    /**
     * The parameter shadows the static clients field, so inside this method clients is the
     * caller's list. Array positions match the list positions.
     */
    public static synchronized void logoutBatch(List<WChatClient> clients) {
        if (clients != null && clients.size() > 0) {
            ClientInternal[] clientInternals = null;
            for (int i = 0; i < clients.size(); i++) {
                if (clients.get(i).getClientInternal() != null) {
                    if (clientInternals == null) {
                        clientInternals = new ClientInternal[clients.size()];
                    }
                    clientInternals[i] = clients.get(i).getClientInternal();
                    // Each client's manager state is cleared before the single batched engine
                    // logout below.
                    clients.get(i).clientManager.onLogout();
                } else {
                    continue;
                }
            }
            // When no client in the list had an engine, the engine is not called at all.
            if (clientInternals != null) {
                ClientInternal.logoutBatch(clientInternals);
            }
        }
    }

    /**
     * No-op before initClients. Otherwise it applies only when the app's package name equals one
     * of the two names checked below.
     */
    public static void setBlockCommandAck(boolean blockCommandAck) {
        if (null == sAppContext) {
            return;
        }
        // 该设置只能用于内部版本
        if (sAppContext.getApplicationInfo ().packageName.equals ("com.dortefen.wchat") ||
                sAppContext.getApplicationInfo ().packageName.equals ("com.dortefen.wchat.test")) {
            ClientInternal.setBlockCommandAck(blockCommandAck);
        }
    }

    /**
     * Maps the active network to a type code, pushes it to the engine only when it differs from
     * the last pushed value, and returns it either way. It is called from loginBatch, the
     * connectivity receiver and every activity resume.
     */
    public static int setNetworkStatus() {
        int netType = 0;
        final Context context = sAppContext;
        if (context == null) {
            return netType;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return netType;
        }
        NetworkInfo info = null;
        try {
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            // 获取失败时按无网络处理
        }
        // Logs the network info; a failed lookup above leaves info null, which falls through as
        // type 0.
        GLog.d("WChatClient", info + "");
        if (info != null) {
            GLog.d("WChatClient", info.getState() + "");
            // Only connected or connecting networks get a non-zero type. Transports other than
            // WiFi and mobile, such as Ethernet, also stay at 0.
            if (info.isConnectedOrConnecting()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = 5;    // WiFi
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:      // 2G
                        case TelephonyManager.NETWORK_TYPE_EDGE:      // 2G
                        case TelephonyManager.NETWORK_TYPE_CDMA:      // 2G
                        case TelephonyManager.NETWORK_TYPE_1xRTT:     // 2G
                        case TelephonyManager.NETWORK_TYPE_IDEN:      // 2G
                            netType = 2;  // 2G
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:      // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:    // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:    // 3G
                        case TelephonyManager.NETWORK_TYPE_HSDPA:     // 3G
                        case TelephonyManager.NETWORK_TYPE_HSUPA:     // 3G
                        case TelephonyManager.NETWORK_TYPE_HSPA:      // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:    // 3G
                        case TelephonyManager.NETWORK_TYPE_EHRPD:     // 3G
                        case TelephonyManager.NETWORK_TYPE_HSPAP:     // 3G
                            netType = 3; // 3G
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:      // LTE
                            netType = 4; // 4G
                            break;
                        default:
                            // Any mobile subtype not listed above gets 1, so a connected mobile
                            // network is never reported as 0.
                            netType = 1;
                    }
                }
            }
        }
        GLog.d("WChatClient", "Network Type : " + netType);
        // Example: moving from LTE (4) to WiFi (5) differs, so the proxy is applied and the engine
        // is told 5. A repeated WiFi event finds 5 equal to 5 and pushes nothing.
        if (WChatClient.networkStatus != netType) {
            GLog.d("WChatClient", "setNetworkStatus: " + netType);
            // A proxy is applied only on WiFi; every other type, including no network, clears it.
            // API 23 and above read it from ConnectivityManager, older levels use the legacy
            // global settings.
            if (netType == 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    applyProxyInfo(connectivityManager.getDefaultProxy());
                } else {
                    applyDefaultProxy();
                }
            } else {
                ClientInternal.clearProxy();
            }
            ClientInternal.setNetworkStatus(Define.NetworkStatus.valueOf(netType));
            WChatClient.networkStatus = netType;
        }
        return netType;
    }

    /**
     * Stored for getServerEnvi and forwarded to the engine as a ServerLevel; the annotation limits
     * it to 0 through 4.
     */
    public static void setServerEnvi(@IntRange(from = SERVER_ONLINE, to = SERVER_INTEGRATE) int envi) {
        serverEnvi = envi;
        ClientInternal.setServerLevel(Define.ServerLevel.valueOf(envi));//根据不同的服务器设置不同的环境
    }

    public  IBangBangManager getBangBangManager () {
        return bangBangManager;
    }

    public IBusinessManager getBusinessManager () {
        return businessManager;
    }

    public  IClientManager getClientManager () {
        return clientManager;
    }

    public  ICommandManager getCommandManager () {
        return commandManager;
    }

    /**
     * Returns the concrete ContactsManager, unlike the other getters, which return interfaces.
     */
    public ContactsManager getContactsManager () {
        return contactsManager;
    }

    /**
     * 店铺会话中的联系人操作；店铺参数由各接口自带，这里返回同一个 ContactsManager。
     */
    public IContactManager getContactManager(ShopParams shopParams) {
        return contactsManager;
    }

    /**
     * Before initClients this returns null after only a debug log; buildInitParams depends on it
     * being set.
     */
    public  Context getContext() {
        if (sAppContext == null) {
            GLog.d( "WChatClient", "请先初始化" );
        }
        return sAppContext;
    }

    public  String getDeviceId() {
        return deviceId;
    }

    public  IGroupManager getGroupManager () {
        return groupManager;
    }

    public  String getIMToken() {
        return imToken;
    }

    public IMediaToolManager getMediaToolManager () {
        return mediaToolManager;
    }

    public IMessageManager getMessageManager () {
        return messageManager;
    }

    public  IRecentTalkManager getRecentTalkManager () {
        return recentTalkManager;
    }

    public  int getSource() {
        return source;
    }

    public String getTalkIdByOtherShop(@NonNull TalkOtherPair talkOtherPair) {
        // Despite the NonNull annotation, a null pair is handled by returning an empty talk id.
        if (talkOtherPair == null) {
            GLog.e("WChatClient", "DoublePair当前为null，请检查是否初始化赋值！！！");
            return "";
        }
        // The shop id and shop source are passed only when the shop source equals 9999; otherwise
        // "" and -1 are sent. Both branches use this client's current user id and source.
        if (talkOtherPair.getShopParams() != null && talkOtherPair.getShopParams().getShopSource() == 9999) {
            return ClientInternal.getTalkIdByOtherShop(getUserId(), getSource(), talkOtherPair.getOtherId(),
                                                       talkOtherPair.getOtherSource(), talkOtherPair.getShopParams().getShopId(),
                                                       talkOtherPair.getShopParams().getShopSource());
        } else {
            return ClientInternal.getTalkIdByOtherShop(getUserId(), getSource(), talkOtherPair.getOtherId(),
                                                       talkOtherPair.getOtherSource(), "", -1);
        }
    }

    public  String getTalkIdBySenderTo(@NonNull MessagePair messagePair) {
        if (messagePair == null) {
            GLog.e( "WChatClient", "MessagePair信息不合法，请检查是否初始化赋值！！！" );
            return "";
        }
        // The engine derives the talk id from the current user plus the pair's sender and receiver
        // ids and sources.
        return ClientInternal.getTalkIdBySenderTo(getUserId(), getSource(), messagePair.getSenderId(),
                                                  messagePair.getSenderSource(), messagePair.getReceiverId(),
                                                  messagePair.getReceiverSource());
    }

    public ITunnelManager getTunnelManager () {
        return tunnelManager;
    }

    public  String getUserId() {
        return userId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public  boolean isSelf(String userId, int source) {
        // Returns false for an empty id, so after logout, when userId is "" and source is -1,
        // every call gives false.
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, this.userId) && source == this.source;
    }

    public void registerDBUpgradeProgress(DBUpgradeProgressCallback callback) {
        // A null callback is ignored. Each call installs a new engine callback, and that callback
        // always forwards to whatever the field holds at the time.
        if (callback == null) {
            return;
        }
        this.dbUpgradeProgressCallback = callback;
        if (getClientInternal() != null) {
            getClientInternal().setDBUpgradeCallback(new Define.RegDBUpgradeCb() {
                @Override
                public void onProgress(int progress) {
                    if (dbUpgradeProgressCallback != null) {
                        dbUpgradeProgressCallback.onProgress(progress);
                    }
                }
            });
        }
    }

    public void unregisterDBUpgradeProgress(DBUpgradeProgressCallback callback) {
        // Compares by reference, so only the currently registered instance clears the field.
        if (callback == dbUpgradeProgressCallback) {
            dbUpgradeProgressCallback = null;
        }
    }

    private static void initLogging(SDKOptions sdkOptions) {
        // One console flag drives DataAnalysisUtils, WLog and GLog. An empty app id is only
        // logged, and initialization continues.
        DataAnalysisUtils.init(sAppContext, sdkOptions.isConsoleLogEnable());
        WLog.init(sAppContext, new WLogConfig.Builder().setDebugLogEnable(sdkOptions.isConsoleLogEnable()).build());
        GLog.consoleLoggable = sdkOptions.isConsoleLogEnable();
        if (TextUtils.isEmpty(sdkOptions.getAppId())) {
            GLog.e("WChatClient", "初始化失败！AppId为空，请检查微聊初始化参数");
        }
    }

    /**
     * Package-private so managers in this package can reach the engine; callers must handle null.
     */
    ClientInternal getClientInternal() {
        return clientInternal;
    }

    public IMessageManager getMessageManager(ShopParams shopParams) {
        // A new ShopMessageManager is returned on every call when the shop id is non-empty and the
        // source equals 9999. Any other input returns the shared messageManager.
        if (shopParams == null || TextUtils.isEmpty(shopParams.getShopId()) || shopParams.getShopSource() != 9999) {
            return messageManager;
        }
        return new ShopMessageManager(this, shopParams);
    }

    public IRecentTalkManager getRecentTalkManager(ShopParams shopParams) {
        // Same rule as getMessageManager(ShopParams): a new RecentShopTalkManager for a shop
        // source of 9999 with an id, otherwise the shared recentTalkManager.
        if (shopParams == null || TextUtils.isEmpty(shopParams.getShopId()) || shopParams.getShopSource() != 9999) {
            return recentTalkManager;
        }
        return new RecentShopTalkManager(this, shopParams);
    }

    /**
     * Always uses the legacy global proxy path; the receiver calls it on API levels below 21.
     */
    static void refreshProxy() {
        applyDefaultProxy();
    }

    /**
     * Returns the versionName, or "" when the package manager is null or the package is not found.
     */
    private static String getAppVersion(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        }
        return "";
    }

    /*
     * 初始化引擎，并为每个WChatClient实例创建和绑定各个manager
     */
    private static void setupClients(List<InitParams> initParamsList) {
        // toArray fills this correctly sized array in place, so parseInitParams[idx] below refers
        // to the same params built for client idx.
        final InitParams[] parseInitParams = new InitParams[initParamsList.size()];
        final ArrayList<ClientInternal> clientInternals = ClientInternal.init(initParamsList.toArray(parseInitParams), sAppContext);
        final HashMap<String, String> params = new HashMap<>();
        // Native library load results and failure message are reported once, right after the
        // engines are created.
        params.put("load_so_first_result", String.valueOf(ClientInternal.loadSoResults[0]));
        params.put("load_so_second_result", String.valueOf(ClientInternal.loadSoResults[1]));
        params.put("load_failed_msg", ClientInternal.loadFailedMsg);
        DataAnalysisUtils.trackGlobalEvent(Gmacs.EVENT_SO_LOAD, params);
        for (int idx = 0; idx < clients.size(); idx++) {
            WChatClient plugins = clients.get(idx);
            // Index 0 reuses the singletons, so code that calls getInstance directly always acts
            // on the first client.
            plugins.clientManager = idx == 0 ? ClientManager.getInstance() : new ClientManager();
            plugins.businessManager = idx == 0 ? BusinessManager.getInstance() : new BusinessManager();
            plugins.commandManager = idx == 0 ? CommandManager.getInstance() : new CommandManager();
            plugins.contactsManager = idx == 0 ? ContactsManager.getInstance() : new ContactsManager();
            plugins.groupManager = idx == 0 ? GroupManager.getInstance() : new GroupManager();
            plugins.mediaToolManager = idx == 0 ? MediaToolManager.getInstance() : new MediaToolManager();
            plugins.messageManager = idx == 0 ? MessageManager.getInstance() : new MessageManager();
            plugins.recentTalkManager = idx == 0 ? RecentTalkManager.getInstance() : new RecentTalkManager();
            plugins.tunnelManager = idx == 0 ? TunnelManager.getInstance() : new TunnelManager();
            plugins.bangBangManager = new BangBangManager ();
            // Managers are attached, and the command callback registered, only when an engine
            // exists for this index. clientManager.init below runs for every client either way.
            if (clientInternals != null && idx < clientInternals.size()) {
                plugins.setClientInternal(clientInternals.get(idx));
                plugins.clientManager.attach(plugins);
                plugins.businessManager.attach(plugins);
                plugins.commandManager.attach(plugins);
                plugins.contactsManager.attach(plugins);
                plugins.groupManager.attach(plugins);
                plugins.mediaToolManager.attach(plugins);
                plugins.messageManager.attach(plugins);
                plugins.recentTalkManager.attach(plugins);
                plugins.tunnelManager.attach(plugins);
                plugins.bangBangManager.attach(plugins);
                plugins.registerReceiveCommandCallback();
            }
            plugins.clientManager.init(sAppContext, parseInitParams[idx]);
        }
    }

    private static void createClients(List<SDKOptions> sdkOptionsList) {
        final List<InitParams> initParamsList = new ArrayList<>();
        // The i < 2 bound caps creation at two clients even when more options are given.
        for (int i = 0; i < sdkOptionsList.size() && i < 2; i++) {
            WChatClient client = new WChatClient();
            // buildInitParams calls getContext, so sAppContext must already be set; initClients
            // sets it before calling here.
            initParamsList.add( client.buildInitParams(sdkOptionsList.get(i)) );
            client.setAppId(sdkOptionsList.get(i).getAppId());
            clients.add(client);
        }
        setupClients(initParamsList);
    }

    private InitParams buildInitParams(@NonNull SDKOptions sdkOptions) {
        final InitParams params = new InitParams();
        // Every client uses the same private "wchat" app directory as its data dir.
        params.app_data_dir = getContext().getDir("wchat", Context.MODE_PRIVATE).getAbsolutePath();
        params.app_id = sdkOptions.getAppId();
        params.client_type = sdkOptions.getClientType();
        params.app_version = sAppVersion;
        params.talk_limit = sdkOptions.getTalkLimit();
        return params;
    }

    void setLoginStatusCallback(Define.RegLoginStatusCb callback) {
        this.loginStatusCallback = callback;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setLoggedIn(boolean loggedIn) {
        // Keeps the current user for a login; passing false resets userId and source to "" and -1.
        setLoginState(loggedIn, this.userId, this.source);
    }

    /**
     * 登录后会存储loginUserId，loginUserSource到userId和source，logout会清空变为“”和-1
     */
    private void setLoginState(boolean loggedIn, String userId, int userSource) {
        this.loggedIn = loggedIn;
        if (this.loggedIn) {
            this.userId = userId;
            this.source = userSource;
        } else {
            this.userId = "";
            this.source = -1;
        }
        if (loginStatusCallback != null) {
            // The callback gets the arguments, not the fields, so a logout through
            // setLoggedIn(false) still reports the previous user id and source.
            loginStatusCallback.onLoginStatus(userId, userSource, loggedIn);
        }
    }

    private void setClientInternal(ClientInternal object) {
        this.clientInternal = object;
    }

    void addEngineReceiver(@NonNull EngineReceiver receiver) {
        synchronized (engineReceivers) {
            // Uses equals to skip duplicates, so the same receiver is dispatched to only once.
            if (!engineReceivers.contains(receiver)) {
                engineReceivers.add(receiver);
            }
        }
    }

    String getAppId() {
        return appId;
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    private static void applyProxyInfo(ProxyInfo proxyInfo) {
        final Define.ProxyInfo proxy = new Define.ProxyInfo();
        // A null ProxyInfo gives host "" and port -1; the engine still gets a ProxyInfo rather
        // than having its proxy cleared.
        proxy.Host = (null == proxyInfo) ? "" : proxyInfo.getHost();
        proxy.Port = (null == proxyInfo) ? -1 : proxyInfo.getPort();
        proxy.Bypass = "";
        proxy.Pass = "";
        proxy.User = "";
        ClientInternal.setProxy(proxy);
    }

    void removeEngineReceiver(@NonNull EngineReceiver receiver) {
        synchronized (engineReceivers) {
            // Removing a receiver that was never added changes nothing.
            engineReceivers.remove(receiver);
        }
    }

    public static int getSDKVersionCode() {
        // Fixed build constants returned as written; they are not read from the package manager.
        return 2104011722;
    }

    public static String getSDKVersionName() {
        return "1.8.10.0";
    }

    public interface DBUpgradeProgressCallback {
        /**
         * Receives progress values from the engine as they arrive.
         */
        void onProgress(int progress);
    }

    /**
     * Dispatch checks the tunnel and command listener interfaces with instanceof, so a receiver
     * implementing both gets both kinds of callback.
     */
    interface EngineReceiver {
        // 接收引擎回调（隧道数据、命令）的监听者标记接口
    }

    /**
     * 网络状态变化监听
     */
    private static class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a connectivity change that leaves a usable network (type not 0), each
            // logged-in client whose cached user info is still null fetches it again.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                GLog.nativeLog("INTENT_ACTION_NETWORK_CHANGED");
                int netType = setNetworkStatus();
                if (netType != 0) {
                    if (getClients() != null && getClients().size() > 0) {
                        // 已登录但尚未获取到用户信息的账号重新拉取
                        for (int i = 0; i < getClients().size(); i++) {
                            WChatClient client = at(i);
                            if (client.isLoggedIn() && client.clientManager.cachedLoginUserInfo == null) {
                                client.getClientManager().getLoginUserInfo(client.getUserId(), client.getSource());
                            }
                        }
                    }
                }
            } else if (Proxy.PROXY_CHANGE_ACTION.equals(intent.getAction())) {
                // The proxy source depends on API level: below 21 the legacy global settings, 21
                // and 22 the broadcast's ProxyInfo extra, 23 and above
                // ConnectivityManager.getDefaultProxy.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    refreshProxy();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    final ProxyInfo proxyInfo = intent.getParcelableExtra(Proxy.EXTRA_PROXY_INFO);
                    applyProxyInfo(proxyInfo);
                } else {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        final ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
                        applyProxyInfo(proxyInfo);
                    }
                }
            }
        }

        /**
         * One receiver instance handles both connectivity and proxy change broadcasts.
         */
        public void registerSelf(Context context) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(Proxy.PROXY_CHANGE_ACTION);
            context.registerReceiver(this, intentFilter);
        }
    }

    /**
     * 页面回到前台时刷新网络状态
     */
    private static class AppMonitor implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Re-reads the network on every activity resume, so a change missed while in the
            // background is pushed to the engine; the other lifecycle callbacks do nothing.
            setNetworkStatus();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
