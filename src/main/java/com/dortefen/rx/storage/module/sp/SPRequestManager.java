/*
 * Keeps one process-wide cache of SPRequest objects keyed by preferences file name, and stores the
 * main process id in a file-backed store. start records the calling process's id under a fixed
 * key. askForMainProcessId later reads that value back asynchronously into the field it returns.
 */
package com.dortefen.rx.storage.module.sp;

import android.text.TextUtils;

import com.dortefen.rx.storage.KvCache;
import com.dortefen.rx.storage.module.file.StorageFileConfig;
import com.dortefen.rx.storage.module.file.StorageFilePersistent;
import com.dortefen.rx.utils.RxWubaSubsriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SPRequestManager {

    private static final String MAIN_PROCESS = "MainProcess";

    /**
     * Static and concurrent, and shared by all callers; nothing here removes entries.
     */
    private static Map<String, SPRequest> mRequests = new ConcurrentHashMap<>();
    private StorageFilePersistent mStorageFilePersistent;
    private int mMainProcessId = -1;

    private static class InstanceHolder{
        /**
         * The holder class delays creating the instance until getInstance first runs, and class
         * initialization makes that creation happen once.
         */
        private static SPRequestManager INSTANCE = new SPRequestManager();
    }

    private SPRequestManager(){}

    public static SPRequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Observable<Boolean> start() {
        mStorageFilePersistent = createMainProcessStorageFilePersistent();
        mMainProcessId = android.os.Process.myPid();
        // The write runs on the io scheduler and its result is delivered on the main thread; the
        // field is set beforehand, so this process can answer askForMainProcessId without reading
        // the file.
        return KvCache.prepareEngine(mStorageFilePersistent)
                .putIntAsync(MAIN_PROCESS, mMainProcessId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public int askForMainProcessId(){
        // The file is read only while the id is still unknown, for example in a process that never
        // called start.
        if (mMainProcessId == -1){
            if (mStorageFilePersistent == null){
                mStorageFilePersistent = createMainProcessStorageFilePersistent();
            }
            Observable<Integer> observable = KvCache.prepareEngine(mStorageFilePersistent)
                    .getIntAsync(MAIN_PROCESS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            // The value arrives later on the main thread, so this call returns the field as it is
            // now, normally -1, and a later call returns the value that was read.
            observable.subscribe(new RxWubaSubsriber<Integer>() {
                @Override
                public void onNext(Integer integer) {
                    mMainProcessId = integer;
                }
            });
        }
        return mMainProcessId;
    }

    public SPRequest getRequest(String spname){
        if (TextUtils.isEmpty(spname)){
            return null;
        }
        // Returns null for an empty or unknown name; the caller then creates and caches a request.
        return mRequests.get(spname);
    }

    public void catchRequest(String spname, SPRequest request){
        if (TextUtils.isEmpty(spname)|| request == null){
            return ;
        }
        // An existing entry under the same name is replaced.
        mRequests.put(spname, request);
    }


    private StorageFilePersistent createMainProcessStorageFilePersistent(){
        // Both times are Long.MAX_VALUE; because they are positive, StorageFilePersistent uses
        // them as given instead of its defaults.
        StorageFileConfig config = new StorageFileConfig().setFreshTime(Long.MAX_VALUE).setExpireTime(Long.MAX_VALUE);
        return new StorageFilePersistent(config);
    }


}
