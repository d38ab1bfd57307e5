/*
 * Callback reporting whether initialization succeeded or failed with an exception.
 */
package com.evdedex.infra.callbacks;

public interface InitEvdeDexCallBack {
    void onInitSucceed();
    void onInitFailed(Exception e);
}
