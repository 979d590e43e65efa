/*
 * Collects the preferences file name and mode for SPPersistent.load and records the id of the
 * process that builds the config.
 */
package com.dortefen.rx.storage.module.sp;

public class SPRequestConfig {

    public String name;
    /**
     * -1 means no mode was set; load turns any negative mode into 0.
     */
    public int mode = -1;

    private int pid = -1;

    public SPRequestConfig(){
        // Captured once here, so the pid is that of the process that created the config.
        pid = android.os.Process.myPid();
    }

    public SPRequestConfig setCustomName(String name) {
        this.name = name;
        return this;
    }
    public SPRequestConfig setName(SPName name){
        this.name = name.getName();
        return this;
    }

    public SPRequestConfig setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int pid(){
        return pid;
    }



}
