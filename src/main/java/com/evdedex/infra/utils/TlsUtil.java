package com.evdedex.infra.utils;

import okhttp3.OkHttpClient;

public class TlsUtil {

    /**
     * TLS 1.2 is off by default only on KitKat (API 19). OkHttp 4 and this SDK (minSdkVersion 21)
     * don't run there, so on every device that runs this the builder already has TLS 1.2.
     */
    public static OkHttpClient.Builder enableTls12ForKitKat(OkHttpClient.Builder builder) {
        return builder;
    }
}
