package com.dortefen.rx.storage.module.sp;

/**
 * A named shared preferences file, given to SPRequestConfig.setName.
 */
public interface SPName {
    String getName();
}
