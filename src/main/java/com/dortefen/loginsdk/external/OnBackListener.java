package com.dortefen.loginsdk.external;

/**
 * Offered a back press first; true means it was consumed.
 */
public interface OnBackListener {
    boolean onBack();
}
