/*
 * Callback that receives either a result of type T or an error of type E.
 */
package com.evdedex.infra;

public interface ICallback<T, E extends Throwable> {
    void onSuccess(T value);
    void onError(E error);
}
