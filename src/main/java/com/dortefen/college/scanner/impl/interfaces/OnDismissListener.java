/*
 * Single-method callback interface for reacting to a dismissal.
 */
package com.dortefen.college.scanner.impl.interfaces;

public interface OnDismissListener {
    void onDismiss();
}
