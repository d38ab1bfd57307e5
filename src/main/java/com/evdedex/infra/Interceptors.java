/*
 * Wraps a list of OkHttp interceptors given at construction and hands that same list back on
 * request.
 */
package com.evdedex.infra;

import java.util.List;

import okhttp3.Interceptor;

public class Interceptors {

    public static final String TAG = "Interceptors";
    private List<Interceptor> mHttpInterceptorList;

    public Interceptors(List<Interceptor> httpInterceptors) {
        // Stores the caller's list reference itself, so later changes the caller makes to the list
        // show through the getter.
        mHttpInterceptorList = httpInterceptors;
    }

    public List<Interceptor> getHttpInterceptorList() {
        return mHttpInterceptorList;
    }
}
