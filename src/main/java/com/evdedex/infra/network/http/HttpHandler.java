/*
 * Runs HttpRequest objects asynchronously with OkHttp. execute and executeDelayed wrap a request
 * in a Runnable and hand it to ThreadPoolExecutor. When the Runnable runs, it converts the request
 * into an OkHttp Request and builds a new client with that request's timeouts, redirect setting,
 * registered interceptors and certificate pins. It then enqueues the call, and the request's own
 * processResponse or processErrorResponse handles the result. The interceptor list is static state
 * shared by every request that runs after addInterceptors and before clearInterceptors.
 */
package com.evdedex.infra.network.http;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.body.HttpRequestBody;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.utils.ThreadPoolExecutor;
import com.evdedex.infra.utils.TlsUtil;
import com.evdedex.infra.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Executes {@link HttpRequest}s on a background thread using OkHttp.
 */
public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();
    /**
     * Read when each Runnable runs, not when it is scheduled, so a change between scheduling and
     * running affects already queued requests.
     */
    private static List<Interceptor> mInterceptorList;

    /**
     * Execute {@link HttpRequest} as soon as possible
     *
     * @param request
     *            the request to execute
     */
    public static void execute(final HttpRequest request) {
        // A delay of zero asks ThreadPoolExecutor to run the request without waiting.
        executeDelayed(request, 0);
    }

    /**
     * Execute {@link HttpRequest} with delay
     *
     * @param request
     *            the request to execute
     * @param delay
     *            the time to wait before execution
     */
    public static void executeDelayed(final HttpRequest request, long delay) {
        // The request is only converted inside the Runnable, so its URL, method, headers and body
        // are read on the background thread at run time.
        Runnable httpRunnable = buildRunnableByType(request);

        ThreadPoolExecutor.executeDelayed(httpRunnable, delay);
    }

    /**
     * Add interceptors to OkHttp request/response
     *
     * @param interceptorList list of {@link Interceptor}
     */
    public static void addInterceptors(List<Interceptor> interceptorList) {
        // A null or empty list is ignored, so any interceptors already set stay in place; only
        // clearInterceptors removes them.
        if (interceptorList != null && !interceptorList.isEmpty()) {
            LPMobileLog.d(TAG, "addInterceptors: adding interceptors to this HttpHandler");

            // Replaces any earlier list instead of appending to it, and keeps the caller's list
            // object itself.
            mInterceptorList = interceptorList;
        }
    }

    /**
     * Clear added interceptors
     */
    public static void clearInterceptors() {
        mInterceptorList = null;
    }

    private static Runnable buildRunnableByType(final HttpRequest request) {
        return new Runnable() {

            @Override
            public void run() {
                Request httpReq = HttpRequestBuilder.build(request);
                // A new client is built for every request, so timeouts, interceptors and pins
                // apply to that request alone.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                TlsUtil.enableTls12ForKitKat(clientBuilder);
                // The same millisecond value limits each phase separately, so a timeout of 30000
                // allows up to 30 seconds each for connecting, writing and reading.
                clientBuilder.connectTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
                clientBuilder.writeTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
                clientBuilder.followRedirects(request.getFollowRedirect());

                if (mInterceptorList != null) {
                    for (Interceptor interceptor : mInterceptorList) {
                        clientBuilder.addInterceptor(interceptor);
                    }
                }
                LPMobileLog.i(TAG, "URL: " + httpReq.url().host());

                // Pins are bound only to the host of this request's URL.
                if (request.getCertificatePinningKeys() != null) {
                    CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();

                    for (String key : request.getCertificatePinningKeys()) {
                        LPMobileLog.d(TAG, "Pinning Key: " + key);

                        // Keys that fail validation are skipped, and if every key is skipped the
                        // pinner is empty and no pinning is enforced.
                        if (Utils.isValidCertificateKey(key)) {
                            certificatePinnerBuilder.add(httpReq.url().host(), key);
                        }
                    }
                    CertificatePinner certificatePinner = certificatePinnerBuilder.build();
                    clientBuilder.certificatePinner(certificatePinner);
                }

                OkHttpClient okClient = clientBuilder.build();

                LPMobileLog.d(TAG, "Sending http request: " + httpReq.url() + (request.getCertificatePinningKeys() != null ? "with Pinning Keys " +
                        TextUtils.join(",", request.getCertificatePinningKeys()) : " with no Pinning Keys"));
                // enqueue hands the call to OkHttp's dispatcher, so this Runnable returns at once
                // and the callbacks run on another thread.
                okClient.newCall(httpReq)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                LPMobileLog.w(TAG, "onFailure ", e);
                                // Connection errors, timeouts and certificate pin mismatches all
                                // arrive here as an IOException.
                                request.processErrorResponse(e);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                LPMobileLog.i(TAG, "onResponse from URL: " + response.request().url());
                                // Responses with any status code, including 4xx and 5xx, arrive
                                // here rather than in onFailure.
                                request.processResponse(response);
                            }
                        });
            }
        };
    }

    /**
     * A utility class to build the {@link Request} object needed to perform HTTP requests.
     */
    private static class HttpRequestBuilder {

        @SuppressWarnings("ConstantConditions")
        public static Request build(HttpRequest request) {
            Request.Builder httpBuilder = new Request.Builder();

            httpBuilder.url(request.getUrl());

            // getMethod must not be null, because switching on a null enum throws a
            // NullPointerException.
            switch (request.getMethod()) {
                case GET:
                    httpBuilder.get();
                    break;
                case POST:
                    // POST and PUT need a body, so getRequestBody never returns null.
                    httpBuilder.post(getRequestBody(request));
                    break;
                case PUT:
                    httpBuilder.put(getRequestBody(request));
                    break;
                case HEAD:
                    httpBuilder.head();
                    break;
                case DELETE:
                    httpBuilder.delete();
                    break;

            }

            // addHeader appends, so two pairs with the same name send the header twice instead of
            // replacing it.
            if (!request.getHeaders().isEmpty()) {
                for (Pair<String, String> header : request.getHeaders()) {
                    // Header values may carry credentials, so only the name is logged
                    LPMobileLog.d(TAG, "header.first " + header.first);
                    httpBuilder.addHeader(header.first, header.second);
                }
            }
            return httpBuilder.build();
        }

        @NonNull
        private static RequestBody getRequestBody(HttpRequest request) {
            HttpRequestBody requestBody = request.getRequestBody();
            RequestBody reqBody;

            if (requestBody != null) {
                // MediaType.parse returns null for a type it cannot parse, and the body is then
                // sent without a Content-Type.
                MediaType type = MediaType.parse(requestBody.getContentType());
                // isString decides the cast, so a payload whose type does not match it throws a
                // ClassCastException.
                if (requestBody.isString()) {
                    reqBody = RequestBody.create(type, (String) requestBody.get());
                } else {
                    reqBody = RequestBody.create(type, (byte[]) requestBody.get());
                }
            } else {
                // A missing body becomes an empty body with no media type, which still satisfies
                // OkHttp's need for a body on POST and PUT.
                reqBody = RequestBody.create(null, new byte[] {});
            }
            return reqBody;
        }

    }
}
