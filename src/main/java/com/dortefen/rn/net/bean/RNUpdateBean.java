/*
 * Holds one bundle-update answer (url, bundle id, version) and the request that fetches it. The
 * nested Request picks its endpoint from RNHostSwitcher state and lists its query parameters. It
 * then turns them into a GET RxRequest whose body CommonParser maps onto RNUpdateBean by Gson
 * field names. WubaRNNetCenter creates it through buildRequest, calls createRxRequest, and then
 * sets a timeout before running it.
 */
package com.dortefen.rn.net.bean;

import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.parser.RxParser;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.net.CommonParser;
import com.dortefen.rn.switcher.RNHostSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * RN bundle更新接口请求返回的实体
 */
public class RNUpdateBean {

    // bundle url
    private String url;
    // bundle id
    private String bundleId;
    // bundle version
    private int ver;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        return "RNUpdateBean{" +
                "ver=" + ver +
                ", url='" + url + '\'' +
                ", bundleId='" + bundleId + '\'' +
                '}';
    }

    /**
     * url() and params() read RNHostSwitcher state on every call, so a request built after a
     * switch uses the new endpoint.
     */
    public static class Request extends RNBaseRequest<RNUpdateBean> {
        /**
         * %s is replaced by the stage name chosen in url().
         */
        private static final String APPROVE_URL = "http://rn.intranet.example/rn/getparalleltestresource/%s";

        // 更新接口的服务器（系统属性 jiuyetong.rn.hotupdate 可指向别的服务器，线上与测试同用）
        private static final String HOST = System.getProperty("jiuyetong.rn.hotupdate", "https://app.portal.example");
        private static final String TEST_HOST = System.getProperty("jiuyetong.rn.hotupdate", "https://apptest.portal.example");

        // bundle更新接口
        private static final String RELEASE_URL = HOST + "/api/base/hotupdate/getresource";
        private static final String DEBUG_URL = TEST_HOST + "/api/base/hotupdate/getresource";

        // 通用版线上接口地址
        private static final String UNIVERSAL_RELEASE_URL = HOST + "/api/base/hotupdate/rnresource";
        // 通用版测试接口地址
        private static final String UNIVERSAL_DEBUG_URL = TEST_HOST + "/api/base/hotupdate/rnresource";

        // bundle id
        private String bundleid;
        // bundle 版本号
        private String ver;
        // common bundle 版本号
        private String commver;
        // app version
        private String appver;

        /**
         * Private, so instances come through buildRequest; any of the four values may be null, and
         * createRxRequest then leaves that key out of the query.
         */
        private Request(String bundleid, String ver, String commver, String appver) {
            this.bundleid = bundleid;
            this.ver = ver;
            this.commver = commver;
            this.appver = appver;
        }

        public static Request buildRequest(String bundleid, String ver, String commver,
                                           String appver) {
            return new Request(bundleid, ver, commver, appver);
        }

        /**
         * 根据接口环境获取接口请求地址
         */
        @Override
        public String url() {
            // State 0 and any unlisted value select the release URL and 1 the test URL. States 2
            // to 6 map to alpha through epsilon, so 3 gives .../getparalleltestresource/beta.
            // States 7 and 8 select the universal release and test URLs.
            int state = RNHostSwitcher.getInstance().state();
            String url = "";
            switch (state) {
                case 1:
                    url = DEBUG_URL;
                    break;
                case 2:
                    url = String.format(APPROVE_URL, "alpha");
                    break;
                case 3:
                    url = String.format(APPROVE_URL, "beta");
                    break;
                case 4:
                    url = String.format(APPROVE_URL, "gamma");
                    break;
                case 5:
                    url = String.format(APPROVE_URL, "delta");
                    break;
                case 6:
                    url = String.format(APPROVE_URL, "epsilon");
                    break;
                case 7:
                    url = UNIVERSAL_RELEASE_URL;
                    break;
                case 8:
                    url = UNIVERSAL_DEBUG_URL;
                    break;
                default:
                    url = RELEASE_URL;
                    break;
            }
            return url;
        }

        // 0: GET
        @Override
        public int method() {
            return 0;
        }

        @Override
        public RxRequest<RNUpdateBean> createRxRequest() {
            // Retries are fixed at one here; the timeout is added later by the caller.
            RxRequest<RNUpdateBean> rxRequest = new RxRequest<RNUpdateBean>()
                    .setUrl(url())
                    .setRetryTimes(1)
                    .setParser(parser())
                    .setMethod(method());
            // Values go through String.valueOf and nulls are dropped, so a missing ver or commver
            // simply omits that key.
            List<Param> params = params();
            for (Param param : params) {
                Object value = param.value;
                if (value != null) {
                    rxRequest.addParam(param.key, String.valueOf(value));
                }
            }
            return rxRequest;
        }

        @Override
        public RxParser<RNUpdateBean> parser() {
            // Gson fills url, bundleId and ver by field name; absent fields stay null or 0.
            return new CommonParser<>(RNUpdateBean.class);
        }

        @Override
        public List<Param> params() {
            List<Param> params = new ArrayList<>();
            params.add(new Param("bundleid", bundleid));
            params.add(new Param("ver", ver));
            params.add(new Param("commver", commver));
            params.add(new Param("appversion", appver));
            params.add(new Param("appshort", WubaRNManager.getInstance().getAppshort()));
            // os=android is added for every state except 0 and 1. That includes the parallel-test
            // and universal endpoints, and unlisted states such as 9, which use the release URL
            // but still send os.
            int state = RNHostSwitcher.getInstance().state();
            if (state != 0 && state != 1) {
                params.add(new Param("os", "android"));
            }
            return params;
        }


    }
}
