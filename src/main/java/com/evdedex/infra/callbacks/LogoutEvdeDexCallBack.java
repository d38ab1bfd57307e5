/*
 * Callback reporting whether logout succeeded or failed with an exception.
 */
package com.evdedex.infra.callbacks;

public interface LogoutEvdeDexCallBack {
    void onLogoutSucceed();
    void onLogoutFailed(Exception e);
}
