/*
 * Drives ConsumerManager.login against a StandInServer for each authentication type and for the
 * failures each maps to a reason. Every test gets a fresh Infra, server and manager for brand1,
 * and the login helper blocks until the callback answers. tearDown closes the server, unregisters
 * foreground brands and clears AuthPreferences, so no cached consumer or token reaches the next
 * test. The tests read the recorded requests by index, so each assertion depends on the order in
 * which logins hit the server.
 */
package com.evdedex.infra.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.callbacks.AuthCallBack;
import com.evdedex.infra.callbacks.AuthStateSubscription;
import com.evdedex.infra.model.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.model.types.AuthFailureReason;
import com.evdedex.infra.preferences.AuthPreferences;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ConsumerManagerTest {

    private static final String BRAND = "brand1";
    private StandInServer server;
    private ConsumerManager manager;

    /** Waits for the one answer of a login. */
    private static class Answer implements AuthCallBack {
        final CountDownLatch done = new CountDownLatch(1);
        Consumer consumer;
        AuthError error;

        @Override
        public void onAuthSuccess(Consumer consumer) {
            this.consumer = consumer;
            done.countDown();
        }

        @Override
        public void onConsumerSwitch(Consumer oldConsumer, Consumer newConsumer) {
            onAuthSuccess(newConsumer);
        }

        @Override
        public void onAuthFailed(AuthError error) {
            this.error = error;
            done.countDown();
        }

        /**
         * Fails the test when no callback comes within ten seconds.
         */
        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        Infra.instance.init(RuntimeEnvironment.getApplication());
        server = new StandInServer().start();
        manager = new ConsumerManager(RuntimeEnvironment.getApplication(), BRAND);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        ForegroundService.getInstance().unregisterAll();
        AuthPreferences.Companion.getInstance(RuntimeEnvironment.getApplication()).clearAll();
    }

    /**
     * Every login passes the server's domain, the given pin list, the connector id "connector-1"
     * and the step-up flag.
     */
    private Answer login(LPAuthenticationParams params, List<String> certs, boolean stepUp) throws InterruptedException {
        Answer answer = new Answer();
        manager.login(params, server.domain(), "5.27.2", certs, "connector-1", null, stepUp, answer);
        return answer.await();
    }

    /**
     * An AUTH login carrying only a host JWT and no auth key, which the tests expect to take the
     * implicit path.
     */
    private static LPAuthenticationParams implicit(String hostJwt) {
        LPAuthenticationParams params = new LPAuthenticationParams(LPAuthenticationType.AUTH);
        params.setHostAppJWT(hostJwt);
        return params;
    }

    @Test
    public void unAuthLoginGoesAnonymousThenConnectorAndIsCachedWhileForeground() throws Exception {
        // The brand is registered as foreground before the first login, and the test expects the
        // consumer to be cached while it is.
        ForegroundService.getInstance().register(BRAND, "target");
        final List<String> states = Collections.synchronizedList(new ArrayList<String>());
        // Records the name of every new auth state the manager reports.
        manager.subscribeToAuthStateChanges(new AuthStateSubscription() {
            @Override
            public void onAuthStateChanged(ConsumerManager.AuthState oldState, ConsumerManager.AuthState newState, Consumer oldConsumer, Consumer newConsumer) {
                states.add(newState.name());
            }
        });

        Answer answer = login(new LPAuthenticationParams(LPAuthenticationType.UN_AUTH), null, false);

        Consumer consumer = answer.consumer;
        // An UN_AUTH login gives an id starting "anonymous-", and the subject the server reads
        // from the LP token equals that id.
        assertTrue(consumer.getConsumerId().startsWith("anonymous-"));
        assertEquals(consumer.getConsumerId(), server.verify(consumer.getLpToken()).getSubject());
        List<RecordedRequest> requests = server.received("/api/account/" + BRAND);
        // The first request authorises anonymously; the second goes to the connector at v=3.0 with
        // a platform header of "Android".
        assertEquals("/api/account/brand1/anonymous/authorize", requests.get(0).getPath());
        assertEquals("/api/account/brand1/app/connector-1/authenticate?v=3.0", requests.get(1).getPath());
        assertEquals("Android", requests.get(1).getHeader("platform"));
        assertTrue(manager.isAuthenticated());
        assertEquals(consumer, manager.getActiveConsumer());
        assertTrue(states.contains("AUTHENTICATED"));
        // The consumer is also cached in AuthPreferences under the brand.
        assertEquals(consumer.getConsumerId(), AuthPreferences.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getCachedConsumer(BRAND).getConsumerId());

        // the stored un-auth token goes straight to the connector: the same consumer, with a new token
        Consumer again = login(new LPAuthenticationParams(LPAuthenticationType.UN_AUTH), null, false).consumer;
        // The third request goes to the connector again, so the stored token skips the anonymous
        // authorise step.
        assertEquals("/api/account/brand1/app/connector-1/authenticate?v=3.0", server.received("/api/account/" + BRAND).get(2).getPath());
        assertEquals(consumer, again);
        // The two consumer objects are equal and have the same hash code.
        assertEquals(consumer.hashCode(), again.hashCode());
    }

    @Test
    public void eachAuthTypeUsesItsUrlAndBody() throws Exception {
        // SIGN_UP calls the signup endpoint at v=1.0 and gives an id starting "consumer-".
        Answer signUp = login(new LPAuthenticationParams(LPAuthenticationType.SIGN_UP), null, false);
        assertTrue(signUp.consumer.getConsumerId().startsWith("consumer-"));
        assertEquals("/api/account/brand1/signup?v=1.0", server.received("/api/account").get(0).getPath());

        // The host JWT is signed with 60000 as its last argument; the failure test signs with
        // -60000 to get an expired one.
        Answer implicitFlow = login(implicit(server.sign(BRAND, "host-user", "host", null, 60000)), null, false);
        assertEquals("host-user", implicitFlow.consumer.getConsumerId());
        RecordedRequest implicitRequest = server.received("/api/account").get(1);
        // The implicit flow uses "default" in the path at v=2.0, though the helper passed
        // "connector-1".
        assertEquals("/api/account/brand1/app/default/authenticate?v=2.0", implicitRequest.getPath());

        // The code flow sends the auth key and code verifier; the consumer id comes back as
        // "code-abc", and the body carries a redirect_uri and the code_verifier.
        LPAuthenticationParams code = new LPAuthenticationParams(LPAuthenticationType.AUTH);
        code.setAuthKey("abc");
        code.setCodeVerifier("verifier");
        Answer codeFlow = login(code, null, false);
        assertEquals("code-abc", codeFlow.consumer.getConsumerId());
        JSONObject codeBody = new JSONObject(server.received("/api/account").get(2).getBody().clone().readUtf8());
        assertEquals("https://evdedex.net", codeBody.getString("redirect_uri"));
        assertEquals("verifier", codeBody.getString("code_verifier"));

        // step-up: the consumer that held the stored LP token becomes the original consumer
        AuthPreferences.Companion.getInstance(RuntimeEnvironment.getApplication()).setAuthToken(BRAND, codeFlow.consumer.getLpToken());
        Answer stepUp = login(implicit(server.sign(BRAND, "stepped-up", "host", null, 60000)), null, true);
        assertEquals("stepped-up", stepUp.consumer.getConsumerId());
        assertEquals("code-abc", stepUp.consumer.getOriginalConsumerId());
        // The step-up request goes to "app/null" at v=3.0.
        assertEquals("/api/account/brand1/app/null/authenticate?v=3.0", server.received("/api/account").get(3).getPath());
    }

    @Test
    public void failuresAreMappedToTheirReason() throws Exception {
        // An expired host JWT gives TOKEN_EXPIRED with status 401 and leaves the manager
        // unauthenticated.
        Answer expiredHostJwt = login(implicit(server.sign(BRAND, "u", "host", null, -60000)), null, false);
        assertEquals(AuthFailureReason.TOKEN_EXPIRED, expiredHostJwt.error.getFailureReason());
        assertEquals(Integer.valueOf(401), expiredHostJwt.error.getStatusCode());
        assertTrue(!manager.isAuthenticated());

        AuthPreferences prefs = AuthPreferences.Companion.getInstance(RuntimeEnvironment.getApplication());
        // An expired stored un-auth token gives USER_EXPIRED, and the stored token is reset to an
        // empty string.
        prefs.setUnAuthToken(BRAND, server.sign(BRAND, "old", "un-auth", null, -60000));
        Answer userExpired = login(new LPAuthenticationParams(LPAuthenticationType.UN_AUTH), null, false);
        assertEquals(AuthFailureReason.USER_EXPIRED, userExpired.error.getFailureReason());
        assertEquals("", prefs.getUnAuthToken(BRAND, null));

        // a step-up whose host JWT the IDP refuses again after the token refresh: one refresh, then the failure
        prefs.setAuthToken(BRAND, server.sign(BRAND, "held", "lp", null, 60000));
        int sent = server.received("/api/account").size();
        Answer stepUpExpired = login(implicit(server.sign(BRAND, "u", "host", null, -60000)), null, true);
        assertEquals(AuthFailureReason.TOKEN_EXPIRED, stepUpExpired.error.getFailureReason());
        assertEquals(sent + 4, server.received("/api/account").size()); // AUTH, anonymous, connector, AUTH

        // With this pin list the login fails with INVALID_CERTIFICATE.
        Answer wrongPin = login(new LPAuthenticationParams(LPAuthenticationType.SIGN_UP),
                Collections.singletonList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="), false);
        assertEquals(AuthFailureReason.INVALID_CERTIFICATE, wrongPin.error.getFailureReason());

        // AUTH with neither a host JWT nor an auth key fails with AUTH_INVALID.
        Answer noAuthData = login(new LPAuthenticationParams(LPAuthenticationType.AUTH), null, false);
        assertEquals(AuthFailureReason.AUTH_INVALID, noAuthData.error.getFailureReason());

        server.close();
        // With the server closed the login fails with NETWORK, and after all these failures the
        // manager holds no active consumer.
        Answer offline = login(new LPAuthenticationParams(LPAuthenticationType.SIGN_UP), null, false);
        assertEquals(AuthFailureReason.NETWORK, offline.error.getFailureReason());
        assertNull(manager.getActiveConsumer());
    }
}
