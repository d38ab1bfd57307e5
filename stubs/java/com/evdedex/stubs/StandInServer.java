/*
 * Stand-in for the servers the SDK talks to, which can't be had here: one small HTTPS server on
 * localhost with its own certificate (stubs/stand-in.p12; the JVM trusts it through the setting
 * javax.net.ssl.trustStore=stubs/stand-in-trust.p12). It computes every answer from what it
 * receives:
 * - IDP (a plain sign-in stand-in): anonymous, connector and default-app authentication and
 *   sign-up, answering JWTs that it signs with a key it generates at start;
 * - JWKS: that key's public part;
 * - Event Manager, OTLP collector and Loggos: accept what an authorised caller posts.
 * Tests and the example start it in-process; `main` runs it alone.
 */
package com.evdedex.stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInServer extends Dispatcher implements Closeable {

    public static final String KEYSTORE = "stubs/stand-in.p12";
    public static final String KEYSTORE_PASSWORD = "stand-in";

    /** IDP answer when a token it is handed has expired (as the SDK reads it: IDP token expired). */
    public static final int IDP_TOKEN_EXPIRED = 1012;
    /** IDP answer when the un-auth consumer's token has expired (user expired). */
    public static final int USER_EXPIRED = 2001;

    private static final long TOKEN_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);
    private static final String CLAIM_TYPE = "typ";
    private static final String TYPE_UN_AUTH = "un-auth";
    private static final String TYPE_LP = "lp";

    private static final Pattern ANONYMOUS = Pattern.compile("/api/account/([^/]+)/anonymous/authorize");
    private static final Pattern AUTHENTICATE = Pattern.compile("/api/account/([^/]+)/app/([^/?]+)/authenticate.*");
    private static final Pattern SIGN_UP = Pattern.compile("/api/account/([^/]+)/signup.*");
    private static final Pattern EVENTS = Pattern.compile("/api/account/([^/]+)/events");

    private final MockWebServer server = new MockWebServer();
    private final RSAKey idpKey;
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    public StandInServer() {
        try {
            idpKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on https://" + server.domain());
    }

    /** Starts on a free port of localhost. */
    public StandInServer start() throws IOException {
        return start(0);
    }

    public StandInServer start(int port) throws IOException {
        server.useHttps(sslContext().getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), port);
        return this;
    }

    /** Its domain as the SDK's URLs take it: host and port. */
    public String domain() {
        return "localhost:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** The requests received so far whose path starts with the prefix, in order. */
    public List<RecordedRequest> received(String pathPrefix) {
        List<RecordedRequest> matching = new ArrayList<>();
        for (RecordedRequest request : received) {
            if (request.getPath().startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** Waits until count requests with the path prefix were received; returns them. */
    public List<RecordedRequest> await(String pathPrefix, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (received(pathPrefix).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return received(pathPrefix);
    }

    /** A token that the stand-in IDP issued for this consumer, as the SDK would hold it. */
    public String issueToken(String brandId, String consumerId) {
        return sign(brandId, consumerId, TYPE_LP, null, TOKEN_LIFETIME_MS);
    }

    /** The claims of a token that this stand-in signed and that has not expired; else null. */
    public JWTClaimsSet verify(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(new RSASSAVerifier(idpKey))) {
                return null;
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            return isExpired(claims) ? null : claims;
        } catch (Exception e) {
            return null;
        }
    }

    /** The bearer token's claims, or null when it is missing or not valid. */
    protected JWTClaimsSet authorised(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        return verify(header.substring("bearer ".length()));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        String path = request.getPath();
        try {
            Matcher m;
            if ((m = ANONYMOUS.matcher(path)).matches()) {
                return anonymous(m.group(1), request);
            }
            if ((m = AUTHENTICATE.matcher(path)).matches()) {
                return authenticate(m.group(1), m.group(2), request);
            }
            if ((m = SIGN_UP.matcher(path)).matches()) {
                return json(200, new JSONObject().put("jwt", sign(m.group(1), "consumer-" + UUID.randomUUID(), TYPE_LP, null, TOKEN_LIFETIME_MS)));
            }
            if (path.equals("/well-known/jwks")) {
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(new JWKSet(idpKey.toPublicJWK()).toString());
            }
            if ((m = EVENTS.matcher(path)).matches()) {
                JWTClaimsSet claims = authorised(request);
                if (claims == null || !m.group(1).equals(claims.getStringClaim("brand"))) {
                    return json(401, new JSONObject().put("error", "unauthorized"));
                }
                return json(200, new JSONObject().put("received", new org.json.JSONArray(body(request)).length()));
            }
            if (path.equals("/v1/traces")) {
                return json(200, new JSONObject().put("spans", new JSONObject(body(request))
                        .getJSONArray("resourceSpans").getJSONObject(0).getJSONArray("scopeSpans")
                        .getJSONObject(0).getJSONArray("spans").length()));
            }
            if (path.equals("/api/loggos/window/bulk")) {
                return json(200, new JSONObject().put("received", new org.json.JSONArray(body(request)).length()));
            }
            return route(path, request);
        } catch (JSONException | java.text.ParseException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    /** Paths of the other stand-ins; 404 here. */
    protected MockResponse route(String path, RecordedRequest request) throws JSONException, java.text.ParseException {
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse anonymous(String brandId, RecordedRequest request) throws JSONException, java.text.ParseException {
        String body = body(request);
        String consumerId = "anonymous-" + UUID.randomUUID();
        if (!body.isEmpty()) {
            // A consumer that already has an un-auth token keeps its id while that token is valid.
            JWTClaimsSet held = JWTParser.parse(new JSONObject(body).getString("id_token")).getJWTClaimsSet();
            if (isExpired(held)) {
                return json(401, new JSONObject().put("internalErrorCode", USER_EXPIRED));
            }
            consumerId = held.getSubject();
        }
        return json(200, new JSONObject().put("token", sign(brandId, consumerId, TYPE_UN_AUTH, null, TOKEN_LIFETIME_MS)));
    }

    private MockResponse authenticate(String brandId, String connectorId, RecordedRequest request) throws JSONException, java.text.ParseException {
        JSONObject body = new JSONObject(body(request));
        String consumerId;
        if (body.has("id_token")) {
            // The un-auth token this IDP issued (connector flow) or the host app's own JWT (implicit flow).
            JWTClaimsSet idToken = JWTParser.parse(body.getString("id_token")).getJWTClaimsSet();
            if (isExpired(idToken)) {
                return json(401, new JSONObject().put("internalErrorCode", IDP_TOKEN_EXPIRED));
            }
            consumerId = idToken.getSubject();
        } else if (body.has("code")) {
            consumerId = "code-" + body.getString("code");
        } else {
            return json(400, new JSONObject().put("error", "no id_token and no code"));
        }
        String originalConsumerId = null;
        if (body.has("lp_jwt")) {
            // Step-up: the consumer that held the given LP token becomes the original one.
            JWTClaimsSet held = JWTParser.parse(body.getString("lp_jwt")).getJWTClaimsSet();
            if (isExpired(held)) {
                return json(401, new JSONObject().put("internalErrorCode", IDP_TOKEN_EXPIRED));
            }
            originalConsumerId = held.getSubject();
        }
        return json(200, new JSONObject().put("token", sign(brandId, consumerId, TYPE_LP, originalConsumerId, TOKEN_LIFETIME_MS)));
    }

    private static boolean isExpired(JWTClaimsSet claims) {
        return claims.getExpirationTime() != null && claims.getExpirationTime().before(new Date());
    }

    /** A JWT signed with the IDP key; a negative lifetime gives one that has already expired. */
    public String sign(String brandId, String consumerId, String type, String originalConsumerId, long lifetimeMs) {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .subject(consumerId)
                .claim("brand", brandId)
                .claim(CLAIM_TYPE, type)
                .issueTime(new Date())
                .expirationTime(new Date(System.currentTimeMillis() + lifetimeMs));
        if (originalConsumerId != null) {
            claims.claim("original_consumer_id", originalConsumerId);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(idpKey.getKeyID()).build(), claims.build());
        try {
            jwt.sign(new RSASSASigner(idpKey));
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
        return jwt.serialize();
    }

    /** The request's body; it stays readable for the tests. */
    protected static String body(RecordedRequest request) {
        return request.getBody().clone().readUtf8();
    }

    protected static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public RSAKey idpKey() {
        return idpKey;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("can't load " + KEYSTORE, e);
        }
    }
}
