/*
 * Fetches update info for one bundle and turns an update description into an installed bundle. It
 * downloads the zip and checks that the file name before its first dot equals the file's MD5. It
 * then unpacks the zip to a temporary bundle file, renames that to a versioned bundle file, and
 * records the new version and path in the bundle info. When isHotUpdate is true, each failing
 * stage sends an error report built from the caller's BeiDouBean. A failed check completes without
 * emitting, while a failed decompression or rename emits null.
 */
package com.dortefen.rn;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rn.strategy.BundleFileManager;
import com.dortefen.rn.strategy.ManifestFileManager;
import com.dortefen.rn.utils.SecurityHelper;
import com.dortefen.rn.utils.compress.ZipHelper;

import java.io.File;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public final class RNUpdateService {

    /**
     * Private, so the only instance is the one held by InstanceHolder.
     */
    private RNUpdateService() {

    }

    public static RNUpdateService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Observable<RNUpdateBean> requestSingleBundleUpdate(String bundleId, String bundleCurrVersion, String coreVersion) {
        // Adds the manager's app version code string to the bundle id and the two version strings
        // before delegating to the network center.
        return WubaRNNetCenter.requestSingleBundleUpdate(bundleId, bundleCurrVersion, coreVersion, WubaRNManager.getInstance().getAppVersionCodeStr());
    }

    /**
     * 下载并解压bundle包zip文件，完成解压后进行更新操作。
     */
    public Observable<BundleInfo> downloadZipAndUpdate(final Context context,final RNUpdateBean rnUpdateBean,final boolean isHotUpdate, final BeiDouBean beiDouBean) {
        // These lines run at call time, before anyone subscribes. Setting bundleId on the caller's
        // bean makes every later error report in the chain name this bundle.
        WubaRNManager.getInstance().writeLog(RNUpdateService.class, "start download zip and update: rnUpdateBean=", rnUpdateBean);
        final String bundleId = rnUpdateBean.getBundleId();
        beiDouBean.bundleId = bundleId;
        return Observable.just(rnUpdateBean)
                .concatMap(new Func1<RNUpdateBean, Observable<? extends File>>() {
                    @Override
                    public Observable<? extends File> call(RNUpdateBean rnUpdateBean) {
                        // The destination zip path comes from BundleFileManager after
                        // prepare(context). concatMap keeps this single item's stages strictly in
                        // sequence.
                        return downloadFile(rnUpdateBean.getUrl(), BundleFileManager.getInstance().prepare(context).getDownloadBuzBundleZip(rnUpdateBean.getBundleId()));
                    }
                })
                .concatMap(new Func1<File, Observable<? extends File>>() {
                    @Override
                    public Observable<? extends File> call(final File file) {
                        // Reporting does not stop the chain; the file, null or not, still goes on
                        // to the MD5 step.
                        if(isHotUpdate && file == null) {
                            BeiDouCollectRequest.BeiDouException beiDouException = new
                                    BeiDouCollectRequest.BeiDouException("下载bundle文件:下载失败",new Throwable("file==null"));
                            reportBeidouError(beiDouBean, beiDouException);
                        }
                        // Pairs the file with its computed MD5. The file passes on only when its
                        // name without extension equals the digest; for a file abc.zip the digest
                        // must be exactly abc. Otherwise null marks a mismatch.
                        return Observable.zip(Observable.just(file), SecurityHelper.getInstance().fileMD5(file),
                                new Func2<File, String, File>() {
                                    @Override
                                    public File call(File file, String md5) {
                                        WubaRNManager.getInstance().writeLog(RNUpdateService.class, "single update: file=", file.getAbsolutePath(), ", md5=", md5);
                                        WubaRNLogger.d("SingleUpdate:" + file.getAbsolutePath() + " md5 is " + md5);
                                        if (stripFileExtension(file.getName()).equals(md5)) {
                                            return file;
                                        } else {
                                            return null;
                                        }
                                    }
                                });
                    }
                })
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        // Null here means the name and MD5 check failed. The item is dropped, so
                        // the Observable completes without emitting a BundleInfo.
                        if (file == null) {
                            if(isHotUpdate) {
                                BeiDouCollectRequest.BeiDouException beiDouException = new
                                        BeiDouCollectRequest.BeiDouException("md5校验失败",new Throwable("md5校验失败"));
                                reportBeidouError(beiDouBean, beiDouException);
                            }
                            WubaRNManager.getInstance().writeLog(RNUpdateService.class, "downloaded bundle md5 not equals with real md5!");
                            WubaRNLogger.e("Downloaded bundle md5 not equals with real md5!");
                            return false;
                        }
                        return true;
                    }
                })
                .map(new Func1<File, BundleInfo>() {
                    @Override
                    public BundleInfo call(File zipFile) {
                        // Stale manifest data for this bundle is cleared before unpacking so it
                        // cannot describe the new bundle.
                        File tempBundleFile = BundleFileManager.getInstance().getDownloadTempBuzBundle(bundleId);
                        removeManifestCache(bundleId);
                        if (ZipHelper.getInstance().decompress(zipFile, tempBundleFile, new ZipHelper.DecompressListener() {
                            @Override
                            public String decompressDir(String parentDirName, String currentDirName) {
                                return null;
                            }

                            @Override
                            public String decompressFile(String parentDirName, String currentFileName) {
                                // Entries ending in .json keep their names, and every other file
                                // entry is written as _index.android.bundle.
                                if (currentFileName.endsWith(".json")) {
                                    return currentFileName;
                                }
                                return "_index.android.bundle";
                            }
                        })) {
                            WubaRNManager.getInstance().writeLog(RNUpdateService.class, "singleUpdate decompress succeed, file=", zipFile.getAbsolutePath());
                            WubaRNLogger.d("SingleUpdate:decompress " + zipFile.getAbsolutePath() + " succeed");
                            // The old bundle path is read before the rename so that file can be
                            // removed afterwards.
                            File originalBundleFile = BundleFileManager.getInstance().getBundleFileByID(bundleId);
                            File newBundleFile = BundleFileManager.getInstance().buildNewBundleFileWithVersion(bundleId, String.valueOf(rnUpdateBean.getVer()));
                            // File.renameTo reports failure by returning false rather than
                            // throwing, which sends control to the rename-failure report below.
                            if (tempBundleFile.renameTo(newBundleFile)) {
                                // The old file is deleted only when it is neither the temp file
                                // nor the new versioned file, since deleting either would remove
                                // the bundle just installed.
                                if (originalBundleFile != null&&!originalBundleFile.getAbsolutePath().equals(tempBundleFile.getAbsolutePath())
                                        &&!originalBundleFile.getAbsolutePath().equals(newBundleFile.getAbsolutePath())) {
                                    originalBundleFile.delete();
                                }
                                zipFile.delete();//临时的zip文件可以删除
                                // The stored bundle info takes the new version string and absolute
                                // path and is saved through updateBundleInfo before being emitted.
                                BundleInfo bundleInfo = WubaRNManager.getInstance().getBundleInfo(rnUpdateBean.getBundleId());
                                bundleInfo.setVersion(String.valueOf(rnUpdateBean.getVer()));
                                bundleInfo.setBundlePath(newBundleFile.getAbsolutePath());
                                WubaRNManager.getInstance().updateBundleInfo(context, bundleInfo);
                                return bundleInfo;
                            }
                            // Reached only when the rename fails; control falls through to return
                            // null.
                            if(isHotUpdate) {
                                BeiDouCollectRequest.BeiDouException beiDouException = new
                                        BeiDouCollectRequest.BeiDouException("下载bundle文件:rename失败",new Throwable("tempBundleFile.renameTo(newBundleFile)"));
                                reportBeidouError(beiDouBean, beiDouException);
                            }
                        }else {
                            if(isHotUpdate) {
                                BeiDouCollectRequest.BeiDouException beiDouException = new
                                        BeiDouCollectRequest.BeiDouException("下载bundle文件:解压失败",new Throwable("下载bundle文件:解压失败"));
                                reportBeidouError(beiDouBean, beiDouException);
                            }
                        }
                        // Null is emitted downstream after a decompression or rename failure, so
                        // subscribers must check the value.
                        return null;
                    }
                });
    }

    /**
     * Clears the manager's old cache for the bundle, then deletes the manifest file if one exists.
     */
    private void removeManifestCache(String bundleId) {
        ManifestFileManager.INSTANCE.clearOldCache(bundleId);

        //删除 manifest 缓存
        File manifestFile = ManifestFileManager.INSTANCE.getManifestFilePath(bundleId);
        if (manifestFile.exists()) {
            manifestFile.delete();
        }
    }

    private Observable<File> downloadFile(String zipUrl, File file) {
        // Logs the target, writing null when no destination file was given, then delegates the
        // download to the network center.
        WubaRNManager.getInstance().writeLog(RNUpdateService.class, "download file: url=", zipUrl, ", destFile=", file == null ? "null" : file.getAbsolutePath());
        return WubaRNNetCenter.downloadFile(zipUrl, file);
    }


    /**
     * Returns the part of the name before the first dot: abc.zip gives abc, a.b.zip gives a, and
     * an empty name gives an empty string.
     */
    private String stripFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        } else {
            int index = fileName.indexOf(".");
            return fileName.substring(0, index);
        }
    }

    /**
     * Wraps the bean and the exception in one collect request and sends it through the network
     * center.
     */
    private void reportBeidouError(BeiDouBean beiDouBean, BeiDouCollectRequest.BeiDouException exception) {
        BeiDouCollectRequest beiDouCollectRequest = new BeiDouCollectRequest(beiDouBean, exception);
        WubaRNNetCenter.beidouCollectRequest(beiDouCollectRequest);
    }

    /**
     * Lazy holder: the instance is built the first time getInstance loads this class.
     */
    private static class InstanceHolder {

        private static final RNUpdateService INSTANCE = new RNUpdateService();

    }
}
