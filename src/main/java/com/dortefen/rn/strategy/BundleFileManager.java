/*
 * A singleton that manages the on-disk layout under filesDir/opt_rn: the core bundle, config.json,
 * and one directory per business bundle. Each bundle directory holds a versioned bundle file, temp
 * files, the downloaded zip and an INFO JSON with the version. prepare(context) must run before
 * most methods, which assert that the base path is set; releaseBundleFromAssets sets the path
 * itself. The heavier disk work is returned as Observables that do nothing until subscribed. INFO
 * contents are read and written with Gson.
 */
package com.dortefen.rn.strategy;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.infer.annotation.Assertions;
import com.google.gson.Gson;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.bean.ConfigJson;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.utils.RNFileReader;
import com.dortefen.rn.utils.RNFileWriter;
import com.dortefen.rn.utils.compress.ZipHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * To manage the files of the bundles (core or buz) under the base dir (opt_rn): each buz bundle lives
 * in its own dir named by its bundle id, next to its INFO file.
 */
public class BundleFileManager {

    //all files' name or suffix in the file system
    private static final String BASE_DIR_NAME = "opt_rn";
    /**
     * %s is the bundle version, so version 35 gives "index.android.35.bundle".
     */
    private static final String BUNDLE_FILE_FORMAT = "index.android.%s.bundle";//version is attach to the name
    /**
     * Excluded by getBundleFileByID, so a half-written temp bundle is never taken as the installed
     * one.
     */
    private static final String TEMP_BUNDLE_FILE_NAME = "_index.android.bundle";
    private static final String CORE_BUNDLE_FILE_NAME = "core.android.bundle";
    private static final String TEMP_CORE_BUNDLE_FILE_NAME = "_core.android.bundle";

    //mark for bundles' files (not only for template bundle)
    private static final String INFO_FILE_NAME = "INFO";

    private static final String CONFIG_JSON_NAME = "config.json";
    private static final String ASSETS_ZIP_NAME = "rn.zip";

    /**
     * Set by prepare or releaseBundleFromAssets. It ends with a separator because buildPath
     * appends one after every part.
     */
    private String bundleBasePath;

    private final RNFileReader fileReader = new RNFileReader();
    private final RNFileWriter fileWriter = new RNFileWriter();

    public static BundleFileManager getInstance() {
        return BundleFileManagerHolder.instance;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class BundleFileManagerHolder {

        private static final BundleFileManager instance = new BundleFileManager();
    }

    private BundleFileManager() {
        // Hidden constructor
    }

    /**
     * Only the first call while the path is empty builds it and creates the directory. Later calls
     * ignore the context and just return this, which allows chaining.
     */
    public BundleFileManager prepare(Context context) {
        if (TextUtils.isEmpty(bundleBasePath)) {
            bundleBasePath = buildPath(context.getFilesDir().getAbsolutePath(), BASE_DIR_NAME);
            File bundleBaseDir = new File(bundleBasePath);
            if (!bundleBaseDir.exists()) {
                bundleBaseDir.mkdirs();
            }
        }
        return this;
    }

    public String getBundleBasePath() {
        return bundleBasePath;
    }

    /**
     * getBundleBasePath itself does not assert, so it returns null before prepare; this method and
     * the others do assert.
     */
    public File getBundleBaseDir() {
        assertPrepared();
        return new File(getBundleBasePath());
    }

    public String readConfigJson() {
        assertPrepared();
        File configJsonFile = new File(getBundleBasePath(), CONFIG_JSON_NAME);
        return fileReader.readContent(configJsonFile);
    }

    /**
     * Always returns a non-null BundleInfo. The result is empty for an empty id or when no bundle
     * file exists. Otherwise the version comes from INFO and is null when INFO is missing or has
     * no content.
     */
    public BundleInfo readbuzBundleInfoByBundleID(String bundleID) {
        BundleInfo bundleInfo = new BundleInfo();
        if (TextUtils.isEmpty(bundleID)) {
            return bundleInfo;
        }
        File bundleFile = getBundleFileByID(bundleID);
        if (bundleFile == null) {// no bundle
            return bundleInfo;
        }
        bundleInfo.setBundleID(bundleID);
        bundleInfo.setBundlePath(bundleFile.getAbsolutePath());
        Info info = readInfo(bundleID);
        bundleInfo.setVersion(info.getVersion());
        return bundleInfo;
    }

    /**
     * @return if there are no files in dir(opt_rn), true will be set even if
     * it doesn't exist.
     */
    public Observable<Boolean> clearReleasedBundles() {
        // The deletion runs only when the Observable is subscribed, and it emits
        // deleteRecursively's result once.
        assertPrepared();
        return Observable.create(
                new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        subscriber.onNext(deleteRecursively(getBundleBasePath()));
                        subscriber.onCompleted();
                    }
                });
    }

    /**
     * copy bundles zip from assets, unzip, needs rebuilding
     *
     * @param context
     * @return
     */
    public Observable<Boolean> releaseBundleFromAssets(final Context context) {
        // Sets the base path directly without prepare and without creating the directory, so the
        // decompress step writes into that path.
        bundleBasePath = buildPath(context.getFilesDir().getAbsolutePath(), BASE_DIR_NAME);
        return Observable.create(
                new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        InputStream outerZipIs = null;
                        try {
                            AssetManager am = context.getAssets();
                            outerZipIs = am.open(ASSETS_ZIP_NAME);
                            // A read or unzip failure is reported to the BeiDou collector and
                            // swallowed, so the stream still goes on to the INFO step below.
                            ZipHelper.getInstance().decompress(outerZipIs, getBundleBasePath(), null);
                        } catch (IOException e1) {
                            BeiDouCollectRequest.BeiDouException exception = new BeiDouCollectRequest.BeiDouException("解压core.bundle异常", e1);
                            BeiDouCollectRequest request = new BeiDouCollectRequest(new BeiDouBean("释放内置资源"), exception);
                            WubaRNNetCenter.beidouCollectRequest(request);
                            e1.printStackTrace();
                        } finally {
                            if (outerZipIs != null) {
                                try {
                                    outerZipIs.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Emitted unconditionally, success or failure.
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                // Only true is ever emitted above, so this filter always passes and concatMap
                // always runs.
                return aBoolean;// even if fail to decompress rn.zip, still will try, maybe it already decompressed
            }
        }).concatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean aBoolean) {
                RNFileReader mFileReader = new RNFileReader();
                File configFile = new File(getBundleBasePath(), CONFIG_JSON_NAME);
                if (configFile.exists()) {
                    String jsonStr = mFileReader.readContent(configFile);
                    Gson gson = new Gson();
                    ConfigJson configJson = gson.fromJson(jsonStr, ConfigJson.class);

                    // An INFO file is written for each bundle listed in config.json, holding its
                    // version and the shared common core version.
                    for (ConfigJson.DataEntity dataBean : configJson.getData()) {
                        Info info = new Info();
                        info.setVersion(String.valueOf(dataBean.getVer()));
                        info.setMatchLastCoreVersion(String.valueOf(configJson.getCommonVer()));
                        File infoFile = getInfoFile(String.valueOf(dataBean.getBundleId()));
                        try {
                            // createNewFile returns false when INFO already exists, so an existing
                            // INFO, such as one written after an update, is kept. An IOException
                            // is printed and the loop moves on to the next bundle.
                            if (infoFile.createNewFile()) {
                                fileWriter.write(new Gson().toJson(info), infoFile);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Emits true whether or not config.json was present.
                return Observable.just(true);
            }
        });
    }

    public File getCoreBundleFile() {
        assertPrepared();
        return new File(getBundleBasePath(), CORE_BUNDLE_FILE_NAME);
    }

    /**
     * get bundle file object which represent bundle file in fold in filesDir
     *
     * @param bundleID RN bundleid
     * @return the bundle file object
     */
    public File getBundleFileByID(final String bundleID) {
        // listFiles returns null when the bundle directory does not exist, which leads to the null
        // return below. If several bundle files match, the first one in listFiles order is taken,
        // and that order is not defined.
        File dir = new File(getbuzBundleParentPath(bundleID));
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(".bundle")
                        && !pathname.getAbsolutePath().endsWith(TEMP_BUNDLE_FILE_NAME);
            }
        });

        if (files == null || files.length < 1) {
            return null;
        } else {
            return files[0];
        }
    }

    /**
     * Only builds the File; nothing is created on disk.
     */
    public File buildNewBundleFileWithVersion(String bundleId, String version) {
        return new File(getbuzBundleParentPath(bundleId), String.format(BUNDLE_FILE_FORMAT, version));
    }

    /**
     * A missing path, or a path that is not a directory, returns true. An empty directory is
     * deleted and that delete result is returned. In a non-empty directory, files are deleted and
     * subdirectories are emptied the same way, but the directory itself stays. The return is then
     * true whatever the individual deletes returned.
     */
    private boolean deleteRecursively(String path) {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files.length == 0) {
                return dir.delete();
            } else {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteRecursively(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return true;
    }

    /**
     * 删除下载后的压缩包
     *
     * @param bundleId
     * @return
     */
    public Observable<Boolean> deleteBundleZip(@NonNull final String bundleId) {
        assertPrepared();

        // Emits false when the zip is absent. Otherwise it emits the result of File.delete.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                File downloadTempFile = getDownloadBuzBundleZip(bundleId);
                boolean isSuccess = false;
                if (downloadTempFile != null && downloadTempFile.exists()) {
                    isSuccess = downloadTempFile.delete();
                }
                subscriber.onNext(isSuccess);
                subscriber.onCompleted();
            }
        });
    }


    /**
     * The result ends with a separator, e.g. "<files>/opt_rn/1234/".
     */
    public String getbuzBundleParentPath(String bundleID) {
        assertPrepared();
        return buildPath(getBundleBasePath(), bundleID);
    }

    public File getDownloadBuzBundleZip(String bundleId) {
        String parentPath = getbuzBundleParentPath(bundleId);
        // buildPath doubles the separator and adds a trailing one; the File constructor normalizes
        // both, giving ".../1234/buz.zip".
        return new File(buildPath(parentPath, "buz.zip"));
    }

    public File getDownloadTempBuzBundle(String bundleId) {
        String parentPath = getbuzBundleParentPath(bundleId);
        return new File(buildPath(parentPath, TEMP_BUNDLE_FILE_NAME));
    }

    /**
     * An empty read gives a blank Info, so version and matchLastCoreVersion are null.
     */
    private Info readInfo(String bundleID) {
        String buzInfo = fileReader.readContent(getInfoFile(bundleID));
        if (TextUtils.isEmpty(buzInfo)) {
            return new Info();
        }
        Gson gson = new Gson();
        return gson.fromJson(buzInfo, Info.class);
    }

    /**
     * Replaces INFO with one that holds only the version, so any matchLastCoreVersion it had is
     * not carried over. If deleting the old file fails, nothing is written and the old INFO stays.
     */
    public void updateInfoFile(BundleInfo bundleInfo) {
        File infoFile = getInfoFile(bundleInfo.getBundleID());
        // if delete fail, fail directly
        if (!infoFile.exists() || infoFile.delete()) {
            Info info = new Info();
            info.setVersion(bundleInfo.getVersion());
            try {
                if (infoFile.createNewFile()) {
                    fileWriter.write(new Gson().toJson(info), infoFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getInfoFile(String bundleID) {
        String infoFilePath = buildPath(getbuzBundleParentPath(bundleID), INFO_FILE_NAME);
        return new File(infoFilePath);
    }

    /**
     * Appends a separator after every part, including the last. For example, ("/data/files",
     * "opt_rn") gives "/data/files/opt_rn/".
     */
    public static String buildPath(String... args) {
        StringBuilder path = new StringBuilder();
        for (String arg : args)
            path.append(arg).append(File.separator);
        return path.toString();
    }

    private void assertPrepared() {
        // Fails through Assertions when the base path was never set.
        Assertions.assertNotNull(bundleBasePath, "Must call prepare() first.");
    }

    /**
     * The Gson-mapped content of an INFO file; the field names are the JSON keys.
     */
    static class Info {

        String version;
        String matchLastCoreVersion;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getMatchLastCoreVersion() {
            return matchLastCoreVersion;
        }

        public void setMatchLastCoreVersion(String matchLastCoreVersion) {
            this.matchLastCoreVersion = matchLastCoreVersion;
        }
    }
}
