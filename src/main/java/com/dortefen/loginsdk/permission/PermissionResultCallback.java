/*
 * Receives the outcome of one permission request: either everything was granted, or a list of the
 * denied names and whether any of them was denied for good.
 */
package com.dortefen.loginsdk.permission;

public interface PermissionResultCallback {
    public void onAllGranted();
    public void onDenied(boolean isDeniedForever, String[] deniedPermissions);
}
