/*
 * Callback that learns whether requested permissions were granted or denied.
 */
package com.evdedex.infra;

public interface IPermissionCallback {
    void onPermissionsGranted();
    void onPermissionsDenied();
}
