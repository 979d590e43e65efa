package com.dortefen.rn.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * config.json of the built-in bundles (assets rn.zip): the common bundle version and, per business
 * bundle, its id and version, e.g. {"commonVer":1,"data":[{"bundleId":900,"ver":3}]}.
 */
public class ConfigJson {
    private int commonVer;
    private List<DataEntity> data;

    public int getCommonVer() {
        return commonVer;
    }

    public List<DataEntity> getData() {
        return data == null ? new ArrayList<DataEntity>() : data;
    }

    public static class DataEntity {
        private int bundleId;
        private int ver;

        public int getBundleId() {
            return bundleId;
        }

        public int getVer() {
            return ver;
        }
    }
}
