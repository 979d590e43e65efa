package com.dortefen.rn.common;

/**
 * Gives the package registered in RNPackageContainer; called each time an engine is built.
 */
public interface RNPackageExport<T> {
    T getPackage();
}
