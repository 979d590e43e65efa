/*
 * Pairs a storage file name with its version, fresh time and expire time, which are held in a
 * nested ExtendinfoEntity. The constructor copies its arguments into a new entity, and toString
 * renders only that entity as JSON through Gson.
 */
package com.dortefen.rx.storage.module.file;

import com.google.gson.Gson;

public class StorageFileExtendInfo {

    private String filename;
    private ExtendinfoEntity extroinfo;

    public StorageFileExtendInfo(String fileName, long version, long freshTime, long expiretime) {
        setFilename(fileName);
        ExtendinfoEntity extendinfoEntity = new ExtendinfoEntity();
        extendinfoEntity.setVersion(version);
        extendinfoEntity.setFreshtime(freshTime);
        extendinfoEntity.setExpiretime(expiretime);
        setExtroinfo(extendinfoEntity);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setExtroinfo(ExtendinfoEntity extroinfo) {
        this.extroinfo = extroinfo;
    }

    public String getFilename() {
        return filename;
    }

    public ExtendinfoEntity getExtroinfo() {
        return extroinfo;
    }

    @Override
    public String toString() {
        // The filename is left out: for version 1, fresh time 60000 and expire time 300000 the
        // result is {"version":1,"freshtime":60000,"expiretime":300000}.
        String origin = "" ;
        origin += new Gson().toJson(getExtroinfo());
        return origin ;
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming a field changes the toString
     * output.
     */
    public static class ExtendinfoEntity {
        private long version;
        private long freshtime;
        private long expiretime;

        public void setVersion(long version) {
            this.version = version;
        }

        public void setFreshtime(long freshtime) {
            this.freshtime = freshtime;
        }

        public void setExpiretime(long expiretime) {
            this.expiretime = expiretime;
        }

        public long getVersion() {
            return version;
        }

        public long getFreshtime() {
            return freshtime;
        }

        public long getExpiretime() {
            return expiretime;
        }
    }
}
