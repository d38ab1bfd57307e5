/*
 * Runs GeneratePKCEParamsRequest against StandInServer, with the CSDS host swapped in through a
 * wrapped Context whose Resources answer csds_url with the server's domain. generate runs one
 * request and blocks on an Answer latch for up to 10 seconds. Tests check the S256 challenge
 * against the encrypted verifier and that the JWKS span reaches a connected brand's trace
 * collector. They also check that a missing IDP domain and an unreachable server both fail at
 * CSDS_DOMAIN.
 */
package com.evdedex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.Infra;
import com.evdedex.infra.callbacks.PKCEParamsCallBack;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.model.PKCEParams;
import com.evdedex.infra.model.errors.PkceGenerateError;
import com.evdedex.infra.model.types.PkceGenerateFailureReason;
import com.evdedex.messaging.network.http.GeneratePKCEParamsRequest;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeneratePKCEParamsRequestTest {

    private StandInServer server;
    private Application app;

    /** The one answer of a request. */
    private static class Answer implements PKCEParamsCallBack {
        /**
         * Either callback counts down, so the test sees exactly one of params or error, and the
         * other stays null.
         */
        final CountDownLatch done = new CountDownLatch(1);
        PKCEParams params;
        PkceGenerateError error;

        @Override
        public void onPKCEGenerateSuccess(PKCEParams pkceParams) {
            params = pkceParams;
            done.countDown();
        }

        @Override
        public void onPKCEGenerateFailed(PkceGenerateError error) {
            this.error = error;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        server = new StandInServer().start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        ForegroundService.getInstance().unregisterAll();
        DatabaseManager.getInstance().clear();
    }

    /** The host's context, with the CSDS host resource pointed at the stand-in (a resource override). */
    private Context csdsAt(final String domain) {
        final Resources resources = app.getResources();
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                // Only getString for csds_url is overridden, and every other lookup comes from the
                // application's own resources. A new Resources object is built on each
                // getResources call.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.csds_url ? domain : super.getString(id);
                    }
                };
            }
        };
    }

    private Answer generate(String brandId, String csds) throws InterruptedException {
        Answer answer = new Answer();
        new GeneratePKCEParamsRequest(csdsAt(csds), brandId, null, answer).execute();
        // execute answers on another thread. The await both bounds the wait and makes the answer's
        // fields visible to the test thread.
        assertTrue("no answer", answer.done.await(10, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void verifierChallengeAndTheVerifierForTheIdpOnly() throws Exception {
        PKCEParams params = generate("brand-pkce", server.domain()).params;
        assertEquals("S256", params.getCodeChallengeMethod());

        // The code verifier comes as a JWE encrypted to the IDP key. Its header must name that
        // key's id, and only server.idpKey can decrypt it.
        JWEObject jwe = JWEObject.parse(params.getCodeVerifier());
        assertEquals(server.idpKey().getKeyID(), jwe.getHeader().getKeyID());
        jwe.decrypt(new RSADecrypter(server.idpKey()));
        String verifier = jwe.getPayload().toString();
        // Exactly 43 unpadded base64url characters, the length that 32 bytes encode to.
        assertTrue(verifier, verifier.matches("[A-Za-z0-9_-]{43}"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        // The challenge must be the unpadded base64url SHA-256 of the ASCII verifier, as the S256
        // method defines.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash), params.getCodeChallenge());
        // The IDP key must have been fetched from /.well-known/jwks on the server.
        assertEquals("/.well-known/jwks", server.received("/.well-known").get(0).getPath());
    }

    @Test
    public void theJwksSpanReachesTheConnectedBrandsCollector() throws Exception {
        AndroidKeyStoreStandIn.install();
        ConnectTest.connectBrand(server, "brand-otel", "conv-o", "dialog-o");
        for (int i = 0; i < 6; i++) { // the collector exports once more than five spans ended
            generate("brand-otel", server.domain());
        }
        // The body is read from a clone so the recorded request's buffer stays unread. The first
        // resourceSpans entry must name the brand in its resource and hold getJWKSKeyRequest as
        // its first span.
        JSONObject resourceSpans = new JSONObject(server.await("/v1/traces", 1).get(0).getBody().clone().readUtf8())
                .getJSONArray("resourceSpans").getJSONObject(0);
        assertTrue(resourceSpans.getJSONObject("resource").toString().contains("\"brand-otel\""));
        assertEquals("getJWKSKeyRequest", resourceSpans.getJSONArray("scopeSpans").getJSONObject(0)
                .getJSONArray("spans").getJSONObject(0).getString("name"));
    }

    @Test
    public void failuresNameTheirStep() throws Exception {
        Answer noIdp = generate("brand-without-idp", server.domain());
        // A brand with no IDP domain fails at CSDS_DOMAIN, and no /.well-known request is made.
        assertEquals(PkceGenerateFailureReason.CSDS_DOMAIN, noIdp.error.getFailureReason());
        assertTrue(server.received("/.well-known").isEmpty());

        String domain = server.domain();
        // With the server closed, the CSDS lookup itself cannot complete, which gives the same
        // failure reason.
        server.close();
        Answer offline = generate("brand-pkce", domain);
        assertEquals(PkceGenerateFailureReason.CSDS_DOMAIN, offline.error.getFailureReason());
    }
}
