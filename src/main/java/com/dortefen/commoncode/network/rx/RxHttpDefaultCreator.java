/*
 * Supplies the defaults RxHttpEngineBuilder.build() uses when a piece was not configured: an
 * OkHttpClient, a common header source and an OOM reporter.
 */
package com.dortefen.commoncode.network.rx;

import android.util.Log;

import com.dortefen.commoncode.network.monitor.OOMReporter;
import com.dortefen.commoncode.network.monitor.ReportLog;
import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class RxHttpDefaultCreator {

    public static OkHttpClient creatDefaultOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //默认超时时间60s
        builder.connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).retryOnConnectionFailure(false);
        return builder.build();
    }

    public static ICommonHeader creatDefaultCommonHeader() {
        return new ICommonHeader() {
            @Override
            public Map<String, String> get(String url) {
                // A fresh empty map on every call, so no common headers are added.
                return new HashMap<>();
            }
        };
    }

    public static OOMReporter.IReport creatDefaultOOMReporter() {
        return new OOMReporter.IReport() {
            @Override
            public long customResponseSize() {
                // Long.MAX_VALUE makes the size limit unreachable, so checks compare against the
                // free heap alone.
                return Long.MAX_VALUE;
            }

            @Override
            public void onSizeLimitHit(ReportLog log) {
                Log.i("http", "limit-" + log.url + log.json());
            }
        };
    }
}
