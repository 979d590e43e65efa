/*
 * Immutable record of one update check result: bundle id, cached version, new version and an
 * update flag. The shorter constructors chain to the full one, defaulting hasUpdate to false and,
 * with no arguments, every string to empty.
 */
package com.dortefen.rn.common.asyncupdate;

public final class HotUpdateInfo {
    public final String bundleid;
    public final String cacheVersion;
    public final String newVersion;
    public final boolean hasUpdate;

    public HotUpdateInfo() {
        this("", "", "");
    }

    public HotUpdateInfo(String bundleid, String cacheVersion, String newVersion) {
        this(bundleid, cacheVersion, newVersion, false);
    }

    public HotUpdateInfo(String bundleid, String cacheVersion, String newVersion, boolean hasUpdate) {
        this.bundleid = bundleid;
        this.cacheVersion = cacheVersion;
        this.newVersion = newVersion;
        this.hasUpdate = hasUpdate;
    }

    @Override
    public String toString() {
        return "CACHE{" +
                "bundleid='" + bundleid + '\'' +
                ", cacheVersion='" + cacheVersion + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", hasUpdate=" + hasUpdate +
                '}';
    }
}
