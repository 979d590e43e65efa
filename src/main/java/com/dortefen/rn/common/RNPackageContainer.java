/*
 * Registers RNPackageExport objects under a Class key in a static map owned by a singleton. On
 * lookup it calls getPackage on each export registered for that class, casts each result to the
 * requested type and returns them in registration order.
 */
package com.dortefen.rn.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNPackageContainer {

    private static Map<Class, List<RNPackageExport>> PACKAGES = new HashMap<>();

    private static class RNPackageContainerInstanceHolder{
        private static RNPackageContainer INSTANCE = new RNPackageContainer();
    }

    private RNPackageContainer() {}

    public static RNPackageContainer getInstance(){
        return RNPackageContainerInstanceHolder.INSTANCE;
    }

    public <T> void registPackage(Class<T> type, RNPackageExport<T> packageExport){
        List<RNPackageExport> exports = PACKAGES.get(type);
        if(exports==null){
            exports = new ArrayList<>();
        }

        exports.add(packageExport);

        PACKAGES.put(type, exports);
    }

    /**
     * Returns a new list on each call, empty when nothing is registered for the type and never
     * null.
     */
    public <T> List<T> getPackageExport(Class<T> type){
        List<T> exports = new ArrayList<>();
        List<RNPackageExport> values = PACKAGES.get(type);
        if(values!=null){
            for (RNPackageExport pkgExport: values) {
                T packageExport = (T)pkgExport.getPackage();
                exports.add(packageExport);
            }
        }

        return exports;
    }

}
