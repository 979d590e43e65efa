/*
 * Collects and caches the identity and environment data that goes into a BaseProto.Base: a user
 * record with a persisted UUID, a visit record with app version, network type and operator, and a
 * device record with build, screen and identifier data. init must run first with a context; it
 * stores the application context in CollectConfig, loads the saved flag, builds user, visit and
 * device in that order, and then links them into base. The UUID, the flag and a fallback device id
 * are kept in the private SharedPreferences file "base_info_sp", with the UUID and the id
 * encrypted through AesCipher. Callbacks registered while no UUID is known are held until
 * notifyUuid hands each of them a UUID once.
 */
package com.dortefen.wmda.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.wmda.api.WMDADeviceInfoCallback;
import com.dortefen.wmda.crypto.AesCipher;
import com.dortefen.wmda.data.BaseProto;
import com.dortefen.wmda.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * BaseProto.Base信息管理器
 */

public class BaseInfoManager {

    /**
     * Holds the same user, visit and device objects as the fields below, so later changes to those
     * objects show in what getBase returns; it stays null until init has run.
     */
    private BaseProto.Base base;
    private BaseProto.Visit visit;//终端信息
    private BaseProto.Device device;//设备信息
    private BaseProto.User user;
    /**
     * Created lazily by getInstance, which is synchronized on the class, so concurrent first calls
     * still produce one instance.
     */
    private static BaseInfoManager instance;//实例对象
    /**
     * In-memory copy of the int stored under "flag"; init loads it, and setFlag writes to storage
     * only when the value changes.
     */
    private int flag = 0;//标记
    /**
     * Serializes reads and writes of the "flag" preference in loadFlag and saveFlag.
     */
    private final Object flagLock = new Object();//标记锁
    /**
     * Callbacks still waiting for a UUID; every access locks on the list itself.
     */
    private final ArrayList<WMDADeviceInfoCallback> callbacks = new ArrayList<WMDADeviceInfoCallback>();//回调列表

    /**
     * Private, so instances come only from getInstance.
     */
    private BaseInfoManager() {
    }

    /**
     * 单例模式获取BaseInfoManager实例
     *
     * @return
     */
    public synchronized static BaseInfoManager getInstance() {
        if (instance == null) {
            instance = new BaseInfoManager();
        }
        return instance;
    }

    /**
     * 初始化用户信息
     *
     * @param context
     */
    private void initUser(Context context) {
        long start = System.currentTimeMillis();
        user = new BaseProto.User();//创建用户信息对象
        // loadUuid returns early when user is null, so the record must be created before this
        // call.
        loadUuid(context);//加载uuid
        DeviceInfoUtil.logInfo("BaseInfoManager", "User初始化，耗时：" + (System.currentTimeMillis() - start) + "ms");
        DeviceInfoUtil.logInfo("BaseInfoManager", user.toString() + "");
    }

    /**
     * 初始化访问信息（Visit）
     *
     * @param context
     */
    private void initVisit(Context context) {
        long start = System.currentTimeMillis();
        visit = new BaseProto.Visit();//创建Visit对象
        visit.clientType = 1;//固定值:1
        visit.clientVer = DeviceInfoUtil.getAppVersion(context);//设置客户端版本
        visit.apn = DeviceInfoUtil.getApn(context);//网络类型
        visit.operator = DeviceInfoUtil.getOperator(context);//网络运营商
        DeviceInfoUtil.logInfo("BaseInfoManager", "Visit初始化，耗时：" + (System.currentTimeMillis() - start) + "ms");
        DeviceInfoUtil.logInfo("BaseInfoManager", visit.toString() + "");
    }

    /**
     * 设备信息（device）
     *
     * @param context
     */
    private synchronized void initDevice(Context context) {
        long start = System.currentTimeMillis();
        device = new BaseProto.Device();//创建BaseProto.Device对象
        // Null build fields become "", so these device fields never hold null from this step.
        device.devBrand = Build.BRAND == null ? "" : Build.BRAND;//设备品牌
        device.devMobel = Build.MODEL == null ? "" : Build.MODEL;//设备型号
        device.res = DeviceInfoUtil.getScreenResolution(context);//获取手机屏幕的分辨率
        device.os = "Android";
        device.osv = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        // initDeviceIds returns early when device is null, so it must come after the record is
        // created; it is also public, so the ids can be refilled later without rebuilding the
        // rest.
        initDeviceIds(context);//创建device id
        DeviceInfoUtil.logInfo("BaseInfoManager", "Device初始化，耗时：" + (System.currentTimeMillis() - start) + "ms");
        DeviceInfoUtil.logInfo("BaseInfoManager", device.toString() + "");
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        // Without an application context nothing is set up: base and the records stay null, so
        // getBase returns null and the user and visit setters do nothing.
        if (context == null || context.getApplicationContext() == null) {
            return;
        }
        // Only the application context is kept and passed on, so the stored reference does not tie
        // the singleton to a single activity or service.
        context = context.getApplicationContext();
        // setUuid, getUuid, setFlag and refreshApn read the context from CollectConfig later.
        CollectConfig.getInstance().setContext(context);
        long start = System.currentTimeMillis();
        initFlag(context);//初始化标记对象
        initUser(context);//初始化用户信息
        initVisit(context);//初始化访问信息
        initDevice(context);//初始化devices信息
        // This must come last, because it copies references to the three records built just above.
        assembleBase();//组成基本信息
        DeviceInfoUtil.logInfo("BaseInfoManager", "基础信息初始化完成，耗时：" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * 组装Base信息
     */
    private void assembleBase() {
        base = new BaseProto.Base();//初始化基础信息对象
        base.user = user;//为用户信息赋值
        base.visit = visit;//为访问信息赋值
        base.device = device;//为设备信息赋值
    }

    /**
     * 初始化Device信息
     *
     * @param context
     */
    public synchronized void initDeviceIds(Context context) {
        if (context == null || device == null) {
            return;
        }
        device.mac = DeviceInfoUtil.getMacAddress(context);//获取mac地址
        // A non-empty channel id from ConfigManager takes precedence and is stored in the imei
        // field instead of the value read from the device.
        if (!TextUtils.isEmpty(ConfigManager.getInstance().getChannelId())) {//查看channelId是否为空
            device.imei = ConfigManager.getInstance().getChannelId();//取得channelId赋值给imei
        } else {
            device.imei = DeviceInfoUtil.getImei(context);//获取imei
        }
        String androidId = DeviceInfoUtil.getAndroidId(context);//获取android id
        // When the system gives no Android id, the id saved in "base_info_sp" is reused, or a
        // random UUID is generated and saved encrypted, so the same value is reported across
        // launches.
        if (TextUtils.isEmpty(androidId)) {//检查android id是否为空
            SharedPreferences sp = context.getSharedPreferences("base_info_sp", Context.MODE_PRIVATE);
            androidId = sp.getString("id", "");//获取android id的值
            if (TextUtils.isEmpty(androidId)) {//如果android id为空
                // The new UUID is reported on this call; if saving fails, the error is only
                // logged, and a later call finds no saved id and generates a different one.
                androidId = UUID.randomUUID().toString();//创建android id
                SharedPreferences.Editor editor;
                try {
                    editor = sp.edit();
                    editor.putString("id", AesCipher.encryptHex("ragninzoovnnerf", androidId));//保存android id到本地
                    editor.apply();
                } catch (Exception e) {
                    DeviceInfoUtil.logError("BaseInfoManager", e.toString());
                }
            } else {//android id不为空，提取android id
                try {
                    // If decryption throws, the error is logged and androidId keeps the stored hex
                    // string, which is then reported as is.
                    androidId = AesCipher.decryptHex("ragninzoovnnerf", androidId);
                } catch (Exception e) {
                    DeviceInfoUtil.logError("BaseInfoManager", e.toString());
                }
            }
        }
        device.androidid = androidId;//将android id赋值给BaseProto.Device的对应参数
    }

    /**
     * 初始化标记
     *
     * @param context
     */
    private void initFlag(Context context) {
        long start = System.currentTimeMillis();
        loadFlag(context);//加载标记
        DeviceInfoUtil.logInfo("BaseInfoManager", "Flag初始化，耗时：" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * 加载标记信息
     *
     * @param context
     */
    private void loadFlag(Context context) {
        if (context == null) {
            flag = 0;
        }
        synchronized (flagLock) {//同步标记锁
            try {
                SharedPreferences sp = context.getSharedPreferences("base_info_sp", Context.MODE_PRIVATE);
                flag = sp.getInt("flag", 0);//获取标记值
            } catch (Exception e) {
                DeviceInfoUtil.logError("BaseInfoManager", e.toString());
            }
        }
    }

    /**
     * 加载UUID
     *
     * @param context
     */
    private void loadUuid(Context context) {
        if (user == null) {
            return;
        }
        // A null context clears the UUID to "" rather than keeping the previous value.
        if (context == null) {
            user.uuid = "";
            return;
        }
        // The user object is the lock shared with saveUuid and setAttribute.
        synchronized (user) {
            try {
                SharedPreferences sp = context.getSharedPreferences("base_info_sp", Context.MODE_PRIVATE);
                // Any exception while reading or decrypting is logged and leaves the UUID empty,
                // which getUuid treats as not yet loaded.
                user.uuid = AesCipher.decryptHex(AesCipher.key, sp.getString("uuid", ""));//获取uuid
            } catch (Exception e) {
                DeviceInfoUtil.logError("BaseInfoManager", e.toString());
                user.uuid = "";
            }
        }
    }

    /**
     * 存储UUID
     *
     * @param context
     * @param uuid
     */
    private void saveUuid(Context context, String uuid) {
        if (user == null) {
            return;
        }
        if (context == null) {
            return;
        }
        synchronized (user) {
            try {
                SharedPreferences sp = context.getSharedPreferences("base_info_sp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The same AesCipher.key is used here as in loadUuid, so a saved value can be read
                // back.
                editor.putString("uuid", AesCipher.encryptHex(AesCipher.key, uuid));//存储加密后的uuid
                editor.apply();
            } catch (Exception e) {
                DeviceInfoUtil.logError("BaseInfoManager", e.toString());
            }
        }
    }

    /**
     * 存储标记
     *
     * @param context
     * @param value
     */
    private void saveFlag(Context context, int value) {
        if (context == null) {
            return;
        }
        synchronized (flagLock) {
            try {
                SharedPreferences sp = context.getSharedPreferences("base_info_sp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("flag", value);//保存标记
                editor.apply();
            } catch (Exception e) {
                DeviceInfoUtil.logError("BaseInfoManager", e.toString());
            }
        }
    }

    /**
     * 设置UUID
     *
     * @param uuid
     */
    public synchronized void setUuid(String uuid) {
        // The in-memory value changes even when there is no context to persist it; waiting
        // callbacks are not told here, only through notifyUuid.
        if (user != null) {
            user.uuid = uuid;
        }
        saveUuid(CollectConfig.getInstance().getContext(), uuid);
    }

    /**
     * 获取UUID
     *
     * @return
     */
    public synchronized String getUuid() {
        String uuid = "";
        if (user != null) {
            // An empty in-memory UUID is reloaded from storage on every call until a non-empty
            // value appears; before init the method returns "".
            if (TextUtils.isEmpty(user.uuid)) {
                loadUuid(CollectConfig.getInstance().getContext());
            }
            uuid = user.uuid;
        }
        return uuid;
    }

    /**
     * 设置标记
     *
     * @param flag
     */
    public synchronized void setFlag(int flag) {
        // Storage is written only on a change: calling setFlag(3) twice saves once, and a value
        // equal to the one loaded by init is not rewritten.
        if (this.flag != flag) {
            this.flag = flag;
            saveFlag(CollectConfig.getInstance().getContext(), this.flag);
        }
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        if (user != null) {
            // A null id is stored as "", so getUserId returns null only if userId was never set.
            if (userId != null) {
                user.userId = userId;
            } else {
                user.userId = "";
            }
        }
    }

    /**
     * 获取用户id
     *
     * @return
     */
    public synchronized String getUserId() {
        return user != null ? user.userId : "";
    }

    /**
     * 获取标记
     *
     * @return
     */
    public int getFlag() {
        return flag;
    }

    /**
     * 设置渠道信息
     *
     * @param channel
     */
    public void setChannel(String channel) {
        if (visit != null) {
            // The channel is stored as given, including null, and is dropped silently before init.
            visit.channel = channel;
        }
    }

    /**
     * 移除回调
     *
     * @param callback
     */
    public void removeCallback(WMDADeviceInfoCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * 设置网络类型
     */
    public void refreshApn() {
        if (visit != null) {
            Context context = CollectConfig.getInstance().getContext();
            if (context == null) {
                // Without a context the network type is reported as "none".
                visit.apn = "none";
                return;
            }
            visit.apn = DeviceInfoUtil.getApn(context);//设置网络类型
        }
    }

    /**
     * 设置拓展属性
     *
     * @param key
     * @param value
     * @param index
     */
    public void setAttribute(String key, String value, int index) {
        if (user == null || TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (user) {
            // The extra array is requested from ConfigManager with 9 slots whenever it is missing
            // or has another length; index must address a slot of that array.
            if (user.extra == null || user.extra.length != 9) {
                user.extra = ConfigManager.getInstance().createAttributeArray(9);//创建一个长度为9的数组
            }
            BaseProto.Attribute attribute = new BaseProto.Attribute();//创建属性对象
            attribute.key = key;
            // A null value is stored as "", while the key is required to be non-empty above.
            if (value != null) {
                attribute.value = value;
            } else {
                attribute.value = "";
            }
            if (user.extra != null) {
                // Writing to an index that already holds an attribute replaces it.
                user.extra[index] = attribute;
            }
        }
    }

    /**
     * 获取基本信息
     *
     * @return
     */
    public BaseProto.Base getBase() {
        // The network type is read again on every call, so the returned base reflects the current
        // connection.
        refreshApn();
        // Only an existing array of the wrong length is replaced here; a null extra array is left
        // as it is.
        if ((user != null && user.extra != null) && user.extra.length != 9) {
            user.extra = ConfigManager.getInstance().createAttributeArray(9);
        }
        return base;
    }

    /**
     * 注入回调
     *
     * @param callback
     */
    public void addCallback(WMDADeviceInfoCallback callback) {
        if (callback == null) {
            return;
        }
        String uuid = "";
        // The UUID is looked up only once a context is known, since getUuid may read it from
        // storage.
        if (CollectConfig.getInstance().getContext() != null) {
            uuid = getUuid();
        }
        synchronized (callbacks) {
            // With a known UUID the callback is invoked at once and not kept; otherwise it is
            // queued once, with duplicates ignored, until notifyUuid runs.
            if (!TextUtils.isEmpty(uuid)) {
                callback.handleUUID(uuid);//处理uuid
            } else if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * 通知uuid更新了
     *
     * @param uuid
     */
    public void notifyUuid(String uuid) {
        synchronized (callbacks) {
            // Each callback is removed before it is invoked, so it receives the UUID once and the
            // list is empty when all calls return; the callbacks run while the list lock is held.
            for (Iterator iterator = callbacks.iterator(); iterator.hasNext(); ) {//遍历回调列表
                WMDADeviceInfoCallback callback = (WMDADeviceInfoCallback) iterator.next();
                iterator.remove();
                callback.handleUUID(uuid);//处理uuid
            }
        }
    }

}
