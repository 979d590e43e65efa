package com.dortefen.rn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.strategy.BundleFileManager;

import rx.Observable;
import rx.functions.Func1;

/**
 * Releases the bundles built into the app (assets rn.zip: the core bundle, config.json and the
 * built-in business bundles) into the bundle base dir. That happens on the first start and after
 * an app update (a new version code), after clearing what was released or downloaded before.
 * Otherwise nothing is released.
 */
public final class RNReleaseInnerBundleHelper {

    private static final String SP_NAME = "wuba_rn_inner_bundle";
    private static final String KEY_RELEASED_VERSION = "released_version_code";

    private static class Holder {
        private static final RNReleaseInnerBundleHelper instance = new RNReleaseInnerBundleHelper();
    }

    public static RNReleaseInnerBundleHelper getInstance() {
        return Holder.instance;
    }

    private RNReleaseInnerBundleHelper() {
    }

    /**
     * Emits true once the built-in bundles are in place (released now or before).
     */
    public Observable<Boolean> release(final Context context) {
        final BundleFileManager fileManager = BundleFileManager.getInstance().prepare(context);
        final SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final long versionCode = versionCode(context);
        if (sp.getLong(KEY_RELEASED_VERSION, -1) == versionCode && fileManager.getCoreBundleFile().exists()) {
            return Observable.just(true);
        }
        WubaRNLogger.i("Release inner bundles for version " + versionCode);
        return fileManager.clearReleasedBundles()
                .concatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean cleared) {
                        return fileManager.releaseBundleFromAssets(context);
                    }
                })
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean released) {
                        if (released) {
                            sp.edit().putLong(KEY_RELEASED_VERSION, versionCode).apply();
                        }
                        return released;
                    }
                });
    }

    private static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
