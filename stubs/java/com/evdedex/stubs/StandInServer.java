/*
 * Stand-in for the servers the SDK talks to, which can't be had here: one small HTTPS server on
 * localhost with its own certificate (stubs/stand-in.p12; the JVM trusts it through the setting
 * javax.net.ssl.trustStore=stubs/stand-in-trust.p12). It computes every answer from what it
 * receives:
 * - IDP (a plain sign-in stand-in): anonymous, connector and default-app authentication and
 *   sign-up, answering JWTs that it signs with a key it generates at start;
 * - JWKS: that key's public part;
 * - Event Manager: accepts what a caller authorised for the brand posts;
 * - OTLP collector and Loggos: accept what they are sent;
 * - CSDS: every service of the account (stubs/csds.json) points at this server (the OTLP
 *   collector with the sampling value 100: every trace is kept);
 * - site settings: the account's settings from stubs/site-settings.json (none: no content);
 * - the messaging WebSocket: a consumer with a token of this IDP subscribes to dialogs (answered
 *   with GenericSubscribeResponse, refused without a conversation id) and publishes to them; each
 *   published event, and each event given with notify, goes to the dialog's subscribers as
 *   ms.MessagingEventNotification with the dialog's next sequence;
 * - pusher: read-ack answers the conversations it knows (subscribed or notified) of those it was
 *   sent, and "not found" (404, internal code 23) when it knows none; unregister records the
 *   device and refuses a request without an app id;
 * - file server (swift): keeps the files that an authorised consumer uploads.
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

import org.json.JSONArray;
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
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
    private static final Pattern CSDS = Pattern.compile("/api/account/([^/]+)/service/baseURI\\.json.*");
    private static final Pattern SITE_SETTINGS = Pattern.compile("/api/account/([^/]+)/configuration/setting/accountproperties.*");
    private static final Pattern READ_ACK = Pattern.compile("/api/account/([^/]+)/device/read-ack");
    private static final Pattern UNREGISTER = Pattern.compile("/api/account/([^/]+)/device/unregister.*");
    private static final Pattern FILES = Pattern.compile("/api/account/([^/]+)/files/([^/?]+)");
    private static final Pattern SOCKET = Pattern.compile("/ws_api/account/([^/]+)/messaging/consumer.*");

    private final MockWebServer server = new MockWebServer();
    private final RSAKey idpKey;
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    private final List<JSONObject> socketMessages = new CopyOnWriteArrayList<>();
    /** dialog id to the sockets subscribed to it. */
    private final Map<String, List<WebSocket>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> sequences = new ConcurrentHashMap<>();
    private final java.util.Set<String> conversations = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> unregisteredDevices = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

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
            if (path.equals("/.well-known/jwks")) {
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(new JWKSet(idpKey.toPublicJWK()).toString());
            }
            if ((m = EVENTS.matcher(path)).matches()) {
                JWTClaimsSet claims = authorised(request);
                if (claims == null || !m.group(1).equals(claims.getStringClaim("brand"))) {
                    return json(401, new JSONObject().put("error", "unauthorized"));
                }
                return json(200, new JSONObject().put("received", new JSONArray(body(request)).length()));
            }
            if (path.equals("/v1/traces")) {
                return json(200, new JSONObject().put("spans", new JSONObject(body(request))
                        .getJSONArray("resourceSpans").getJSONObject(0).getJSONArray("scopeSpans")
                        .getJSONObject(0).getJSONArray("spans").length()));
            }
            if (path.equals("/api/loggos/window/bulk")) {
                return json(200, new JSONObject().put("received", new JSONArray(body(request)).length()));
            }
            if ((m = CSDS.matcher(path)).matches()) {
                JSONArray baseURIs = new JSONArray();
                JSONArray services = account(readData("stubs/csds.json"), m.group(1));
                for (int i = 0; i < services.length(); i++) {
                    String service = services.getString(i);
                    baseURIs.put(new JSONObject().put("service", service).put("account", m.group(1))
                            .put("baseURI", service.equals("otelDomainConsumerSdk") ? domain() + "/100" : domain()));
                }
                return json(200, new JSONObject().put("baseURIs", baseURIs));
            }
            if ((m = SITE_SETTINGS.matcher(path)).matches()) {
                JSONArray settings = account(readData("stubs/site-settings.json"), m.group(1));
                // an account without settings: no content
                return settings.length() == 0 ? new MockResponse().setResponseCode(204) : json(200, settings);
            }
            if ((m = READ_ACK.matcher(path)).matches()) {
                if (authorised(request) == null) {
                    return json(401, new JSONObject().put("error", "unauthorized"));
                }
                JSONArray ids = new JSONObject(body(request)).getJSONArray("conversationIds");
                JSONArray acknowledged = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    if (conversations.contains(ids.getString(i))) {
                        acknowledged.put(new JSONObject().put("conversationId", ids.getString(i)));
                    }
                }
                if (acknowledged.length() == 0) {
                    return json(404, new JSONObject().put("error", new JSONObject().put("statusCode", "404")
                            .put("internalCode", "23").put("message", "conversation not found").toString()));
                }
                return json(200, acknowledged);
            }
            if ((m = UNREGISTER.matcher(path)).matches()) {
                JSONObject device = new JSONObject(body(request));
                if (device.optString("appId").isEmpty()) {
                    return json(400, new JSONObject().put("error", "no appId"));
                }
                unregisteredDevices.add(device.put("brand", m.group(1)));
                return json(200, new JSONObject());
            }
            if ((m = FILES.matcher(path)).matches() && "PUT".equals(request.getMethod())) {
                JWTClaimsSet claims = authorised(request);
                if (claims == null || !m.group(1).equals(claims.getStringClaim("brand"))) {
                    return json(401, new JSONObject().put("error", "unauthorized"));
                }
                files.put(path, request.getBody().clone().readByteArray());
                return json(201, new JSONObject().put("relativePath", path));
            }
            if ((m = SOCKET.matcher(path)).matches()) {
                JWTClaimsSet claims = authorised(request);
                if (claims == null || !m.group(1).equals(claims.getStringClaim("brand"))) {
                    return json(401, new JSONObject().put("error", "unauthorized"));
                }
                return new MockResponse().withWebSocketUpgrade(new Consumer(claims.getSubject()));
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException | java.text.ParseException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    /** The files uploaded so far, by their path. */
    public Map<String, byte[]> files() {
        return files;
    }

    /** The devices unregistered from push so far, with their brand. */
    public List<JSONObject> unregisteredDevices() {
        return unregisteredDevices;
    }

    /** Waits until count socket messages of the type were received; returns those. */
    public List<JSONObject> awaitSocket(String type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> matching = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            matching.clear();
            for (JSONObject message : socketMessages) {
                if (type.equals(message.optString("type"))) {
                    matching.add(message);
                }
            }
            if (matching.size() >= count) {
                break;
            }
            Thread.sleep(20);
        }
        return matching;
    }

    /**
     * Sends the event, by the originator, to the dialog's subscribers as the dialog's next change;
     * returns its sequence.
     */
    public int notify(String dialogId, String conversationId, String originatorId, JSONObject event) throws JSONException {
        conversations.add(conversationId);
        int sequence = sequences.computeIfAbsent(dialogId, d -> new AtomicInteger()).incrementAndGet();
        JSONObject change = new JSONObject().put("sequence", sequence).put("originatorId", originatorId)
                .put("serverTimestamp", System.currentTimeMillis()).put("dialogId", dialogId)
                .put("conversationId", conversationId).put("event", event);
        String notification = new JSONObject().put("kind", "notification").put("type", "ms.MessagingEventNotification")
                .put("body", new JSONObject().put("changes", new JSONArray().put(change))).toString();
        List<WebSocket> sockets = subscribers.get(dialogId);
        for (int i = 0; sockets != null && i < sockets.size(); i++) {
            sockets.get(i).send(notification);
        }
        return sequence;
    }

    /** One consumer's messaging socket. */
    private class Consumer extends WebSocketListener {
        private final String consumerId;

        Consumer(String consumerId) {
            this.consumerId = consumerId;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                socketMessages.add(message);
                JSONObject body = message.getJSONObject("body");
                String dialogId = body.optString("dialogId");
                JSONObject response = new JSONObject().put("kind", "resp").put("reqId", message.getString("id"));
                switch (message.getString("type")) {
                    case "ms.SubscribeMessagingEvents":
                        if (body.optString("conversationId").isEmpty()) {
                            response.put("code", 400).put("type", "GenericSubscribeResponse").put("body", new JSONObject().put("error", "no conversationId"));
                        } else {
                            subscribers.computeIfAbsent(dialogId, d -> new CopyOnWriteArrayList<>()).add(socket);
                            conversations.add(body.getString("conversationId"));
                            response.put("code", 200).put("type", "GenericSubscribeResponse")
                                    .put("body", new JSONObject().put("subscriptionId", UUID.randomUUID().toString()));
                        }
                        socket.send(response.toString());
                        break;
                    case "ms.PublishEvent":
                        // the publisher hears its event's sequence before the dialog's notification of it
                        int sequence = sequences.computeIfAbsent(dialogId, d -> new AtomicInteger()).get() + 1;
                        socket.send(response.put("code", 200).put("type", "ms.PublishEventResponse")
                                .put("body", new JSONObject().put("sequence", sequence)).toString());
                        StandInServer.this.notify(dialogId, body.optString("conversationId", dialogId), consumerId, body.getJSONObject("event"));
                        break;
                    default:
                        socket.send(response.put("code", 400).put("type", "GenericResponse").put("body", new JSONObject()).toString());
                }
            } catch (JSONException e) {
                socket.close(1003, "not JSON");
            }
        }
    }

    private static JSONArray account(JSONObject data, String brandId) throws JSONException {
        return data.has(brandId) ? data.getJSONArray(brandId) : data.getJSONArray("default");
    }

    private static JSONObject readData(String file) throws JSONException {
        try {
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException("can't read " + file + ": " + e);
        }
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
                return json(401, new JSONObject().put("internalErrorCode",
                        TYPE_UN_AUTH.equals(idToken.getStringClaim(CLAIM_TYPE)) ? USER_EXPIRED : IDP_TOKEN_EXPIRED));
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
