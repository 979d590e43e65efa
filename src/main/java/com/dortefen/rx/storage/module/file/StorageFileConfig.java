/*
 * Fluent settings object for a storage file: each setter stores one value and returns this, so
 * calls can be chained. Until set, the path is null, forceWrite is false, and version and both
 * times are zero.
 */
package com.dortefen.rx.storage.module.file;

import androidx.annotation.NonNull;

public class StorageFileConfig {

    String path;

    boolean forceWrite = false;

    long version;
    long freshTime;
    long expireTime;

    public StorageFileConfig() {

    }

    public StorageFileConfig setParentDirPath(@NonNull String path) {
        this.path = path;
        return this;
    }

    public StorageFileConfig forceWrite(boolean forceWrite) {
        this.forceWrite = forceWrite;
        return this;
    }

    public StorageFileConfig setVersion(long version) {
        this.version = version;
        return this;
    }

    public StorageFileConfig setFreshTime(long freshTime) {
        this.freshTime = freshTime;
        return this;
    }

    public StorageFileConfig setExpireTime(long expireTime) {
        this.expireTime = expireTime;
        return this;
    }


}
