/*
 * Groups the app's fixed values: WorkManager keys and ids for update checks and APK downloads,
 * download-state and update-type codes, stored-preference keys, third-party settings, server and
 * policy URLs, and router paths. The only changing state is NetConfig.currentServerUrl. It is read
 * from DBStorage when NetConfig first initialises, cycled and saved by switchIp, and returned by
 * getMainH5Url.
 */
package com.valmevio.utilimpl.lib.config;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;

public class GlobalConstant {
    /**
     * '1'表示已启用或已开启
     */
    public static final String ENABLED_FLAG = "1";

    /**
     * <p>自动检测APK更新的 work_tag.</p>
     */
    public static final String AUTO_CHECK_UPDATE_WORK_TAG = "workmanager_auto_check_update";

    /**
     * <p>WorkManager 后台任务进度的key.</p>
     */
    public static final String WORK_PROGRESS_KEY = "workmanager_progress";

    /**
     * <p>WorkManager 后台任务运行异常的key.</p>
     */
    public static final String WORKER_ERROR_KEY = "worker_error";
    /**
     * <p>WorkManager 检测到是否有新版本的key.</p>
     */
    public static final String CHECK_UPDATE_RESULT_KEY = "worker_check_update_result";

    /**
     * 下载APK后台任务的id
     */
    public static final String DOWNLOAD_APK_WORK_ID = "work_id_download_apk";

    /**
     * 检测应用版本更新后台运行任务
     */
    public static final String CHECK_APK_UPDATE_WORK_ID = "work_id_check_apk_update";

    /**
     * 检测应用版本更新后台任务链的id
     */
    public static final String CHECK_APK_UPDATE_CONTINUATION_ID = "continuation_id_check_apk_update";

    /**
     * APK文件保存的key
     */
    public static final String APK_SAVE_PATH_KEY = "work_apk_save_path";

    /**
     * APK下载的key
     */
    public static final String APK_DOWNLOAD_URL_KEY = "work_apk_download_url";

    /**
     * APK更新类型的key
     */
    public static final String APK_UPDATE_TYPE_KEY = "work_apk_update_type";

    /**
     * APK下载状态的key
     */
    public static final String APK_DOWNLOAD_STATE_KEY = "work_apk_download_state";

    /**
     * APK下载进度的key
     */
    public static final String APK_DOWNLOAD_PROGRESS_KEY = "work_apk_download_progress";

    /**
     * 默认Intent RequestCode
     */
    public static final int DEFAULT_REQUEST_CODE = 10001;

    /**
     * Download state codes run from 0 to 4. The update type codes below reuse 1 to 3, so a bare
     * number does not show which kind it is.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1; // downloading
    public static final int STATE_DOWNLOADED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELLED = 4;
    public static final int UPDATE_TYPE_OPTIONAL = 1;       // 自选更新
    public static final int UPDATE_TYPE_FORCED = 2;         // 强迫更新
    public static final int UPDATE_TYPE_SILENT = 3;         // 静默更新

    /**
     * 主H5页面的URL
     */
    public static String getMainH5Url() {
        // Reading this first initialises NetConfig, which loads the saved URL from DBStorage. With
        // nothing saved, it is the empty default rather than the production URL.
        return NetConfig.currentServerUrl;
    }

    public static final class PathConstant {
        // 下载文件保存路径
        public static final String DOWNLOAD_FILE_DIR = "download.file";
    }

    /**
     * Preference key names. NETWORK_IP_KEY is where switchIp saves the chosen server URL and where
     * NetConfig reads it from.
     */
    public static final class SPConstant {
        public static final String PUBLIC_KEY = "public_key";

        // 网络环境key值
        public static final String NETWORK_IP_KEY = "NETWORK_IP";

        // 同意用户协议和隐私政策
        public static final String AGREE_RULE_KEY = "is_agree_rule";
        // 登录页勾选同意用户协议和隐私政策
        public static final String LOGIN_CHECKED_AGREE_RULE_KEY = "is_login_checked_agree_rule";

    }

    /**
     * Project identifiers and third-party settings, kept as plain strings.
     */
    public static final class ThirdToolsConstant {
        public static final String PROJECT_NAME = "college";
        public static final String PROJECT_CODE = "yiqi";

        public static final String THIRD_PARTY_VALUE_1 = "YOUR_APP_ID_1";
        public static final String THIRD_PARTY_VALUE_2 = "YOUR_APP_ID_2";
        public static final String THIRD_PARTY_VALUE_3 = "YOUR_APP_KEY_3";
        public static final String THIRD_PARTY_VALUE_4 = "YOUR_APP_KEY_4";
        public static final String THIRD_PARTY_VALUE_5 = "63";
        public static final String THIRD_PARTY_VALUE_6 = "YOUR_APP_KEY_6";
        public static final String THIRD_PARTY_VALUE_7 = "63";
        public static final String THIRD_PARTY_VALUE_8 = "YOUR_APP_KEY_3";
        public static final String THIRD_PARTY_VALUE_9 = "YOUR_APP_KEY_9";
        public static final String THIRD_PARTY_VALUE_10 = "YOUR_APP_KEY_10";
        public static final String THIRD_PARTY_VALUE_11 = "65";
        public static final String THIRD_PARTY_VALUE_12 = "65";

    }

    public static final class NetConfig {
        static final String TEST_SERVER_URL = "http://test.campus-api.example";
        static final String TEST_SERVER_URL_BACKUP = "http://test.campus-api.example";
        static final String SANDBOX_SERVER_URL = "http://203.0.113.200:8001";
        /**
         * A JVM system property of that name overrides the literal. It is read once, when
         * NetConfig initialises.
         */
        public static final String PRODUCTION_SERVER_URL = System.getProperty("jiuyetong.server", "https://api.campus-app.example");

        //用户权益协议
        public static final String USER_PROTOCOL_URL = "https://portal.campus-app.example/#/useProtocol";
        //隐私政策
        public static final String PRIVACY_POLICY_URL = "https://portal.campus-app.example/#/privacyPolicy";

        /**
         * Public and mutable. switchIp saves its changes, but a direct assignment is not persisted
         * and is replaced by the stored value on the next start.
         */
        public static String currentServerUrl;

        // 读取已保存的网络环境
        static {
            // Runs on NetConfig's first use, so DBStorage must be ready by then.
            currentServerUrl = DBStorage.getInstance().getString(SPConstant.NETWORK_IP_KEY, "");
        }

        /**
         * Cycles from test to sandbox to production and back to test. Any value other than the
         * test or sandbox URL, including production and the empty default, moves to test. The new
         * URL is saved, then a message describing the switch is returned.
         */
        public static String switchIp() {
            String currentIpDescribe = "";

            // Uses exact string comparison, so a saved URL that differs even by a trailing slash
            // counts as unknown and goes to test.
            if (currentServerUrl.equals(TEST_SERVER_URL)) {
                currentServerUrl = SANDBOX_SERVER_URL;
                currentIpDescribe = "已切换到沙箱环境";
            } else if (currentServerUrl.equals(SANDBOX_SERVER_URL)) {
                currentServerUrl = PRODUCTION_SERVER_URL;
                currentIpDescribe = "已切换到正式线上环境";

            } else {
                currentServerUrl = TEST_SERVER_URL;
                currentIpDescribe = "已切换到测试环境";
            }
            DBStorage.getInstance().put(SPConstant.NETWORK_IP_KEY, currentServerUrl);
            return currentIpDescribe;
        }

    }

    /**
     * Router paths for the login page and the logout page.
     */
    public static final class Router {

        // 未登录跳转登录的路由地址
        public static final String LOGIN_PAGE = "/usedcars/user/login";
        public static final String LOGOUT_PAGE = "/user/logout";
    }
}
