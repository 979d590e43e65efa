package com.dortefen.loginsdk.network.factory;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.thirdapi.ThirdUtils;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.DeviceUtils;
import com.dortefen.loginsdk.utils.TextChecker;

/**
 * 网络请求信息统一拼装
 */
public class NetWorkFactory {
    public static final String SEPARATOR = "＃";
    public static String template = "";
    private static NetWorkFactory instance;


    private NetWorkFactory() {

    }


    public static boolean init() {
        try {
            template = buildDeviceInfo(LoginSetting.appContext);
            NetWorkFactory tempInstance = new NetWorkFactory();
            instance = tempInstance;
        } catch (Exception ex) {
            LOGGER.e("Demo_TradeEnvironment", "Trade Application has error : ", ex);
            return false;
        }
        return true;
    }


    public static boolean isInitialized() {
        return instance != null;
    }


    public static NetWorkFactory getInstance() {
        NetWorkFactory localInstance = instance;
        if (localInstance == null) {
            throw new IllegalStateException("A NetWorkFactory must be initialized before use. " +
                    "A NetWorkFactory should be initialized in Application.onCreate() .");
        }
        return localInstance;
    }


    private static String buildDeviceInfo(Context context) {
        String imei = DeviceUtils.getImei(context);
        String brand = DeviceUtils.getModel();
        String osVersion = DeviceUtils.getOsVersion();
        String model = DeviceUtils.getModel();
        String language = DeviceUtils.getDeivceLanguage();
        String country = DeviceUtils.getDeviceCountry();
        String ad = DeviceUtils.getBrand();
        String display = DeviceUtils.getDisplayHxW(context);
        String appName = DeviceUtils.getApplicationName(context);
        String appVersion = DeviceUtils.getVersionName(context);
        String timeZone = DeviceUtils.getTimeZone();
        String operator = DeviceUtils.getSimOperatorType(context);
        String coderId = DeviceUtils.getCPUSerial();
        String memory = DeviceUtils.getDeviceMemory(context);
        String androidId = DeviceUtils.getAndroidID(context);
        String appId = DeviceUtils.getApplicationId(context);
        String wifiSSID = DeviceUtils.getWifiSSID(context);
        String wifiIP = DeviceUtils.getWifiIPAddress(context);
        String simulatorMsg = DeviceUtils.getEmulatorMsg(context);
        boolean rooted = DeviceUtils.isDeviceRoot();
        int deviceRoot = rooted ? 1 : 0;
        int simulatorStatus = TextUtils.isEmpty(simulatorMsg) ? 0 : 1;

        StringBuilder info = new StringBuilder();
        info.append("\u0001");
        info.append(imei);//IMEI 唯一识别码 1
        info.append(SEPARATOR);
        info.append("android");// 手机系统 2
        info.append(SEPARATOR);
        info.append(model);// 手机型号 3
        info.append(SEPARATOR);
        info.append(osVersion);// 手机系统 4
        info.append(SEPARATOR);
        info.append("%nettype");
        info.append(SEPARATOR);
        info.append(brand);// 手机型号 6
        info.append(SEPARATOR);
        info.append(language);// 系统语言 7
        info.append(SEPARATOR);
        info.append(country);// 系统所在国家 8
        info.append(SEPARATOR);
        info.append(ad);// 手机品牌 9
        info.append(SEPARATOR);
        info.append(display);// 屏幕宽高 10
        info.append(SEPARATOR);
        info.append(appName);// 应用名称 11
        info.append(SEPARATOR);
        info.append(appVersion);// 版本号 12
        info.append(SEPARATOR);
        info.append(timeZone);// 时区 13
        info.append(SEPARATOR);
        info.append(operator);// 运营商 14
        info.append(SEPARATOR);
        info.append("");
        info.append(SEPARATOR);
        info.append(coderId);// 手机唯一编号 16
        info.append(SEPARATOR);
        info.append(memory);// 手机内存大小 17
        info.append(SEPARATOR);
        info.append("");
        info.append(SEPARATOR);
        info.append("");
        info.append(SEPARATOR);
        info.append(wifiSSID);// 网络名称 20
        info.append(SEPARATOR);
        info.append(wifiIP);// ip地址 21
        info.append(SEPARATOR);
        info.append("");
        info.append(SEPARATOR);
        info.append("");
        info.append(SEPARATOR);
        info.append(deviceRoot);//是否越狱24
        info.append(SEPARATOR);
        info.append("%deviceid");//设备标识25
        info.append(SEPARATOR);
        info.append(simulatorStatus);//是否是模拟器26
        info.append(SEPARATOR);
        info.append(simulatorMsg);//模拟器返回信息27
        info.append(SEPARATOR);
        info.append("%thirdinfo");//第三方token
        info.append(SEPARATOR);
        info.append(androidId);//androidId 29
        info.append(SEPARATOR);
        info.append(appId);//appId 30
        info.append(SEPARATOR);
        info.append("%preMobileMaskMd5");//本机号码摘要 31
        info.append(SEPARATOR);
        info.append("%preMobileMaskFormat");//本机号码脱敏格式 32
        LOGGER.d("NetWorkFactory", info.toString());
        return info.toString();
    }


    public static String fillTemplate() {
        /** 动态参数放这里，用模板**/
        /**本机号码摘要-默认为空**/
        String preMobileMaskMd5 = "";

        String nettype = "";
        try {
            ConnectivityManager conn = (ConnectivityManager) LoginSetting.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            //有网络
            if (networkInfo != null && networkInfo.isConnected()) {
                //wifi
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    nettype = "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    //移动网络
                    nettype = networkInfo.getSubtypeName();

                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_CDMA:  // ~ 14-64 kbps
                        case TelephonyManager.NETWORK_TYPE_EDGE:  // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_GPRS:  // ~ 100 kbps
                        case TelephonyManager.NETWORK_TYPE_IDEN:  // ~25 kbps
                            nettype = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:      // ~ 400-7000 kbps
                        case TelephonyManager.NETWORK_TYPE_HSDPA:     // ~ 2-14 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSUPA:     // ~ 1-23 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPA:      // ~ 700-1700 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:    // ~ 5 Mbps
                        case TelephonyManager.NETWORK_TYPE_EHRPD:     // ~ 1-2 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPAP:     // ~ 10-20 Mbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:    // ~ 400-1000 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:    // ~ 600-1400 kbps
                            nettype = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:      // ~ 10+ Mbps
                            nettype = "4G";
                            break;
                        default:
                            if ("TD-SCDMA".equalsIgnoreCase(nettype) || "WCDMA".equalsIgnoreCase(nettype)) {
                                nettype = "3G";
                            } else if ("CDMA2000".equalsIgnoreCase(nettype)) {
                                nettype = "3G";
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.d("NetWorkFactory", "Exception", e);
            nettype = "";
        }

        String preMobileMaskFormat = "";
        if (!TextUtils.isEmpty(AccountCache.getInstance().getPhoneNumber())) {
            preMobileMaskFormat = AccountCache.getInstance().getPhoneNumber();
        }
        //本机号码
        if (!StringResolver.isEnabled("prefetch-phone-num")) {
            preMobileMaskFormat = "";
        }
        if (!TextUtils.isEmpty(preMobileMaskFormat)) {
            byte[] phoneBytes = preMobileMaskFormat.getBytes();
            preMobileMaskMd5 = DeviceUtils.encryptionMD5(phoneBytes);
        }
        String value = template
                .replace("%nettype", nettype)
                .replace("%deviceid", UserInfoStore.getLoginDeviceId())
                .replace("%thirdinfo", ThirdUtils.generateInjectThirdInfo())
                .replace("%preMobileMaskMd5", preMobileMaskMd5)
                .replace("%preMobileMaskFormat", TextChecker.maskPhone(preMobileMaskFormat));
        LOGGER.d("NetWorkFactory", value);
        return value;
    }
}
