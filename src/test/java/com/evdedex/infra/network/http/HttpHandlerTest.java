package com.evdedex.infra.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.network.http.body.LPJSONArrayBody;
import com.evdedex.infra.network.http.client.OkHttpClientHolder;
import com.evdedex.infra.network.http.request.HttpDeleteRequest;
import com.evdedex.infra.network.http.request.HttpPutRequest;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.otel.LPTraceType;
import com.evdedex.stubs.StandInServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Sends requests through HttpHandler to a StandInServer over HTTPS, then checks what the server
 * recorded against what the callbacks received. setUp initializes Infra with the Robolectric
 * application and starts a new server for each test. execute attaches a Result callback and blocks
 * until that single answer comes back. tearDown closes the server and clears the interceptors that
 * HttpHandler holds at class level, so an interceptor added in one test cannot affect later ones.
 * The tests cover methods, headers and bodies, error statuses, certificate pins, interceptors, a
 * refused connection, and OkHttpClientHolder called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

    private StandInServer server;

    /** Waits for the request's one answer. */
    private static class Result implements ICallback<String, Exception> {
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        Exception error;

        @Override
        public void onSuccess(String value) {
            body = value;
            done.countDown();
        }

        @Override
        public void onError(Exception error) {
            this.error = error;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        server = new StandInServer().start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
        // HttpHandler's interceptors are reached through static calls, so they outlive each test
        // unless cleared here.
        HttpHandler.clearInterceptors();
    }

    private Result execute(HttpRequest request) throws InterruptedException {
        Result result = new Result();
        request.setCallback(result);
        HttpHandler.execute(request);
        // If neither callback arrives within 10 s, the assertion fails and the test stops rather
        // than hanging.
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Loads the PKCS12 trust store kept with the stubs and takes the certificate stored under the
     * alias. CertificatePinner.pin gives OkHttp's sha256/ pin of that certificate's public key, so
     * pinning tests can use the server's real key.
     */
    private static String standInPin() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stand-in-trust.p12")) {
            trust.load(in, "stand-in".toCharArray());
        }
        Certificate certificate = trust.getCertificate("stand-in");
        return CertificatePinner.pin(certificate);
    }

    @Test
    public void sendsMethodHeadersAndBodyAndReturnsTheReply() throws Exception {
        HttpPutRequest put = new HttpPutRequest("https://" + server.domain() + "/api/loggos/window/bulk", LPTraceType.HTTP_REQUEST);
        put.addHeader("X-Test", "yes");
        put.setBody(new LPJSONArrayBody(new JSONArray("[1,2,3]")));
        Result reply = execute(put);
        assertEquals("{\"received\":3}", reply.body);
        // received is queried with a prefix of the request path, and its first entry is the PUT.
        RecordedRequest received = server.received("/api/loggos").get(0);
        assertEquals("PUT", received.getMethod());
        assertEquals("yes", received.getHeader("X-Test"));
        // An LPJSONArrayBody is sent with the JSON media type in UTF-8.
        assertEquals("application/json; charset=utf-8", received.getHeader("Content-Type"));

        Result deleted = execute(new HttpDeleteRequest("https://" + server.domain() + "/anything", LPTraceType.HTTP_REQUEST));
        assertEquals("DELETE", server.received("/anything").get(0).getMethod());
        // A 404 answer does not reach onSuccess. It reaches onError as an HttpException that
        // carries the status code.
        assertEquals(404, ((HttpException) deleted.error).getCode());
    }

    @Test
    public void pinsAreCheckedAgainstTheRequestHost() throws Exception {
        HttpDeleteRequest pinned = new HttpDeleteRequest("https://" + server.domain() + "/x", LPTraceType.HTTP_REQUEST);
        pinned.setCertificatePinningKeys(Collections.singletonList(standInPin()));
        // The pin matches the server's own key, so the TLS handshake succeeds and the failure is
        // the server's 404, not an SSL error.
        assertTrue(execute(pinned).error instanceof HttpException); // reached the server: its 404

        HttpDeleteRequest wrongPin = new HttpDeleteRequest("https://" + server.domain() + "/x", LPTraceType.HTTP_REQUEST);
        wrongPin.setCertificatePinningKeys(Collections.singletonList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        // With this pin the connection fails with SSLPeerUnverifiedException instead of an HTTP
        // status.
        assertTrue(execute(wrongPin).error instanceof SSLPeerUnverifiedException);
        // Only one request was recorded at /x, so the rejected pin stopped its request before it
        // reached the server.
        assertEquals(1, server.received("/x").size());
    }

    @Test
    public void interceptorsAndTheRefusedConnection() throws Exception {
        Interceptor tagging = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The interceptor copies the request with one more header and passes it on down
                // the chain.
                return chain.proceed(chain.request().newBuilder().header("X-Intercepted", "1").build());
            }
        };
        // Interceptors wraps the OkHttp interceptor, and getHttpInterceptorList gives the list
        // form that addInterceptors takes.
        HttpHandler.addInterceptors(new Interceptors(Collections.singletonList(tagging)).getHttpInterceptorList());
        execute(new HttpDeleteRequest("https://" + server.domain() + "/y", LPTraceType.HTTP_REQUEST));
        assertEquals("1", server.received("/y").get(0).getHeader("X-Intercepted"));

        // The domain is saved before close so the next request targets the same address, which no
        // longer answers.
        String domain = server.domain();
        server.close();
        Result offline = execute(new HttpDeleteRequest("https://" + domain + "/y", LPTraceType.HTTP_REQUEST));
        // A refused connection is reported to onError as an HttpException with code 599.
        assertEquals(599, ((HttpException) offline.error).getCode());
    }

    @Test
    public void sharedClientAppliesTheOneCallTimeoutHeaderAndDropsIt() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The one-element array lets the anonymous callback store the status. It is read only
        // after the latch opens.
        final int[] code = {0};
        Request request = new Request.Builder().url("https://" + server.domain() + "/z").header("LP-timeout", "5000").build();
        // This calls OkHttpClientHolder directly, skipping HttpHandler, and uses a raw OkHttp
        // Request and Callback. Each pin entry is written as a host, a semicolon, then the pin.
        OkHttpClientHolder.proceed(request, Collections.singletonList("localhost;" + standInPin()), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                code[0] = response.code();
                // The response is closed so OkHttp can release the connection.
                response.close();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(404, code[0]);
        // The LP-timeout header set on the request never reaches the server.
        assertNull(server.received("/z").get(0).getHeader("LP-timeout"));
    }
}
